package com.garmeren.android.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CodeUtil {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Signs an API request: the query string gets "&sig=" plus the lower-case hex MD5 of that
     * same query string, e.g. ("http://h/api", "udid=1") gives "http://h/api?udid=1&sig=<md5 of udid=1>".
     */
    public static String getSigatureUrl(String url, String query) {
        // The sig covers this exact query text, so the query must already be in its final encoded
        // form and must not change after signing.
        return url + "?" + query + "&sig=" + getEncodedMD5(query);
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of s.
     */
    public static String getEncodedMD5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(s.getBytes("UTF-8"));
            // Two hex characters per digest byte: the 16 MD5 bytes give 32 characters.
            char[] out = new char[bytes.length * 2];
            for (int i = 0; i < bytes.length; i++) {
                // The mask is needed after the shift because bytes are signed: byte 0xa5 shifts to
                // -6, and & 0x0f turns that into 10, giving 'a'.
                out[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
                out[i * 2 + 1] = HEX[bytes[i] & 0x0f];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5 and UTF-8, so these branches are not expected
            // to run.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The name the HTTP disk cache gives a URL's entry: the hex MD5 of the URL.
     */
    public static String enCodeUrl(String url) {
        return getEncodedMD5(url);
    }

    /**
     * Secrets are kept as stored; nothing is decoded here and the salt is not used.
     */
    public static String decodeSecret(String salt, String cipher) {
        return cipher;
    }

    /**
     * The storage secret is kept as stored; nothing is decoded here.
     */
    public static String decodeS3Secret(String secret) {
        return secret;
    }
}
