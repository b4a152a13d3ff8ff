/*
 * Static helpers that measure a string's display length and convert between byte arrays and
 * uppercase hexadecimal text, two characters per byte.
 */
package com.rallaria.linkbell.sdk.util;

public class StringUtil {

    // Counts characters in the range \u0391-\uFFE5 (Greek, CJK, full-width) as two, all others as one
    public static int stringLength(String value) {
        int valueLength = 0;
        String chinese = "[\u0391-\uFFE5]";
        for (int i = 0; i < value.length(); i++) {
            String temp = value.substring(i, i + 1);
            // For "a中" the loop adds 1 then 2, giving 3.
            if (temp.matches(chinese)) {
                valueLength += 2;
            } else {
                valueLength += 1;
            }
        }
        return valueLength;
    }


    /**
     * Index equals the nibble value, so 10 maps to 'A'.
     */
    public static char[] hexDigits = {
            '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B',
            'C', 'D', 'E', 'F'
    };

    /**
     * Encodes only the first length bytes; e.g. byte -91 gives k & 0xf0 = 0xA0, shifted to 10
     * ('A'), and k & 0xf = 5, so "A5".
     */
    public static String toHexString(byte[] bytes, int length) {
        char[] chars = new char[length * 2];
        int k;
        for (int i = 0; i < length; i++) {
            k = bytes[i];
            chars[(i << 1) + 0] = hexDigits[(k & 0xf0) >> 4];
            chars[(i << 1) + 1] = hexDigits[k & 0xf];
        }
        return new String(chars);
    }

    /**
     * Null gives null and "" gives an empty array; a trailing odd character is ignored, and a
     * non-hex pair throws NumberFormatException. E.g. "A5" parses to 165, stored as byte -91.
     */
    public static byte[] toByteArray(String str) {
        if (str == null) {
            return null;
        }
        if (str.length() == 0) {
            return new byte[0];
        }
        byte[] byteArray = new byte[str.length() / 2];
        for (int i = 0; i < byteArray.length; i++) {
            String subStr = str.substring(2 * i, 2 * i + 2);
            byteArray[i] = ((byte) Integer.parseInt(subStr, 16));
        }
        return byteArray;
    }
}
