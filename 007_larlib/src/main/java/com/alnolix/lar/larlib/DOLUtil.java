package com.alnolix.lar.larlib;

/**
 * {@link DOLUtil} utility classes for DOL.
 */
public final class DOLUtil {

    /** Utility class, not instantiable. */
    private DOLUtil() {
    }

    /**
     * Method that removed invalid tail zeroes from a DOL, in an hexadecimal String format.
     *
     * @param data
     *            the given data to clean.
     *
     * @return a String value of the not zeroed data.
     */
    public static String removeInvalid(String data) {

        // A null input throws on endsWith.
        String result = data;

        // Strips "00" pairs from the end, for example "9F1A0200" gives "9F1A02". The pairs are
        // counted from the end of the text, and an all-zero input gives "".
        while (result.endsWith("00")) {
            result = result.substring(0, result.length() - 2);
        }

        return result;
    }
}
