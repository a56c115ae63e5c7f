package com.zalrebex.zangi.billing.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The developer payload of a purchase: a SHA-256 hash, in hex, of the user's id. */
public final class HashUtils {
    private HashUtils() {
    }

    public static String hash(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
