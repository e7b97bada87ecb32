/*
 * Derives a secret key from a password-based spec with either PBKDF1 or PBKDF2 through the
 * provider's ICC context, and holds the result as a SecretKey. The constructor first copies the
 * password into 7-bit bytes and reads salt, iteration count, length and function name from the
 * spec. It then picks the derivation by comparing the function name against three entries of
 * encodedStrings. Both derivation helpers read these instance fields, so they must run only after
 * the fields are set. finalize zeroes the key and password bytes, while getEncoded and equals work
 * on copies of the key.
 */
package com.ibm.crypto.plus.provider;

import com.ibm.crypto.plus.provider.icc.ICCException;
import com.ibm.crypto.plus.provider.icc.PBKDF;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKey;

class PKCS5DerivedKey implements SecretKey
{
    /**************************************************************************************************************
     * WARNING: A change in the <code>serialVersionUID</code> value implies a change in the <i>serialized format</i>
     *          of this class.
     ***************************************************************************************************************/
    
    static final long serialVersionUID = 463050993315590179L;
    
    //
    // Instance Variable Declarations
    //
    private IBMJCEPlusProvider provider = null;
    
    
    private byte[]  key,            // PKCS-5 derived key
                    pwd,            // Password
                    salt;           // Salt

    private int     iCount,         // Iteration count
                    keyLen;         // Requested key length (in bytes)

    private String  encrFunction;   // Encryption function



    // Obfuscated strings, decoded once when the class is loaded
    private static final String encodedStrings[] = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };



    /**
     * XORs each character with a mask picked by its position modulo 5, so the mask pattern repeats
     * every five characters; the result is interned.
     */
    private static String
    decode (String s)
    {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            int mask;
            switch (i % 5) {
                case 0:  mask = 70; break;
                case 1:  mask = 11; break;
                case 2:  mask = 64; break;
                case 3:  mask = 75; break;
                default: mask = 37; break;
            }
            chars[i] = (char)(chars[i] ^ mask);
        }
        return new String(chars).intern();
    }



    public // Constructor
    PKCS5DerivedKey(IBMJCEPlusProvider provider, PKCS5DerivedKeySpec derivedKeySpec) throws InvalidKeySpecException, ICCException
    {
      try {
        this.provider = provider;

        char[] chars = derivedKeySpec.getPassword();
        //
        // NOTE: The password gets converted to an octet string by taking the low-order seven bits of each
        //       Unicode character.
        //
        pwd = new byte[chars.length];
        // Only the low seven bits survive, so characters that differ above bit 7 map to the same
        // byte, e.g. 'é' (0xE9) becomes 0x69.
        for (int i = 0; i < chars.length; ++i) pwd[i] = (byte)(chars[i] & 0x7F);
        // Blanks the array that getPassword returned so the password characters do not stay in it
        // after conversion.
        java.util.Arrays.fill (chars, ' ');
        salt   = derivedKeySpec.getSalt();
        iCount = derivedKeySpec.getIterationCount();
        keyLen = derivedKeySpec.getKeyLength();
        encrFunction = derivedKeySpec.getEncryptionFunction();

        // Three encodedStrings entries select PBKDF1; every other function name, including
        // unrecognised ones, falls through to PBKDF2.
        if (encrFunction.equals (encodedStrings[2]) || encrFunction.equals (encodedStrings[3])
                || encrFunction.equals (encodedStrings[1]))  // PBKDF1 key-derivation mode being used?
            key = derivePbkdf1Key();
        else // Any other function uses PBKDF2
            key = derivePbkdf2Key();

        // A null result from either derivation is turned into InvalidKeySpecException with the
        // message held in encodedStrings[4].
        if (key == null) throw new InvalidKeySpecException (encodedStrings[4]);
      }

      catch (InvalidKeySpecException e)
      {
          throw e;
      }
    }



    private byte[]
    derivePbkdf1Key() throws ICCException       // PBKDF1 key-derivation mode being used?
    {
        // The PBKDF1 call takes a whole spec rather than separate fields, so one is rebuilt from
        // the stored password, salt, count, length and name.
        PKCS5DerivedKeySpec derivedKeySpec = buildKeySpec();     // Build PKCS5DerivedKeySpec
        return PBKDF.deriveKeyPBKDF1 (provider.getIccContext(), derivedKeySpec);
    }



    private byte[]
    derivePbkdf2Key() throws InvalidKeySpecException, ICCException         // PBKDF2 key-derivation mode being used?
    {
        // The length is passed in bits, keyLen times eight, e.g. 32 bytes become 256.
        return PBKDF.deriveKeyPBKDF2 (provider.getIccContext(), getEncryptionFunction(), pwd, salt, iCount, (keyLen*8));
    }

    protected void
    finalize() throws Throwable
    {
        try {
            // Locks on this, like getEncoded and getEncodedKey, so a concurrent reader never sees
            // arrays halfway through being zeroed.
            synchronized (this) {
                if (key != null) {
                    Arrays.fill (key, (byte)0);
                    key = null;
                }

                if (pwd != null) {
                    Arrays.fill (pwd, (byte)0);
                    pwd = null;
                }
            }
        }

        finally { super.finalize(); }
    }

    public synchronized byte[]
    getEncodedKey()
    {
        // Writes key, password and salt as octet strings, count and length as integers, then the
        // function name; an IOException makes the method return null.
        DerOutputStream out = new DerOutputStream();

        try {
            out.putOctetString (key);
            out.putOctetString (pwd);
            out.putOctetString (salt);
            out.putInteger (BigInteger.valueOf (iCount));
            out.putInteger (BigInteger.valueOf (keyLen));
            out.putPrintableString (encrFunction);
        }

        catch (IOException e) { return null; }
        return out.toByteArray();
    }

    public String
    getAlgorithm() { return null; }

    public String
    getEncryptionFunction() { return new String (encrFunction); }

    /**
     * Returns a clone so callers cannot alter the stored key bytes.
     */
    public synchronized byte[]
    getEncoded() { return key.clone(); }

    public String
    getFormat() { return encodedStrings[0]; }

    public int
    hashCode()
    {
        int hash = 0;
        // Sums each byte times its index from index 1, e.g. key {5, 2, 3} gives 2*1 + 3*2 = 8;
        // bytes are signed, so terms can be negative.
        for (int i = 1; i < key.length; ++i) hash += key[i] * i;

        return hash;    // equals compares the key bytes alone
    }

    public boolean
    equals (Object other)
    {
        if (other == this) return true;
        if (! (other instanceof SecretKey)) return false;
        // Accepts any SecretKey, compares the encodings with MessageDigest.isEqual, and zeroes the
        // fetched copy from the other key afterwards.
        byte[] that = ((SecretKey)other).getEncoded();
        boolean result = MessageDigest.isEqual (getEncoded(), that);
        if (that != null) java.util.Arrays.fill (that, (byte)0);
        return result;
    }



    private PKCS5DerivedKeySpec
    buildKeySpec()    // Build PKCS5DerivedKeySpec
    {
        char[] chars = new char[pwd.length];
        // Widens each stored byte back to a char; since bytes hold 0 to 127, the chars stay in
        // that range.
        for (int i = 0; i < chars.length; ++i) chars[i] = (char)pwd[i];
        // The length is again given as keyLen times eight, matching the PBKDF2 path.
        return (new PKCS5DerivedKeySpec (chars, salt, iCount, (keyLen * 8), encrFunction));
    }
}
