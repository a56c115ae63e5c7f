package com.zalrebex.zangi.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Encrypts the gift / invite link tokens: AES with a 16-byte key, Base64 text. Set the key, encrypt, then read the result. */
public final class CryptoUtils {
    private static SecretKeySpec secretKey;
    private static String encrypted;

    private CryptoUtils() {
    }

    public static void setKey(String key) {
        secretKey = new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16), "AES");
    }

    public static void encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            encrypted = Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            encrypted = null;
        }
    }

    public static String getEncrypted() {
        return encrypted;
    }
}
