/*
 * Draws one random int from a SecureRandom at construction and keeps its absolute value as a
 * base-10 string, so getNonce returns the same value for the object's whole lifetime.
 */
package com.dorratia.utils;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Holds a random nonce.
 *
 */
public class Nonce
{
	private Random random;
	private String nonce;
	private byte[] randomBytes;
	
	public Nonce()
	{
		random = new SecureRandom();
		nonce = Integer.toString( Math.abs(random.nextInt()),10);
	}
	
	public String getNonce()
	{
		return nonce;
	}
	
}
