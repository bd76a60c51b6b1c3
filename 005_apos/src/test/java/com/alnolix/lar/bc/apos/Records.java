package com.alnolix.lar.bc.apos;

import java.util.Locale;

/**
 * Table records as an acquirer's host sends them
 */
public final class Records {

    private Records() {
    }

    static final String VISA_AID = "A0000000031010";
    static final String CAPK_MOD = "C696034213D7D8546984579D1D0F0EA519CFF8DEFFC429354CF3A871A6F7183F"
            + "1228DA5C7470C055387100CB935A712C4E2864DF5D64BA93FE7E63E71F25B1E5F5298575EBE1C63AA617706917911DC2A75AC28B251C7EF40F2365912490B939BCA2124A30A28F54402C34AECA331AB67E1E79B285DD5771B5D9FF79EA630B75";

    private static String pad(String s, int n, char c, boolean left) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < n) {
            if (left) {
                sb.insert(0, c);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String register(String type, String body) {
        return String.format(Locale.US, "%03d", 3 + 1 + body.length()) + type + body;
    }

    /**
     * An AID record
     * @param ctlsMode contactless kernel, 0 for none
     * @param ctlsLimit contactless transaction limit, hexadecimal cents
     */
    static String aid(int acq, int idx, String aid, int appType, String label, int ctlsMode, String ctlsLimit) {
        String body = String.format(Locale.US, "%02d%02d", acq, idx)
                + String.format(Locale.US, "%02d", aid.length() / 2) + pad(aid, 32, '0', false)
                + String.format(Locale.US, "%02d", appType) + pad(label, 16, ' ', false) + "03"
                + "008C" + "008D" + "0096"
                + "076" + "986" + "2" + pad("MERCHANT01", 15, ' ', false) + "5999" + "TERM0001"
                + "E0F8C8" + "F000F0A001" + "22"
                + "0000000000" + "0000000000" + "0000000000" + "00001388"
                + "R" + "1" + ctlsMode + ctlsLimit + "00000000" + "00001388" + "0002" + "1"
                + pad("9F02065F2A029A039C0195059F3704", 40, '0', false)
                + pad("9F3704", 40, '0', false)
                + "Y1Z1Y3Z3" + "0000000000" + "0000000000" + "0000000000";
        return register("1", body);
    }

    /** A CA public key record */
    static String capk(int acq, int idx, String rid, String index, String exp, String mod) {
        String body = String.format(Locale.US, "%02d%02d", acq, idx) + rid + index
                + String.format("%02X", mod.length() / 2)
                + String.format(Locale.US, "%01d", exp.length() / 2) + pad(exp, 6, '0', false)
                + String.format(Locale.US, "%03d", mod.length() / 2) + pad(mod, 496, '0', false)
                + "0" + pad("", 40, '0', false) + pad("", 42, '0', false);
        return register("2", body);
    }

    /** A revoked certificate record */
    static String revoked(int acq, int idx, String rid, String index, String serial) {
        return register("3", String.format(Locale.US, "%02d%02d", acq, idx) + rid + index + serial);
    }

    /** The records of a TLR command */
    static String tlr(String... registers) {
        return String.format(Locale.US, "%02d", registers.length) + String.join("", registers);
    }
}
