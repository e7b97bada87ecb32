/*
 * Holds PBES2 parameters (PBKDF2 salt, iteration count, optional key length and HMAC PRF, plus an
 * AES-CBC scheme with its IV) and converts them between PBEParameterSpec and DER. Each named
 * subclass passes an algorithm name to the constructor, which parses it into the PRF OID, the AES
 * key size and the cipher OID. The PBES2 subclass skips that parse and learns all of these from
 * engineInit(byte[]). engineInit(spec) supplies only the salt, count and IV spec, so the cipher
 * OID must already be set before engineGetEncoded can write a usable scheme.
 */
package com.ibm.crypto.plus.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

abstract class PBES2Parameters extends AlgorithmParametersSpi {
  /**
   * Message and name pieces, looked up by index, built once when the class loads.
   */
  private static final String[] STRINGS;

  static {
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", ""
    };
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      // Each entry is decoded on its own, so the position of an entry in the table is also its
      // index in STRINGS.
      decoded[index] = decode(encoded[index]);
    }
    STRINGS = decoded;
  }

  // XOR-decodes one entry of the string table
  private static String decode(String text) {
    // Each char is XORed with one of five keys chosen by its position modulo 5; for example index
    // 7 gives 7 % 5 = 2, so key 107 is used.
    char[] chars = text.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 117;
          break;
        case 1:
          key = 77;
          break;
        case 2:
          key = 107;
          break;
        case 3:
          key = 28;
          break;
        default:
          key = 24;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    // Interning lets equal table entries share one String instance.
    return new String(chars).intern();
  }

  private IBMJCEPlusProvider provider = null;
  private String algorithmName = null;
  /**
   * Salt, count and paramSpec come from either engineInit form and are read back by
   * engineGetParameterSpec and engineGetEncoded.
   */
  private byte[] salt = null;
  private int iterationCount = 0;
  private AlgorithmParameterSpec paramSpec = null;

  /**
   * Defaults to the HMAC-SHA1 OID, which stays in place when a decoded encoding carries no PRF
   * element.
   */
  private ObjectIdentifier prfOid = hmacSha1Oid;
  private ObjectIdentifier cipherOid = null;

  /**
   * -1 means no key size is known; engineGetEncoded writes a key length only when this is
   * positive.
   */
  private int keySizeBits = -1;

  /**
   * OID arcs: PKCS #5 PBKDF2 and PBES2, the RSA HMAC-SHA family, and the NIST AES-CBC modes.
   */
  private static final int pbkdf2OidBytes[] = {1, 2, 840, 113549, 1, 5, 12};
  private static final int pbes2OidBytes[] = {1, 2, 840, 113549, 1, 5, 13};
  private static final int hmacSha1OidBytes[] = {1, 2, 840, 113549, 2, 7};
  private static final int hmacSha224OidBytes[] = {1, 2, 840, 113549, 2, 8};
  private static final int hmacSha256OidBytes[] = {1, 2, 840, 113549, 2, 9};
  private static final int hmacSha384OidBytes[] = {1, 2, 840, 113549, 2, 10};
  private static final int hmacSha512OidBytes[] = {1, 2, 840, 113549, 2, 11};
  private static final int aes128CbcOidBytes[] = {2, 16, 840, 1, 101, 3, 4, 1, 2};
  private static final int aes192CbcOidBytes[] = {2, 16, 840, 1, 101, 3, 4, 1, 22};
  private static final int aes256CbcOidBytes[] = {2, 16, 840, 1, 101, 3, 4, 1, 42};
  private static ObjectIdentifier pbkdf2Oid = null;
  private static ObjectIdentifier pbes2Oid = null;
  private static ObjectIdentifier hmacSha1Oid = null;
  private static ObjectIdentifier hmacSha224Oid = null;
  private static ObjectIdentifier hmacSha256Oid = null;
  private static ObjectIdentifier hmacSha384Oid = null;
  private static ObjectIdentifier hmacSha512Oid = null;
  private static ObjectIdentifier aes128CbcOid = null;
  private static ObjectIdentifier aes192CbcOid = null;
  private static ObjectIdentifier aes256CbcOid = null;

  static  {
    // The ObjectIdentifier values are built once from the arc arrays above and are shared by every
    // instance.
    try {
      pbkdf2Oid = new ObjectIdentifier(pbkdf2OidBytes);
      pbes2Oid = new ObjectIdentifier(pbes2OidBytes);
      hmacSha1Oid = new ObjectIdentifier(hmacSha1OidBytes);
      hmacSha224Oid = new ObjectIdentifier(hmacSha224OidBytes);
      hmacSha256Oid = new ObjectIdentifier(hmacSha256OidBytes);
      hmacSha384Oid = new ObjectIdentifier(hmacSha384OidBytes);
      hmacSha512Oid = new ObjectIdentifier(hmacSha512OidBytes);
      aes128CbcOid = new ObjectIdentifier(aes128CbcOidBytes);
      aes192CbcOid = new ObjectIdentifier(aes192CbcOidBytes);
      aes256CbcOid = new ObjectIdentifier(aes256CbcOidBytes);
    } catch (IOException e) {}
  }

  PBES2Parameters() {
    super();
  }

  PBES2Parameters(IBMJCEPlusProvider provider, String algorithm) throws NoSuchAlgorithmException {
    // The integrity check runs before any parsing, so a failed check throws SecurityException even
    // for a well-formed name.
    if (!IBMJCEPlusProvider.checkIntegrity(getClass())) {
      throw new SecurityException(
          STRINGS[11] + provider.getName());
    }

    this.provider = IBMJCEPlus.getInstance();
    String prfName = null;
    String cipherName = null;
    int i = -1;
    int j = -1;

    this.algorithmName = algorithm;

    if (algorithm.startsWith(STRINGS[7])) {
      // The separator search starts at index 8, past the fixed 7-char prefix, and i > 0 requires
      // that the separator was found. The PRF name is taken from index 7 up to i, and the cipher
      // part starts 3 chars after i.
      i = algorithm.indexOf(STRINGS[5], 8);
      if (i > 0) {
        prfName = algorithm.substring(7, i);
        cipherName = algorithm.substring(i + 3);
        j = cipherName.indexOf(STRINGS[4]);
        if (j > 0) {
          this.keySizeBits = Integer.parseInt(cipherName.substring(0, j));
          cipherName = cipherName.substring(j + 3);
        } else {
          // Key-size suffix form: for a cipher part "X_128/Y", j is at '_', n is at '/',
          // keySizeBits becomes 128 and cipherName becomes "X". Without '/', everything after '_'
          // is parsed. Non-digits make parseInt throw NumberFormatException.
          j = cipherName.indexOf('_');
          if (j > 0) {
            int n = cipherName.indexOf('/', j + 1);
            if (n > 0) {
              this.keySizeBits = Integer.parseInt(cipherName.substring(j + 1, n));
            } else {
              this.keySizeBits = Integer.parseInt(cipherName.substring(j + 1));
            }
            cipherName = cipherName.substring(0, j);
          }
        }

        int k = -1;

        // The hash code picks a candidate and equals() confirms it, so a hash collision cannot
        // select the wrong PRF. An unmatched name leaves k at -1, and the next switch throws
        // NoSuchAlgorithmException.
        switch (prfName.hashCode()) {
          case 954016943:
        	  if (prfName.equals(STRINGS[2])) {
        	    k = 1;
          	}
        	  
        	  break;
          case 954017038:
        	  if (prfName.equals(STRINGS[8])) {
        	    k = 2;
        	  }
        	  
        	  break;
          case 954018090:
        	  if (prfName.equals(STRINGS[15])) {
        	    k = 3;
        	  }
        	  
        	  break;
          case 954019793:
        	  if (prfName.equals(STRINGS[14])) {
        	    k = 4;
        	  }
        	  
        	  break;
          case 1752946092:
        	  if (prfName.equals(STRINGS[13])) {
        	    k = 0;
        	  }
        }
        
        switch (k) {
          case 0:
        	  this.prfOid = hmacSha1Oid;
        	  break;
          case 1:
        	  this.prfOid = hmacSha224Oid;
        	  break;
          case 2:
        	  this.prfOid = hmacSha256Oid;
        	  break;
          case 3:
        	  this.prfOid = hmacSha384Oid;
        	  break;
          case 4:
        	  this.prfOid = hmacSha512Oid;
        	  break;
          default:
        	  throw new NoSuchAlgorithmException(
        			  STRINGS[3] + prfName);
        }
        // Only one cipher name is accepted, and it is compared after any size suffix has been
        // removed.
        if (!cipherName.equals(STRINGS[1])) {
          throw new NoSuchAlgorithmException(STRINGS[12] + cipherName);
        }
        // Only 128 and 256 set a cipher OID. Any other size, including -1 when no size was parsed,
        // throws. The early returns are the only way out of the constructor without an exception.
        switch (this.keySizeBits) {
          case 128:
        	  this.cipherOid = aes128CbcOid;
        	  return;
          case 256:
        	  this.cipherOid = aes256CbcOid;
        	  return;
          default:
        	  throw new NoSuchAlgorithmException(
        			  STRINGS[6]
        			  + this.keySizeBits + STRINGS[10] + cipherName);
        }

      }
    }

    // Reached when the prefix does not match or no separator is found after it.
    throw new NoSuchAlgorithmException(
    		STRINGS[9] + algorithm);
  }

  protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
    if (!(spec instanceof PBEParameterSpec)) {
      throw new InvalidParameterSpecException(STRINGS[32]);
    }

    // The salt is cloned, so later changes to the caller's array do not alter these parameters.
    // The PRF, cipher OID and key size are left as the constructor set them.
    this.salt = ((PBEParameterSpec)spec).getSalt().clone();
    this.iterationCount = ((PBEParameterSpec)spec).getIterationCount();
    this.paramSpec = ((PBEParameterSpec)spec).getParameterSpec();
  }

  protected void engineInit(byte[] encoded) throws IOException {
    DerValue params = new DerValue(encoded);
    // Tag 48 is a DER SEQUENCE. Both the bare PBES2-params SEQUENCE and an AlgorithmIdentifier
    // form are accepted.
    if (params.getTag() != 48) {
      throw new IOException(STRINGS[35]);
    }
    
    DerValue kdf = params.getData().getDerValue();
    // Tag 6 (OID) first means an AlgorithmIdentifier. The OID has already been read, so the next
    // element is the inner PBES2-params SEQUENCE, and its first element is the key-derivation
    // part.
    if (kdf.getTag() == 6)
    {
      params = params.getData().getDerValue();
      kdf = params.getData().getDerValue();
    }

    String prfName = decodePrfName(kdf);

    if (params.getTag() != 48) {
      throw new IOException(STRINGS[36]);
    }

    // The same params stream moves forward, so the element read after the key-derivation part is
    // the encryption scheme.
    String cipherName = decodeCipherParams(params.getData().getDerValue());

    this.algorithmName = (STRINGS[33] + prfName + STRINGS[34] + cipherName);
  }

  private String decodePrfName(DerValue kdf) throws IOException
  {
    // The PBKDF2 OID is read and checked before the tag check, so a wrong algorithm is reported
    // first.
    if (!pbkdf2Oid.equals(kdf.getData().getOID())) {
      throw new IOException(STRINGS[25]);
    }
    
    if (kdf.getTag() != 48) {
      throw new IOException(STRINGS[23]);
    }
    
    DerValue kdfParams = kdf.getData().getDerValue();
    if (kdfParams.getTag() != 48) {
      throw new IOException(STRINGS[24]);
    }

    // Only an OCTET STRING (tag 4) salt is accepted.
    DerValue value = kdfParams.getData().getDerValue();
    if (value.getTag() != 4) {
      throw new IOException(STRINGS[26]);
    }
    
    this.salt = value.getOctetString();

    this.iterationCount = kdfParams.getData().getInteger().intValue();

    DerValue prf = null;
    
    // The element after the count is optional. An INTEGER (tag 2) is the key length in bytes,
    // stored as bits (16 becomes 128). Anything else is taken as the PRF AlgorithmIdentifier.
    if (kdfParams.getData().available() > 0) {
      value = kdfParams.getData().getDerValue();
      if (value.getTag() == 2){
        this.keySizeBits = (value.getInteger().intValue() * 8);
      }
      else{
        prf = value;
      }
    }
    
    // Default PRF name for encodings that omit the PRF; prfOid then keeps its earlier value.
    String prfName = STRINGS[22];
    
    if ((prf == null) && (kdfParams.getData().available() > 0)) {
      prf = kdfParams.getData().getDerValue();
    }
    
    if (prf != null)
    {
      this.prfOid = prf.getData().getOID();
      if (hmacSha1Oid.equals(this.prfOid)) {
    	  prfName = STRINGS[30];
      } else if (hmacSha224Oid.equals(this.prfOid)) {
    	  prfName = STRINGS[27];
      } else if (hmacSha256Oid.equals(this.prfOid)) {
    	  prfName = STRINGS[28];
      } else if (hmacSha384Oid.equals(this.prfOid)) {
    	  prfName = STRINGS[21];
      } else if (hmacSha512Oid.equals(this.prfOid)) {
    	  prfName = STRINGS[31];
      } else {
         throw new IOException(STRINGS[20]);
      }
      
      // PRF parameters may be absent, but when present they must be NULL (tag 5).
      if (prf.getData().available() != 0) {
        DerValue prfParams = prf.getData().getDerValue();
        if (prfParams.getTag() != 5) {
          throw new IOException(STRINGS[29]);
        }
      }
    }
    return prfName;
  }

  private String decodeCipherParams(DerValue encryptionScheme) throws IOException
  {
    String cipherName = null;

    // The scheme's OCTET STRING is taken as the CBC IV. keySizeBits is reset from the cipher OID,
    // replacing any key length decoded from PBKDF2.
    this.cipherOid = encryptionScheme.getData().getOID();
    if (aes128CbcOid.equals(this.cipherOid)) {
      cipherName = STRINGS[16];
      this.paramSpec = new IvParameterSpec(encryptionScheme.getData().getOctetString());
      this.keySizeBits = 128;
    } else if (aes256CbcOid.equals(this.cipherOid)) {
      cipherName = STRINGS[17];
      this.paramSpec = new IvParameterSpec(encryptionScheme.getData().getOctetString());
      this.keySizeBits = 256;
    } else {
      throw new IOException(STRINGS[18]);
    }

    return cipherName;
  }

  protected void engineInit(byte[] encoded, String format)
    throws IOException
  {
    engineInit(encoded);
  }

  protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> specClass)
    throws InvalidParameterSpecException
  {
    // The requested class must pass this assignability check. The returned spec carries the stored
    // salt, count and IV spec.
    if (!PBEParameterSpec.class.isAssignableFrom(specClass)) {
      throw new InvalidParameterSpecException(STRINGS[0]);
    }

    return specClass.cast(new PBEParameterSpec(this.salt, this.iterationCount, this.paramSpec));
  }

  protected byte[] engineGetEncoded()
    throws IOException
  {
    // Builds SEQUENCE{ SEQUENCE{PBKDF2 OID, SEQUENCE{salt, count, [key length], SEQUENCE{PRF OID,
    // NULL}}}, SEQUENCE{cipher OID, IV} }, which is the bare form that engineInit(byte[]) accepts.
    DerOutputStream out = new DerOutputStream();
    DerOutputStream params = new DerOutputStream();
    DerOutputStream kdf = new DerOutputStream();

    kdf.putOID(pbkdf2Oid);

    DerOutputStream kdfParams = new DerOutputStream();
    kdfParams.putOctetString(this.salt);
    kdfParams.putInteger(this.iterationCount);
    if (this.keySizeBits > 0){
      // The key length is written in bytes, so 256 bits gives 32.
      kdfParams.putInteger(this.keySizeBits / 8);
    }

    DerOutputStream prf = new DerOutputStream();
    // The PRF is always written with an explicit NULL parameter, even for the default HMAC-SHA1.
    prf.putOID(this.prfOid);
    prf.putNull();
    // Each inner stream is complete before it is wrapped, because write(tag, stream) emits the tag
    // and length together with the bytes the stream holds at that moment.
    kdfParams.write((byte)48, prf);
    kdf.write((byte)48, kdfParams);
    params.write((byte)48, kdf);

    DerOutputStream encryptionScheme = new DerOutputStream();
    encryptionScheme.putOID(this.cipherOid);

    // Only an IV spec can be encoded, so a spec set through engineInit(spec) without an
    // IvParameterSpec makes encoding fail.
    if (this.paramSpec instanceof IvParameterSpec)
    {
      encryptionScheme.putOctetString(((IvParameterSpec)this.paramSpec).getIV());
    } else {
      throw new IOException(STRINGS[19]);
    }

    params.write((byte)48, encryptionScheme);

    out.write((byte)48, params);

    return out.toByteArray();
  }

  protected byte[] engineGetEncoded(String format)
    throws IOException
  {
    // The format argument is ignored, and the DER encoding is always returned.
    return engineGetEncoded();
  }

  protected String engineToString()
  {
    // Returns the name given to the constructor or the name built by engineInit(byte[]). It stays
    // null for a PBES2 instance that has not decoded an encoding.
    return this.algorithmName;
  }

  // The concrete parameters that IBMJCEPlus serves: "PBES2" learns its algorithm from an encoding,
  // the others are named.
  static final class PBES2 extends PBES2Parameters {
    /**
     * Uses the no-arg constructor, so there is no integrity check or name parse. The cipher OID
     * stays null and the key size stays -1 until an encoding is decoded.
     */
    PBES2(IBMJCEPlusProvider provider) {
      super();
    }
  }

  /**
   * Each named subclass fixes its PRF and AES key size by passing its own class name to the
   * parsing constructor.
   */
  static final class PBEWithHmacSHA1AndAES_128 extends PBES2Parameters {
    PBEWithHmacSHA1AndAES_128(IBMJCEPlusProvider provider) throws NoSuchAlgorithmException {
      super(provider, "PBEWithHmacSHA1AndAES_128");
    }
  }

  static final class PBEWithHmacSHA1AndAES_256 extends PBES2Parameters {
    PBEWithHmacSHA1AndAES_256(IBMJCEPlusProvider provider) throws NoSuchAlgorithmException {
      super(provider, "PBEWithHmacSHA1AndAES_256");
    }
  }

  static final class PBEWithHmacSHA224AndAES_128 extends PBES2Parameters {
    PBEWithHmacSHA224AndAES_128(IBMJCEPlusProvider provider) throws NoSuchAlgorithmException {
      super(provider, "PBEWithHmacSHA224AndAES_128");
    }
  }

  static final class PBEWithHmacSHA224AndAES_256 extends PBES2Parameters {
    PBEWithHmacSHA224AndAES_256(IBMJCEPlusProvider provider) throws NoSuchAlgorithmException {
      super(provider, "PBEWithHmacSHA224AndAES_256");
    }
  }

  static final class PBEWithHmacSHA256AndAES_128 extends PBES2Parameters {
    PBEWithHmacSHA256AndAES_128(IBMJCEPlusProvider provider) throws NoSuchAlgorithmException {
      super(provider, "PBEWithHmacSHA256AndAES_128");
    }
  }

  static final class PBEWithHmacSHA256AndAES_256 extends PBES2Parameters {
    PBEWithHmacSHA256AndAES_256(IBMJCEPlusProvider provider) throws NoSuchAlgorithmException {
      super(provider, "PBEWithHmacSHA256AndAES_256");
    }
  }

  static final class PBEWithHmacSHA384AndAES_128 extends PBES2Parameters {
    PBEWithHmacSHA384AndAES_128(IBMJCEPlusProvider provider) throws NoSuchAlgorithmException {
      super(provider, "PBEWithHmacSHA384AndAES_128");
    }
  }

  static final class PBEWithHmacSHA384AndAES_256 extends PBES2Parameters {
    PBEWithHmacSHA384AndAES_256(IBMJCEPlusProvider provider) throws NoSuchAlgorithmException {
      super(provider, "PBEWithHmacSHA384AndAES_256");
    }
  }

  static final class PBEWithHmacSHA512AndAES_128 extends PBES2Parameters {
    PBEWithHmacSHA512AndAES_128(IBMJCEPlusProvider provider) throws NoSuchAlgorithmException {
      super(provider, "PBEWithHmacSHA512AndAES_128");
    }
  }

  /**
   * Like the other named subclasses, its name must survive the constructor's parse, or creating it
   * throws NoSuchAlgorithmException.
   */
  static final class PBEWithHmacSHA512AndAES_256 extends PBES2Parameters {
    PBEWithHmacSHA512AndAES_256(IBMJCEPlusProvider provider) throws NoSuchAlgorithmException {
      super(provider, "PBEWithHmacSHA512AndAES_256");
    }
  }
}
