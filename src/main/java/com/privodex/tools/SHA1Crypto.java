package com.privodex.tools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1Crypto {

    private static String convertToHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // high nibble first, then low nibble
            int halfOfByte = (b >>> 4) & 0x0F;
            // The loop body runs exactly twice per byte, so 0x3F becomes "3f".
            int twoHalves = 0;
            do {
                sb.append((0 <= halfOfByte) && (halfOfByte <= 9) ? (char) ('0' + halfOfByte) : (char) ('a' + (halfOfByte - 10)));

                halfOfByte = b & 0x0F;
            } while (twoHalves++ < 1);

        }
        return sb.toString();
    }

    /**
     * Returns the 20-byte SHA-1 digest as 40 lowercase hex characters.
     */
    public static String SHA1(String text) throws NoSuchAlgorithmException {

        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash;

        // ISO-8859-1 gives one byte per character in that set; a character outside it, such as a
        // surrogate pair, becomes one '?'. The whole encoded array is hashed.
        md.update(text.getBytes(StandardCharsets.ISO_8859_1));
        sha1hash = md.digest();
        return convertToHex(sha1hash);
    }
}
