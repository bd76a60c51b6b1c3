/*
 * Base for the encryption of digit strings. Subclasses supply encrypt(), and protect(String,
 * boolean) wraps it with hex and padding rules, leaving any part before the last 16 characters in
 * clear. build() returns the pinpad variant or the software key variant, and NOTHING passes data
 * through unchanged.
 */
package com.alnolix.lar.bc.apos.pinpad;

import com.alnolix.lar.larlib.BytesUtil;
import com.usdk.apiservice.aidl.pinpad.UPinpad;

public abstract class SecureMode {

    abstract byte[] encrypt(byte[] data);

    public byte[] protect(byte[] data) {
        return encrypt(data);
    }

    /**
     * Output mode needs at least 13 characters, all digits or spaces, and input mode needs at
     * least 16; anything else comes back unchanged. For example, 13 digits in output mode are
     * padded with 'F' to 16 hex digits, encrypted as 8 bytes and re-encoded as hex. With 20
     * characters the first 4 are kept and only the last 16 are processed.
     */
    public String protect(String data, boolean isOutput) {

        if (isOutput) {
            if (data.length() < 13)
                return data;

            for (byte c : data.getBytes()) {
                if ((!(c >= '0' && c <= '9')) && (c != ' ')) {
                    return data;
                }
            }
        } else if (data.length() < 16) {
            return data;
        }

        // pegar apenas os 16 ultimos
        int diff = data.length() < 16 ? 0 : (data.length() - 16);
        String input = data.substring(diff);

        if (isOutput) {
            input = input.replace(' ', 'E');
            input = String.format("%-16s", input).replace(' ', 'F');
        }

        byte[] inData = BytesUtil.hexString2Bytes(input);
        byte[] outData = encrypt(inData);

        outData = BytesUtil.bytes2HexString(outData).getBytes();
        input = BytesUtil.fromBytes(outData);

        // Reverses the output padding: every 'E' becomes a space and every 'F' is removed,
        // wherever it occurs in the string.
        if (!isOutput) {
            input = input.replace('E', ' ');
            input = input.replace("F", "");
        }

        return data.substring(0, diff) + input;
    }

    public static SecureMode build(UPinpad mksk) {
        return new MKSKSecure(mksk);
    }

    public static SecureMode build(byte[] key) {
        return new RSASecure(key);
    }

    /**
     * Identity variant: both protect overloads return their input as it is and skip the hex
     * conversion.
     */
    public static SecureMode NOTHING = new SecureMode() {
        @Override
        byte[] encrypt(byte[] data) {
            return data;
        }

        @Override
        public byte[] protect(byte[] data) {
            return data;
        }

        @Override
        public String protect(String data, boolean isOutput) {
            return data;
        }
    };
}
