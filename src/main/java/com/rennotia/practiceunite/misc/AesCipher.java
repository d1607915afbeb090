/*
 * Encrypts text and decrypts hex strings with AES in CBC mode without padding, using a key and IV
 * built once in the constructor and kept for the object's life. Before encryption, padToBlock pads
 * the text with spaces to a whole number of 16-byte blocks. Decryption turns the hex input into
 * bytes with hexToBytes. Both encrypt and decrypt re-initialise the one shared Cipher, so an
 * instance must not be used by two threads at once.
 */
package com.rennotia.practiceunite.misc;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private String iv = "";
    private String key = "";
    private IvParameterSpec ivSpec;
    private SecretKeySpec keySpec;
    private Cipher cipher;

    /**
     * The key and IV bytes come from String.getBytes with the platform default charset. If
     * getInstance fails, the stack trace is printed and cipher stays null. Every later encrypt or
     * decrypt then throws an exception whose message is "[encrypt] null" or "[decrypt] null".
     */
    public AesCipher() {
        char[] ivChars = { 'f', 'e', 'd', 'c', 'b', 'a', '9', '8', '7', '6', '5', '4', '3', '2', '1', '0' };
        iv = new String(ivChars);

        char[] keyChars = {'R', 'E', 'P', 'L', 'A', 'C', 'E', '_', 'W', 'I', 'T', 'H', '_', 'K', 'E', 'Y'};
        key = new String(keyChars);

        ivSpec = new IvParameterSpec(iv.getBytes());
        keySpec = new SecretKeySpec(key.getBytes(), "AES");

        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();

        } catch (NoSuchPaddingException ex) {
            ex.printStackTrace();

        }
    }

    /**
     * Each byte is masked with 0xFF to 0..255 and written as two lowercase hex digits, with a zero
     * added below 16, e.g. 0x0A gives "0a". A null array gives null and an empty one gives "".
     */
    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return null;
        }
        int len = data.length;
        String str = "";
        for (int i = 0; i < len; i++) {
            if ((data[i] & 0xFF) < 16) {
                str = str + "0" + java.lang.Integer.toHexString(data[i] & 0xFF);
            } else {
                str = str + java.lang.Integer.toHexString(data[i] & 0xFF);
            }
        }
        return str;
    }

    /**
     * Odd-length input drops its last character, since ll = length / 2, e.g. "abc" gives one byte
     * 0xab. A non-hex pair throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        if (hex.length() < 2) {
            return null;
        }
        int ll = hex.length() / 2;
        byte[] ret = new byte[ll];
        for (int i = 0; i < ll; i++) {
            ret[i] = (byte) Integer.parseInt(hex.substring(i * 2, (i * 2) + 2), 16);
        }
        return ret;
    }

    /**
     * Always appends 1 to 16 spaces, counting bytes rather than chars, e.g. 5 bytes gets 11
     * spaces, and an exact 16 gets a full extra block.
     */
    private static String padToBlock(String s_count) {
        int padcount = 16 - (s_count.getBytes().length % 16);
        for (int i = 0; i < padcount; i++) {
            s_count += ' ';
        }
        return s_count;
    }

    /**
     * The returned bytes still carry the space padding added at encryption. A one-character input
     * makes hexToBytes return null, so doFinal fails. Every failure is rethrown with only its
     * message, prefixed "[decrypt] ".
     */
    public byte[] decrypt(String text) throws Exception {
        if (text == null || text.length() == 0) {
            throw new Exception("Empty string");
        }
        try {
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            byte[] decrypted = cipher.doFinal(hexToBytes(text));
            return decrypted;
        } catch (Exception e) {
            throw new Exception("[decrypt] " + e.getMessage());
        }
    }

    /**
     * NoPadding needs input in 16-byte multiples, which padToBlock provides. The result is raw
     * bytes, so pass it through bytesToHex before handing it to decrypt.
     */
    public byte[] encrypt(String text) throws Exception {
        if (text == null || text.length() == 0) {
            throw new Exception("Empty string");
        }
        try {
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            byte[] encrypted = cipher.doFinal(padToBlock(text).getBytes());
            return encrypted;
        } catch (Exception e) {
            throw new Exception("[encrypt] " + e.getMessage());
        }
    }
}
