package com.alnolix.lar.larlib;

import java.util.Calendar;
import java.util.Locale;

/**
 * StringUtils class provides conversion tools for strings
 */
public class StringUtils {

    private StringUtils() {
        // Utility class, no instances
    }

    /**
     * Get number of leading bytes of data before the first byte found in chars
     * @param data string to scan
     * @param chars set of stop characters
     * @return number of leading bytes not contained in chars
     */
    public static int strcspn(String data, String chars) {
        int ret = 0;
        for (byte b : data.getBytes()) {
            if (chars.indexOf(b) != -1) {
                break;
            }
            ret++;
        }
        return ret;
    }

    /**
     * Take PAN by track number
     * @param track track data string
     * @param number track number
     * @return PAN
     */
    public static String extractPAN(String track, final int number) {
        int first = strcspn(track, "0123456789 ");
        int last = 0;
        switch (number) {
            case 0: last = 0; break;
            case 1: last = track.indexOf('^'); break;
            case 2:
            case 3: last = track.indexOf('='); break;
            default:
                throw new IllegalArgumentException("Invalid track number!");
        }
        if (last == 0) {
            last = track.length() - 1;
        }
        if (first > last) {
            return null;
        }
        return track.substring(first, last);
    }

    /**
     * Extract expiration from track2 string
     * @param track2 string representation of track2
     * @return expiration string, YYMMDD
     */
    public static String extractExpiration(String track2) {
        int start = track2.indexOf('=');

        if (start < 0) {
            start = track2.indexOf('D');
        }
        String result = track2.substring(start + 1, start + 5);
        int year = Integer.parseInt(result.substring(0, 2));
        int month = Integer.parseInt(result.substring(2, 4));
        Calendar c = Calendar.getInstance();
        c.set(2000 + year, month - 1, 1);
        int day = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        result = String.format(Locale.US, "%s%02d", result, day);
        return result;
    }
}
