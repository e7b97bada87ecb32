package com.ibm.crypto.plus.provider.icc;

import com.ibm.crypto.plus.provider.PKCS5DerivedKeySpec;

public final class PBKDF
{
	private PBKDF() {
	}

	// PBKDF1: the salt is handed to the native library as its other info; the key length is in bytes.
	public static byte[] deriveKeyPBKDF1(ICCContext context, PKCS5DerivedKeySpec keySpec) throws ICCException {
		char[] chars = keySpec.getPassword();
		byte[] password = new byte[chars.length];
		for (int i = 0; i < chars.length; i++) {
			// Keeps only the low 8 bits of each char. Chars above 0xFF lose their high byte; 0xE9
			// stays 0xE9.
			password[i] = (byte) chars[i];
		}
		// Blanks the copy that getPassword returned once it has been converted.
		java.util.Arrays.fill(chars, ' ');
		// getKeyLength is already in bytes, unlike the PBKDF2 path.
		return NativeInterface.PBKDF1_derive_key(context.getId(), keySpec.getEncryptionFunction(), password,
				keySpec.getSalt(), keySpec.getKeyLength(), keySpec.getIterationCount());
	}

	// PBKDF2: the key size is in bits.
	public static byte[] deriveKeyPBKDF2(ICCContext context, String algorithm, byte[] password, byte[] salt,
			int iterations, int keySize) throws ICCException {
		return NativeInterface.PBKDF2_derive_key(context.getId(), algorithm, password, salt, iterations, keySize);
	}
}
