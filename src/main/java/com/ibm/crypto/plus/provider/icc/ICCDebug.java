/*
 * Builds a private char array once at class load by XOR-ing each char of a literal with a key
 * chosen by its index mod 5.
 */
package com.ibm.crypto.plus.provider.icc;

public class ICCDebug
{
	private static final char[] decodedChars;

	// XOR-decodes the encoded literal at class load.
	static {
		char[] chars = "".toCharArray();
		for (int i = 0, len = chars.length; i < len; i++)
			chars[i] ^= (i % 5 == 0) ? 59 :
			            (i % 5 == 1) ? 15 :
			            (i % 5 == 2) ? 70 :
			            (i % 5 == 3) ? 30 :
			            72;
		decodedChars = new String(chars).intern().toCharArray();
	}
}
