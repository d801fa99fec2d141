/*
 * Encrypts a UTF-8 string with an RSA public key given as Base64 X.509 bytes, using PKCS#1 v1.5
 * padding.
 */
package com.valnotro.cloudlib.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtils {

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * 用 Base64 编码的 X.509 公钥加密 UTF-8 数据；数据按密钥长度/8 - 11 字节分块加密后拼接
     */
    public static byte[] encryptByPublicKey(String data, String publicKey) throws Exception {
        byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(keyBytes));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS#1 v1.5 padding takes 11 bytes of each block. A 2048-bit key therefore takes 256 -
        // 11 = 245 input bytes per block.
        int blockSize = key.getModulus().bitLength() / 8 - 11;
        byte[] input = data.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 600 input bytes are split into blocks of 245, 245 and 110. Each block encrypts to one
        // modulus length, giving 768 bytes in total. Empty data skips the loop and returns an
        // empty array.
        for (int offset = 0; offset < input.length; offset += blockSize) {
            // doFinal resets the cipher to its initialised state, so the same instance encrypts
            // every block.
            out.write(cipher.doFinal(input, offset, Math.min(blockSize, input.length - offset)));
        }
        return out.toByteArray();
    }
}
