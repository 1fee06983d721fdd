package com.prilenex.triples.utils;

/** Conversions of command data. */
public class DataConversionUtil {

    /** "0AFF" -> {0x0A, 0xFF}; null when the text is null, of odd length or not hex. */
    public static byte[] hexStringToByteArray(String hex) {
        // An empty string passes this check and yields an empty array.
        if (hex == null || hex.length() % 2 != 0) return null;
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) return null;
            // "FF" gives 15 * 16 + 15 = 255, stored as the byte -1.
            bytes[i] = (byte) (high * 16 + low);
        }
        return bytes;
    }
}
