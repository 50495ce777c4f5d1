/*
 * Turns a device code made of two comma-separated hex ciphertexts into a binding code that also
 * carries an encrypted user id. buildBindingCode decrypts each half with AES in ECB mode and keeps
 * the first 10 characters of each. It then re-encrypts each 10-character half and the user id,
 * each with a trailing comma, hex-encodes every ciphertext and joins them with commas. Every step
 * uses the one fixed key, and failures surface as null rather than exceptions.
 */
package com.tortavia.clingsdk.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class BindingCodec {
    private static final String TAG = BindingCodec.class.getSimpleName();

    private BindingCodec() {
    }

    /**
     * Reads two hex digits per byte, so an odd trailing digit is ignored: "0AFF" gives {10, -1},
     * since 0xFF narrows to byte -1.
     */
    private static byte[] hexToBytes(String strHex)
    {
        int len = (strHex.length() / 2);
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(strHex.substring(2 * i, 2 * i + 2),
                    16).byteValue();
        return result;
    }

    private static String bytesToHex(byte[] bytes)
    {
        if (bytes == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(2 * bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            appendHexByte(sb, bytes[i]);
        }
        return sb.toString();
    }

    private static void appendHexByte(StringBuffer sb, byte b)
    {
        // Masks each nibble to 0..15 so sign extension of a negative byte cannot reach the index:
        // byte -1 gives "FF". Output is upper case.
        sb.append("0123456789ABCDEF".charAt((b >> 4) & 0xF)).append("0123456789ABCDEF".charAt(b & 0xF));
    }

    private static byte[] aesDecryptEcb(byte[] key, byte[] data)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        // NoPadding needs a ciphertext length that is a multiple of the 16-byte AES block;
        // otherwise doFinal throws, which aesDecryptString turns into null.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec);
        return cipher.doFinal(data);
    }

    private static byte[] aesEncryptEcb(byte[] key, byte[] data)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        // ISO10126 padding fills the last block with random bytes ending in the pad length, so the
        // same text encrypts differently each time; an 11-byte input becomes one 16-byte block.
        Cipher cipher = Cipher.getInstance("AES/ECB/ISO10126Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        return cipher.doFinal(data);
    }

    private static String aesEncryptString(String strKey, String content) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        DebugLog.debugInfo(TAG, "encrypt src: " + content);
        // Key and text are both taken as ASCII bytes; AES accepts only 16-, 24- or 32-byte keys.
        byte[] result = aesEncryptEcb(strKey.getBytes("ASCII"), content.getBytes("ASCII"));
        return bytesToHex(result);
    }

    private static String aesDecryptString(String encryptStr, String strKey) {
        try {
            byte[] decrypted = aesDecryptEcb(strKey.getBytes("ASCII"), hexToBytes(encryptStr));
            // Decodes with the platform default charset; with NoPadding any padding bytes stay in
            // the result, which is why decryptDeviceCode keeps only a 10-character prefix.
            return new String(decrypted);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static final String BINDING_KEY = "AES_KEY_16_BYTES";

    /**
     * Result layout is hexFirst,hexSecond,hexUser, each part one 16-byte block or 32 hex digits.
     * For user_id 42 the text "42," (3 bytes) pads to 16 bytes, so the whole code has 32+1+32+1+32
     * = 98 characters. Returns null when the device code cannot be decoded or when encrypting the
     * user id fails.
     */
    public static String buildBindingCode(String deviceCode, int user_id) {
        String result = null;

        String plainToken = decryptDeviceCode(deviceCode);
        DebugLog.debugInfo(TAG, "decrypt device code: "  + plainToken);

        String cipherToken = encryptDeviceCode(plainToken);
        DebugLog.debugInfo(TAG, "encrypt device code: "  + cipherToken);
        if (cipherToken == null) {
            return null;
        }

        try {
            String strUserId = String.valueOf(user_id) + ",";
            String encryptUserId = aesEncryptString(BINDING_KEY, strUserId);

            result = cipherToken + "," + encryptUserId;

            DebugLog.debugInfo(TAG, "encrypt binding code: "  + result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private static String decryptDeviceCode(String deviceCode) {
        String decryptDevice = null;


        // A code without a comma is not split, and null is returned.
        if (deviceCode.contains(",")) {
            String []strArray = deviceCode.split(",");
            String strFirst =  strArray[0];
            String strSecond = strArray[1];

            try {
                DebugLog.debugInfo(TAG, "firsttoken " + strFirst + ", secondtoken " + strSecond);
                String firstResult = aesDecryptString(strFirst, BINDING_KEY);
                String secondResult = aesDecryptString(strSecond, BINDING_KEY);

                DebugLog.debugInfo(TAG, "first " + firstResult + ", second " + secondResult);

                // Each half contributes exactly its first 10 characters; a shorter or missing
                // result adds nothing.
                if (firstResult != null && !firstResult.isEmpty()){
                    if (firstResult.length() >= 10)
                        decryptDevice = firstResult.substring(0, 10);
                }


                if (secondResult != null && !secondResult.isEmpty()) {
                    if (secondResult.length() >= 10) {
                        decryptDevice = decryptDevice + secondResult.substring(0, 10);
                    }
                }

                // Length 20 is reached only when both halves contributed: with just the first the
                // string has 10 characters, and with just the second it is "null" plus 10, i.e.
                // 14.
                if (decryptDevice == null || (decryptDevice != null && decryptDevice.length() != 20)) {
                    decryptDevice = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                decryptDevice = null;
            }
        }

        return decryptDevice;
    }

    private static String encryptDeviceCode(String deviceCode) {
        String cipherCode = null;

        // Only a 20-character code is accepted; it is cut into two 10-character halves, each
        // followed by a comma before encryption.
        if (deviceCode != null && !deviceCode.isEmpty() && deviceCode.length() == 20) {
            try {
                String first = deviceCode.substring(0, 10) + ",";
                String second = deviceCode.substring(10, 20) + ",";

                String firstEncrypt = aesEncryptString(BINDING_KEY, first);
                String secondEncrypt = aesEncryptString(BINDING_KEY, second);

                cipherCode = firstEncrypt + "," +  secondEncrypt;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return cipherCode;
    }
}
