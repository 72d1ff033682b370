// Stand-in for the Alipay client's AES helper (standard AES/CBC, zero IV) used to wrap the device
// id the web API receives.
package com.alipay.android.client;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Aes {
    /**
     * Encrypts the text with a 128-bit key made from the given key text; the text is padded with
     * the pad character to the block size.
     */
    public static byte[] encrypt(String source, String key, String pad) throws Exception {
        byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(source);
        char padChar = pad == null || pad.isEmpty() ? '\0' : pad.charAt(0);
        while (sb.toString().getBytes(StandardCharsets.UTF_8).length % 16 != 0) {
            sb.append(padChar);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(sb.toString().getBytes(StandardCharsets.UTF_8));
    }
}
