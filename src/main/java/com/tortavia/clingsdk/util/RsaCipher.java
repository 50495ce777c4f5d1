/*
 * Encrypts text with an RSA public key and returns the result as Base64 without line breaks.
 * buildPublicKey makes a key from a Base64 modulus and exponent, and setPublicKey stores it in
 * static state shared by every caller of encrypt. encryptWithKey takes any key directly. Input
 * longer than the cipher block size is split into blocks that are encrypted one after another and
 * concatenated.
 */
package com.tortavia.clingsdk.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class RsaCipher
{
    private static final String TAG = RsaCipher.class.getSimpleName();

    /**
     * Field names of an RSA private key.
     */
    private static final String[] privateKeyFieldNames = {
            "Modulus",
            "Exponent",
            "P",
            "Q",
            "DP",
            "DQ",
            "InverseQ",
            "D" };

    /**
     * Field names of an RSA public key.
     */
    private static final String[] publicKeyFieldNames = {
            "Modulus",
            "Exponent" };

    /**
     * RSA cipher transformation; longer input is encrypted in chunks.
     */
    private static String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * Constructor. Just prevent creating by using ::new operator.
     */
    private RsaCipher()
    {
        DebugLog.enableTag(TAG);
    }

    private static RSAPublicKey publicKey = null;
    private static RSAPrivateKey privateKey = null;

    /**
     * encrypt uses whichever key was set last, so this must run before encrypt.
     */
    public static void setPublicKey(RSAPublicKey rsaKey)
    {
        publicKey = rsaKey;
    }

    /**
     * Signum 1 makes BigInteger read each decoded array as an unsigned magnitude, so a modulus
     * whose first byte has its top bit set stays positive. Returns null when the key factory is
     * missing or rejects the values.
     */
    public static RSAPublicKey buildPublicKey(String b64modulus, String b64exponent)
    {
        byte[] buf1 = Base64.decode(b64modulus, Base64.NO_WRAP);
        byte[] buf2 = Base64.decode(b64exponent, Base64.NO_WRAP);
        KeyFactory keyFactory;
        try {
            keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKeySpec pubspc =
                    new RSAPublicKeySpec(
                            new BigInteger(1, buf1),
                            new BigInteger(1, buf2));
            return (RSAPublicKey)keyFactory.generatePublic(pubspc);
        }
        catch(NoSuchAlgorithmException nse)
        {
            DebugLog.debugInfo(TAG, nse.getMessage());
        }
        catch(InvalidKeySpecException ikse)
        {
            DebugLog.debugInfo(TAG, ikse.getMessage());
        }
        return null;
    }

    public static String encrypt(String content)
    {
        return encryptWithKey(content, publicKey);
    }

    /**
     * Returns null on any exception caught below, including encoding and cipher errors.
     */
    public static String encryptWithKey(String content, PublicKey key)
    {
        byte[] output = null;
        ByteArrayOutputStream temp = null;

        try
        {
            byte[] dataToEncrypt = content.getBytes("UTF-8");
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            int blockSize = cipher.getBlockSize();

            if( content.length() <= blockSize) {
                byte[] pt = cipher.doFinal(dataToEncrypt);
                return Base64.encodeToString(pt, Base64.NO_WRAP);
            }


            // Apply partial encryption
            ByteArrayInputStream bais = new ByteArrayInputStream(dataToEncrypt);
            // Each chunk of up to blockSize bytes gets its own doFinal, which also resets the
            // cipher for the next chunk. With a block size of 100, 250 bytes become chunks of 100,
            // 100 and 50, and their ciphertexts are joined before encoding.
            byte[] buf = new byte[blockSize];
            int readBytes = bais.read(buf, 0, blockSize);

            temp = new ByteArrayOutputStream();
            while (readBytes > 0)
            {
                byte[] buf2 = new byte[readBytes];
                System.arraycopy(buf, 0, buf2, 0, readBytes);
                byte[] part = cipher.doFinal(buf2);
                temp.write(part, 0, part.length);
                readBytes = bais.read(buf, 0, blockSize);
            }
            output = temp.toByteArray();
            String b64EncodedStr = Base64.encodeToString(output, Base64.NO_WRAP);
            bais.close();
            temp.close();
            return b64EncodedStr;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
