package com.alnolix.lar.larlib.format.body.bc;

import com.alnolix.lar.larlib.format.body.DataString;

/**
 * Formato de string Alfa-Numérico para instrução BC
 */
public class DataAlphaNumeric extends DataString {

    /**
     * Tamanho do campo
     * @param capacity tamanho do campo
     * @return campo para inserção dos dados
     */
    public static DataAlphaNumeric A(int capacity) {
        // A negative size is rejected here, and zero is allowed.
        if (capacity < 0) throw new IllegalArgumentException();
        return new DataAlphaNumeric(capacity);
    }

    /**
     * Tamanho do campo
     * @param capacity tamanho do campo
     */
    private DataAlphaNumeric(int capacity) {
        super(capacity);
    }

    /**
     * Preenche o campo com o texto
     * @param value Texto para o campo
     * @return Esse campo
     */
    @Override
    public DataAlphaNumeric putString(String value) {
        // This override only narrows the return type, so chained calls keep the DataAlphaNumeric
        // type.
        super.putString(value);
        return this;
    }
}
