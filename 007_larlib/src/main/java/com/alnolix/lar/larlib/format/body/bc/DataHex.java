package com.alnolix.lar.larlib.format.body.bc;

import com.alnolix.lar.larlib.BytesUtil;
import com.alnolix.lar.larlib.format.body.DataString;

/**
 * Formato de string Hex decimal para instrução BC
 */
public final class DataHex extends DataString {

    /**
     * Número de Bytes para receber o HEX
     *
     * @param capacity Número de bytes
     * @return Retorna tamanho em Hex
     */
    public static DataHex B(int capacity) {
        if (capacity < 0) throw new IllegalArgumentException();
        // The size is given in bytes, and each byte takes two hex characters: B(4) reserves 8.
        return new DataHex(capacity *  2);
    }

    /**
     * Número de Hex para receber o HEX
     *
     * @param capacity Tamanho da variável (par)
     * @return Retorna tamanho em Hex
     */
    public static DataHex H(int capacity) {
        // The size is given in hex characters and must be even so it maps to whole bytes: H(6)
        // holds 3 bytes.
        if (capacity % 2 != 0 || capacity < 0) throw new IllegalArgumentException();
        return new DataHex(capacity);
    }

    /**
     * Tamanho do campo
     * @param capacity tamanho do campo
     */
    private DataHex(Integer capacity) {
        super(capacity);
    }



    /**
     * Devolve o Hexadecimal em forma de bytes
     * @return Bytes do Hex
     */
    public byte[] getHex() {
        // Converts only the characters written so far, not the full capacity.
        return BytesUtil.hexString2Bytes(super.getString());
    }

    /**
     * Inclui o hexadecimal do buffer
     * @param data bytes que serão transformados em hexadecimal
     * @return oDataHex
     */
    public DataHex putHex(byte[] data) {
        // The hex text is appended at the current position, so it must fit in the remaining
        // capacity.
        this.putString(BytesUtil.bytes2HexString(data));
        return this;
    }
}
