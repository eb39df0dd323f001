package com.alvolor.image_editor.utils;

import android.util.Base64;

import com.alvolor.boilerplate.utils.FbbUtils;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Storage format of the editor's config.dat files: AES-128/CBC/PKCS5 with a random 16-byte IV,
 * written as Base64 of IV followed by the cipher text.
 */
public class AESHelper {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * The same key encrypts and decrypts. At 16 bytes it selects AES-128, and stored text can only
     * be read back with this exact key.
     */
    private static final byte[] KEY = "EditorConfigKey1".getBytes(UTF_8);
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * A failure is thrown unchecked; with this fixed key and transformation none is expected.
     */
    public static String doEncryption(String plainText) {
        try {
            byte[] iv = new byte[16];
            // A fresh IV on each call, so encrypting the same text twice gives different output.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(UTF_8));
            // Layout: bytes 0 to 15 hold the IV and the cipher text follows. doDecryption reads it
            // back at the same offsets.
            byte[] output = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, output, iv.length, encrypted.length);
            return Base64.encodeToString(output, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("doEncryption failed", e);
        }
    }

    /**
     * Never returns null: text that is not in the format above gives "", which the callers' JSON
     * parsing rejects.
     */
    public static String doDecryption(String encryptedText) {
        try {
            // trim accepts stored text with surrounding whitespace or a trailing newline.
            byte[] input = Base64.decode(encryptedText.trim(), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Input shorter than 16 bytes fails here and so yields "".
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(input, 0, 16));
            // A different key or altered data normally fails the padding check, which also yields
            // "".
            return new String(cipher.doFinal(input, 16, input.length - 16), UTF_8);
        } catch (Exception e) {
            FbbUtils.log("AESHelper", "doDecryption failed : " + e);
            return "";
        }
    }
}
