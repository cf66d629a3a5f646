/*
 * Turns a string into uppercase hex AES ciphertext in CBC mode with PKCS5 padding, and turns such
 * hex back into text. Both directions take the key from getKey and the IV from getIv, so the two
 * are the same on every call. Any failure makes the public methods return null instead of
 * throwing.
 */
package com.game.sdk.ta.utdid2.crypto;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            appendHexByte(sb, bytes[i]);
        }
        return sb.toString();
    }

    /**
     * The mask after the shift cancels sign extension: for b = -1 (0xFF), b >> 4 is -1, and & 15
     * turns it into 15, so the output is "FF".
     */
    private static void appendHexByte(StringBuffer stringBuffer, byte b) {
        stringBuffer.append("0123456789ABCDEF".charAt((b >> 4) & 15));
        stringBuffer.append("0123456789ABCDEF".charAt(b & 15));
    }

    /**
     * Reads two hex digits per byte, for example "0AFF" gives {10, -1}, since byteValue of 255 is
     * -1. With an odd length the last character is dropped. A non-hex pair throws
     * NumberFormatException.
     */
    private static byte[] hexToBytes(String str) {
        byte[] byteArray = new byte[(str.length() / 2)];
        for (int i = 0; i < byteArray.length; i++) {
            int offset = i * 2;
            byteArray[i] = Integer.valueOf(str.substring(offset, offset + 2), 16).byteValue();
        }
        return byteArray;
    }

    private static byte[] getKey() throws Exception {
        // placeholder key bytes
        return ByteCodec.decode(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
    }

    /**
     * The key must be 16, 24 or 32 bytes long, or init throws. Output length rounds up to a
     * multiple of 16: 5 input bytes give 16.
     */
    private static byte[] encryptBytes(byte[] key, byte[] data) throws Exception {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(getIv()));
        return cipher.doFinal(data);
    }

    private static byte[] decryptBytes(byte[] key, byte[] data) throws Exception {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(getIv()));
        return cipher.doFinal(data);
    }

    /**
     * Uses the platform default charset. A 5-byte string returns 32 hex characters. Any exception
     * leaves encrypted null, so the method returns null.
     */
    public static String encrypt(String str) {
        byte[] encrypted = null;
        try {
            encrypted = encryptBytes(getKey(), str.getBytes());
        } catch (Exception e) {
        }
        if (encrypted != null) {
            return bytesToHex(encrypted);
        }
        return null;
    }

    /**
     * Bad hex, a wrong length or bad padding all end in the catch and return null.
     */
    public static String decrypt(String str) {
        try {
            return new String(decryptBytes(getKey(), hexToBytes(str)));
        } catch (Exception e) {
            return null;
        }
    }

    // IV is stored Base64-encoded and passed through ByteCodec; falls back to zeros
    private static byte[] getIv() {
        try {
            byte[] decode = Base64.decode("IUQSvE6r1TfFPdPEjfklLw==".getBytes("UTF-8"), Base64.NO_WRAP);
            if (decode != null) {
                return ByteCodec.decode(decode);
            }
        } catch (Exception e) {
        }
        return new byte[16];
    }
}
