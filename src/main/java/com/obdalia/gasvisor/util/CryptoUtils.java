/*
 * encryptIt and decryptIt share one key, made by hashing a fixed string with SHA-256 and keeping
 * the first 16 bytes. Each encryption picks a fresh IV, so the same text gives different outputs,
 * and decryptIt splits that IV back off the front. Encryption errors become IllegalStateException,
 * while decryptIt returns its input whenever it cannot decrypt it.
 */
package com.obdalia.gasvisor.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of the password stored in the user table: AES-128/CBC with a key derived
 * from a constant, a random IV in front of the cipher text, Base64 encoded.
 */
public class CryptoUtils {

    private static final String KEY_SOURCE = "com.obdalia.gasvisor.user";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * AES block size; the IV fills bytes 0 to 15 of the encoded data.
     */
    private static final int IV_LENGTH = 16;

    private static SecretKeySpec getKey() throws Exception {
        // Same input on each call, so every call yields the same key; changing KEY_SOURCE leaves
        // values stored earlier undecryptable.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SOURCE.getBytes(UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    /**
     * Null stays null.
     */
    public static String encryptIt(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(UTF_8));
            // Layout is 16 IV bytes followed by the cipher text; a 5-byte password pads to one
            // 16-byte block, giving 32 bytes and 44 Base64 characters.
            byte[] result = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            // NO_WRAP keeps the result on one line and matches the flag decryptIt decodes with.
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Null stays null; a value that was not produced by encryptIt is returned unchanged.
     */
    public static String decryptIt(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Text that is not valid Base64 makes decode throw, and the catch then returns the
            // value unchanged.
            byte[] data = Base64.decode(value, Base64.NO_WRAP);
            // Data no longer than the IV holds no cipher text, so it cannot have come from
            // encryptIt.
            if (data.length <= IV_LENGTH) {
                return value;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), UTF_8);
        } catch (Exception e) {
            // A wrong key, bad padding or bad Base64 all end here, so plain text stored earlier is
            // returned as it is.
            return value;
        }
    }
}
