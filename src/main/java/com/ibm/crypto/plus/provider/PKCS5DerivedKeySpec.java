/*
 * Carries the inputs of a PKCS#5 key derivation. The password and salt arrays are copied both when
 * stored and when read, so later changes to the caller's arrays, or to arrays returned by the
 * getters, do not alter the spec. A null password or salt fails in the constructor at clone.
 */
package com.ibm.crypto.plus.provider;

import java.security.spec.KeySpec;

public class PKCS5DerivedKeySpec implements KeySpec
{
    private char[]  password;
    private byte[]  salt;
    private int     iterationCount,
                    keyLength;          // Requested key length (in bits)
    private String  encryptionFunction;



    public // Constructor
    PKCS5DerivedKeySpec(char[] password, byte[] salt, int iterationCount, int keyLength, String encryptionFunction)
    {
        this.password = password.clone();
        this.salt = salt.clone();
        this.iterationCount = iterationCount;
        this.keyLength = keyLength;
        this.encryptionFunction = encryptionFunction;
    }

    public char[]
    getPassword() { return password.clone(); }

    public byte[]
    getSalt() { return salt.clone(); }

    public int
    getIterationCount() { return iterationCount; }

    /**
     * The value is stored in bits and returned in bytes by integer division: 128 gives 16, while
     * 100 gives 12.
     */
    public int
    getKeyLength() { return keyLength / 8; }    // in bytes

    public String
    getEncryptionFunction() { return encryptionFunction; }
}
