/*
 * Encrypts and decrypts strings with AES-CBC and PKCS5 padding, using a key and an IV taken from
 * the UTF-8 bytes of two fixed 16-character constants. encrypt returns raw ciphertext, which
 * callers turn into text with bytesToHex. decrypt accepts that hex and turns it back into bytes
 * through hexToBytes before decrypting. Each call builds its own Cipher, so the two spec fields
 * are the only state an instance keeps.
 */
package com.lanralia.adpil;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encoding that the app and its server share for passwords and verification codes:
 * AES in CBC mode with the key and IV below, sent as lower-case hex.
 */
public class SecretMF {

    private static final String KEY = "lanralia.adpil.k";
    private static final String IV = "lanralia.adpil.v";
    private final SecretKeySpec keySpec = new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES");
    private final IvParameterSpec ivSpec = new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8));

    public byte[] encrypt(String text) throws Exception {
        // A new Cipher on each call keeps calls independent, because a Cipher holds state between
        // init and doFinal.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        // Padding rounds the output up to whole 16-byte blocks: 5 bytes of text give 16 bytes (32
        // hex characters), and exactly 16 bytes give 32 bytes.
        return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] decrypt(String hex) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        // A wrong key, bad padding or corrupted hex surfaces as an exception thrown from doFinal.
        return cipher.doFinal(hexToBytes(hex.trim()));
    }

    public static String bytesToHex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            // The & 0xff turns signed bytes into 0 to 255, so -1 prints as "ff"; %02x pads to two
            // digits, so 10 prints as "0a".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static byte[] hexToBytes(String hex) {
        // The integer division drops the last character of an odd-length string; any non-hex pair
        // throws NumberFormatException.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
