/*
 * Encrypts and decrypts text and bytes with AES in CBC mode with PKCS5 padding, using one key and
 * IV that a static initializer derives once from fixed digit arrays. The string methods wrap the
 * byte methods with Android Base64 encoding. The two factory methods hand out freshly initialized
 * Cipher objects for callers that process data themselves. Because the key and IV never change,
 * text from encryptBase64 can be read back by decryptBase64 at any later call.
 */
package com.rennotia.practiceunite.model;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {
    // Digits the key and IV are built from (placeholders)
    private static final char[] keyDigits = { '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0' };
    private static final char[] ivDigits = { '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0' };

	/**
	 * Built from 32 ASCII digits, so getBytes yields 32 bytes and the cipher runs as AES with a
	 * 256-bit key.
	 */
	private static String key = "";
	/**
	 * Must stay 16 single-byte characters, since cipher.init rejects any other IV length for AES
	 * with InvalidAlgorithmParameterException.
	 */
	private static String iv = "";

	static {
        // key and IV are the digit arrays in reverse order
        key = new StringBuffer(new String(keyDigits)).reverse().toString();
        iv = new StringBuffer(new String(ivDigits)).reverse().toString();
	}

	/**
	 * Empty input matches too, because the pattern allows zero characters; decryptBase64 uses this
	 * check to treat letter-and-digit-only text as not encrypted.
	 */
	public static boolean isAlphanumeric(String stringData) {
        // build a pattern that matches zero or more alphanumeric characters and
        // from start to end of the *entire* string
        Pattern p = Pattern.compile("^[a-zA-Z0-9]*$");
        // match the data against our pattern
        Matcher m = p.matcher(stringData);
        // return if the data matches the filter
        return m.matches();
    }

    public static String decryptBase64(String encryptedText) {
	    // Null, empty and purely alphanumeric values are handed back unchanged instead of being
	    // decoded.
	    if (encryptedText == null || encryptedText.length() == 0 || isAlphanumeric(encryptedText))
	        return encryptedText;

	    String decryptedText;

	    // Any Base64 or cipher failure, such as bad padding, falls back to returning the input as
	    // it was, so callers never see an exception from here.
	    try {
	        byte[] encryptedData = Base64.decode(encryptedText, Base64.DEFAULT);
	        byte[] decryptedData = decrypt(encryptedData);
            // Bytes become a String in the platform default charset, matching the getBytes call in
            // encryptBase64.
            decryptedText = new String(decryptedData);
        } catch (Exception e) {
	        e.printStackTrace();
	        return encryptedText;
        }

        return decryptedText;
    }
	
	public static byte[] decrypt(byte[] encryptedData) throws NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException {
		byte[] decryptedData;

		SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
		IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

		// doFinal strips the PKCS5 padding; it throws IllegalBlockSizeException when the length is
		// not a multiple of 16 and BadPaddingException when the last block's padding is invalid.
		decryptedData = cipher.doFinal(encryptedData);

		return decryptedData;
	}

    public static String encryptBase64(String originalText) throws Exception {
        // Empty text is returned as is; a null argument fails here with a NullPointerException.
        if (originalText.length() > 0) {
            byte[] encryptedData = encrypt(originalText.getBytes());
            // Example: 5 bytes of text pad to one 16-byte block, which Base64 writes as 24
            // characters, and the DEFAULT flag also adds a line break.
            return Base64.encodeToString(encryptedData, Base64.DEFAULT);
        } else {
            return originalText;
        }
    }

    public static byte[] encrypt(byte[] originalData) throws Exception {
        byte[] encryptedData;

        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

        encryptedData = cipher.doFinal(originalData);

        return encryptedData;
    }
	
	/**
	 * Each call builds a new Cipher already in decrypt mode, so callers do not share cipher state
	 * with other calls.
	 */
	public static Cipher newDecryptCipher() throws NoSuchPaddingException,
			NoSuchAlgorithmException, InvalidAlgorithmParameterException,
			InvalidKeyException {
		SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
		IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
		return cipher;
	}

    public static Cipher newEncryptCipher() throws Exception {
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        return cipher;
    }
}
