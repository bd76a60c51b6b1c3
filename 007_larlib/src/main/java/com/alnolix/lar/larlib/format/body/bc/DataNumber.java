package com.alnolix.lar.larlib.format.body.bc;

import com.alnolix.lar.larlib.format.body.DataString;

/**
 * Formato de string Numérico para instrução BC
 */
public class DataNumber extends DataString {

    /**
     * Tamanho do campo
     * @param capacity tamanho do campo
     * @return campo para inserção dos dados
     */
    public static DataNumber N(int capacity) {
        // Negative sizes are rejected, and zero is allowed.
        if(capacity < 0) throw new IllegalArgumentException();
        return new DataNumber(capacity);
    }

    /**
     * Tamanho do campo
     * @param capacity tamanho do campo
     */
    private DataNumber(Integer capacity) {
        super(capacity);
    }


    /**
     * Devolve o número como inteiro
     * @return inteiro
     */
    public Integer getInt() {
        // Throws NumberFormatException for an empty field, padding characters, or values outside
        // the int range.
        return Integer.valueOf(getString());
    }

    /**
     * Preenche o campo com o número
     * @param value Número para o campo
     * @return Esse campo
     */
    public DataNumber putInt(Integer value) {
        // A null value throws here. A negative value also spends one position of the capacity on
        // the sign.
        putString(value.toString());
        return this;
    }
}
