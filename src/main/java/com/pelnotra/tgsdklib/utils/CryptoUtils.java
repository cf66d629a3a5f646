/*
 * Hashes text with MD5 and encrypts or decrypts strings with AES, using the MD5 of the key string
 * as the AES key. Cipher text travels as Base64 without line breaks. On failure, encrypt and
 * decrypt return null and hash returns an empty string.
 */
package com.pelnotra.tgsdklib.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 请求token的摘要, 以及广告请求与应答的加解密(以appId为密钥)
 */
public class CryptoUtils {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static byte[] md5(String text) throws Exception {
        return MessageDigest.getInstance("MD5").digest(text.getBytes(UTF8));
    }

    /**
     * @return MD5 of the UTF-8 text as 32 lowercase hex digits
     */
    public static String hash(String text) {
        try {
            StringBuilder builder = new StringBuilder();
            for (byte b : md5(text)) {
                // b & 0xff turns the signed byte into 0 to 255, so -1 prints as "ff" and not as a
                // negative number.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // An MD5 digest is 16 bytes, so any key text gives an AES-128 key.
        cipher.init(mode, new SecretKeySpec(md5(key), "AES"));
        return cipher;
    }

    public static String encrypt(String text, String key) {
        try {
            // NO_WRAP keeps the output on one line; decrypt decodes with the same flag.
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(UTF8)), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the plain text, or null when the text is not such a cipher
     */
    public static String decrypt(String text, String key) {
        try {
            // Malformed Base64 or a padding check that fails ends in the catch and gives null.
            return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.NO_WRAP)), UTF8);
        } catch (Exception e) {
            return null;
        }
    }
}
