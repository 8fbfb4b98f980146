/*
 * Encrypts strings with AES in ECB mode without cipher padding, after zero-filling their UTF-8
 * bytes to whole 16-byte blocks. It decrypts them back by stripping trailing NUL characters, and
 * testHash runs one such round trip and prints the result. encrypt and decrypt each build a fresh
 * Cipher and share no state, so a value decrypts correctly only with the same key string it was
 * encrypted with.
 */
package com.dorratia.utils;

import android.util.Base64;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Encryption
{
	/**
	 * Round-trips a fixed text through encrypt and decrypt and returns the decrypted string, or
	 * null if either step throws, because the exception is only printed.
	 */
	public static String testHash()
	{
    	String decrypted = null;
        try {
            String text = "test text 1231231";
            String key = "THIS_IS_A_STATIC_TESTTOKEN111111";
            byte[] chipherText = encrypt(text, key);
            String cipherStr = Base64.encodeToString(chipherText, Base64.DEFAULT);
            
            decrypted = decrypt(chipherText , key);
            System.out.println("decrypt: " + decrypted);
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
        
        return decrypted;
    }

	/**
	 * Method to encrypt a string with AES / ECB algorithm, zero padded to the block size.
	 * @param data the string to encrypt
	 * @param key the AES key
	 * @return array of data 
	 * @throws Exception
	 */
    public static byte[] encrypt(String data, String key) throws Exception
    {
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        // The UTF-8 bytes of the key string are the raw AES key, so the key must encode to 16, 24
        // or 32 bytes or init throws.
        SecretKeySpec k = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
        c.init(Cipher.ENCRYPT_MODE, k, (AlgorithmParameterSpec) null);
        
        int len = 16;   // AES block size
        // pad the encoded bytes with zeros to be multiple of 16
        byte[] bytes = data.getBytes("UTF-8");
        // With NoPadding, doFinal throws unless the input is whole blocks; a 17-byte text gives
        // pad 1 and grows to 32 bytes, the 15 added bytes being zero.
        int pad = bytes.length % len;
        if (pad != 0) 
        	bytes = Arrays.copyOf(bytes, bytes.length + len - pad);
        
        byte[] encryptedData = c.doFinal(bytes);
        return encryptedData;
    }
    
    /**
     * Method to decrypt an encrypted byte array into string, without the zero padding of encrypt
     * @param encryptedData array of bytes
     * @param key the AES key
     * @return the string corresponding to the decrypted data
     * @throws Exception
     */
    public static String decrypt(byte[] encryptedData, String key) throws Exception
    {
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        SecretKeySpec k = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
        c.init(Cipher.DECRYPT_MODE, k, (AlgorithmParameterSpec) null);
        // The input length must be a multiple of 16, as encrypt always produces, or doFinal
        // throws.
        byte[] decryptedData = c.doFinal(encryptedData);
        
        String d = new String(decryptedData, "UTF-8");
        // Removes the zero fill added by encrypt, so any NUL characters the original text itself
        // ended with are removed as well.
        return d.replaceAll("\0+$", "");
    }
    
}
