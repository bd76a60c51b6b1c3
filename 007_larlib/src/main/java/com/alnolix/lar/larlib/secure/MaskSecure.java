package com.alnolix.lar.larlib.secure;

import java.util.Arrays;

/**
 * Mascara os bytes com FF a partir do quarto byte e até antes dos dois últimos bytes.
 * Mantem o BIN e os dois últimos bytes
 */
class MaskSecure extends SecureMode {

    //Size do BIN do PAN
    private final static int BIN_LENGTH_BYTES = 3;
    //Número de bytes que revelam o final do PAN
    private final static int PAN_LAST_DIGITS_BYTES = 2;
    //Byte usado para mascarar
    private final static byte MASK_BYTE = (byte) 0xFF;

    @Override
    public byte[] encrypt(byte[] data) {
        // Works on a copy, so the caller's array is left unchanged.
        byte[] encrypted = Arrays.copyOf(data, data.length);
        // Masks indices 3 up to length-3. An 8-byte input has bytes 3..5 masked, and inputs of 5
        // bytes or fewer come back unmasked.
        for (int i = BIN_LENGTH_BYTES; i < data.length - PAN_LAST_DIGITS_BYTES; i++) {
            encrypted[i] = MASK_BYTE;
        }
        return encrypted;
    }

}
