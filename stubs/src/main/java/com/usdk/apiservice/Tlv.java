/*
 * Stand-in for the terminal's device service (the com.usdk.apiservice SDK): not the real SDK,
 * a simulated terminal that lets this project's code run off the terminal.
 */
package com.usdk.apiservice;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * BER-TLV in hexadecimal text
 */
final class Tlv {

    private Tlv() {
    }

    static String of(String tag, String value) {
        int n = value.length() / 2;
        String len = n < 0x80 ? String.format("%02X", n) : n < 0x100 ? String.format("81%02X", n) : String.format("82%04X", n);
        return tag + len + value;
    }

    /** Split a TLV list into its tags and values (constructed tags are opened too) */
    static Map<String, String> parse(String hex) {
        Map<String, String> out = new LinkedHashMap<>();
        byte[] b = Hex.bytes(hex);
        int i = 0;
        while (i < b.length) {
            if (b[i] == 0 || b[i] == (byte) 0xFF) {
                i++;
                continue;
            }
            int start = i;
            boolean constructed = (b[i] & 0x20) != 0;
            if ((b[i++] & 0x1F) == 0x1F) {
                while (i < b.length && (b[i++] & 0x80) != 0) {
                    // next tag byte
                }
            }
            String tag = hex.substring(2 * start, 2 * i);
            if (i >= b.length) {
                break;
            }
            int len = b[i++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                len = 0;
                for (int k = 0; k < n; k++) {
                    len = (len << 8) | (b[i++] & 0xFF);
                }
            }
            len = Math.min(len, b.length - i);
            String value = hex.substring(2 * i, 2 * (i + len));
            out.put(tag, value);
            if (constructed) {
                out.putAll(parse(value));
            }
            i += len;
        }
        return out;
    }
}
