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
      decoded[index] = decode(encoded[index]);
    }
    STRINGS = decoded;
  }

  // XOR-decodes one entry of the string table
  private static String decode(String text) {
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
    return new String(chars).intern();
  }

  private IBMJCEPlusProvider provider = null;
  private String algorithmName = null;
  private byte[] salt = null;
  private int iterationCount = 0;
  private AlgorithmParameterSpec paramSpec = null;

  private ObjectIdentifier prfOid = hmacSha1Oid;
  private ObjectIdentifier cipherOid = null;

  private int keySizeBits = -1;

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

  PBES2Parameters(IBMJCEPlusProvider paramIBMJCEPlusProvider, String paramString) throws NoSuchAlgorithmException {
    if (!IBMJCEPlusProvider.checkIntegrity(getClass())) {
      throw new SecurityException(
          STRINGS[11] + paramIBMJCEPlusProvider.getName());
    }

    this.provider = IBMJCEPlus.getInstance();
    String str1 = null;
    String str2 = null;
    int i = -1;
    int j = -1;

    this.algorithmName = paramString;

    if (paramString.startsWith(STRINGS[7])) {
      i = paramString.indexOf(STRINGS[5], 8);
      if (i > 0) {
        str1 = paramString.substring(7, i);
        str2 = paramString.substring(i + 3);
        j = str2.indexOf(STRINGS[4]);
        if (j > 0) {
          this.keySizeBits = Integer.parseInt(str2.substring(0, j));
          str2 = str2.substring(j + 3);
        } else {
          j = str2.indexOf('_');
          if (j > 0) {
            int n = str2.indexOf('/', j + 1);
            if (n > 0) {
              this.keySizeBits = Integer.parseInt(str2.substring(j + 1, n));
            } else {
              this.keySizeBits = Integer.parseInt(str2.substring(j + 1));
            }
            str2 = str2.substring(0, j);
          }
        }

        String str3 = str1;
        int k = -1;

        switch (str3.hashCode()) {
          case 954016943:
        	  if (str3.equals(STRINGS[2])) {
        	    k = 1;
          	}
        	  
        	  break;
          case 954017038:
        	  if (str3.equals(STRINGS[8])) {
        	    k = 2;
        	  }
        	  
        	  break;
          case 954018090:
        	  if (str3.equals(STRINGS[15])) {
        	    k = 3;
        	  }
        	  
        	  break;
          case 954019793:
        	  if (str3.equals(STRINGS[14])) {
        	    k = 4;
        	  }
        	  
        	  break;
          case 1752946092:
        	  if (str3.equals(STRINGS[13])) {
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
        			  STRINGS[3] + str1);
        }
        if (!str2.equals(STRINGS[1])) {
          throw new NoSuchAlgorithmException(STRINGS[12] + str2);
        }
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
        			  + this.keySizeBits + STRINGS[10] + str2);
        }

      }
    }

    throw new NoSuchAlgorithmException(
    		STRINGS[9] + paramString);
  }

  protected void engineInit(AlgorithmParameterSpec paramAlgorithmParameterSpec) throws InvalidParameterSpecException {
    if (!(paramAlgorithmParameterSpec instanceof PBEParameterSpec)) {
      throw new InvalidParameterSpecException(STRINGS[32]);
    }

    this.salt = ((PBEParameterSpec)paramAlgorithmParameterSpec).getSalt().clone();
    this.iterationCount = ((PBEParameterSpec)paramAlgorithmParameterSpec).getIterationCount();
    this.paramSpec = ((PBEParameterSpec)paramAlgorithmParameterSpec).getParameterSpec();
  }

  protected void engineInit(byte[] paramArrayOfByte) throws IOException {
    String str2 = null;

    String str3 = null;

    DerValue localDerValue1 = null;

    DerValue localDerValue3 = new DerValue(paramArrayOfByte);
    if (localDerValue3.getTag() != 48) {
      throw new IOException(STRINGS[35]);
    }
    
    localDerValue1 = localDerValue3.getData().getDerValue();
    if (localDerValue1.getTag() == 6)
    {
      localDerValue3 = localDerValue3.getData().getDerValue();
      localDerValue1 = localDerValue3.getData().getDerValue();
    }

    str2 = decodePrfName(localDerValue1);

    if (localDerValue3.getTag() != 48) {
      throw new IOException(STRINGS[36]);
    }

    str3 = decodeCipherParams(localDerValue3.getData().getDerValue());

    this.algorithmName = (STRINGS[33] + str2 + STRINGS[34] + str3);
  }

  private String decodePrfName(DerValue paramDerValue) throws IOException
  {
    if (!pbkdf2Oid.equals(paramDerValue.getData().getOID())) {
      throw new IOException(STRINGS[25]);
    }
    
    if (paramDerValue.getTag() != 48) {
      throw new IOException(STRINGS[23]);
    }
    
    DerValue localDerValue1 = paramDerValue.getData().getDerValue();
    if (localDerValue1.getTag() != 48) {
      throw new IOException(STRINGS[24]);
    }

    DerValue localDerValue2 = localDerValue1.getData().getDerValue();
    if (localDerValue2.getTag() != 4) {
      throw new IOException(STRINGS[26]);
    }
    
    this.salt = localDerValue2.getOctetString();

    this.iterationCount = localDerValue1.getData().getInteger().intValue();

    DerValue localDerValue3 = null;
    
    if (localDerValue1.getData().available() > 0) {
      localDerValue2 = localDerValue1.getData().getDerValue();
      if (localDerValue2.getTag() == 2){
        this.keySizeBits = (localDerValue2.getInteger().intValue() * 8);
      }
      else{
        localDerValue3 = localDerValue2;
      }
    }
    
    String str = STRINGS[22];
    
    if ((localDerValue3 == null) && (localDerValue1.getData().available() > 0)) {
      localDerValue3 = localDerValue1.getData().getDerValue();
    }
    
    if (localDerValue3 != null)
    {
      this.prfOid = localDerValue3.getData().getOID();
      if (hmacSha1Oid.equals(this.prfOid)) {
    	  str = STRINGS[30];
      } else if (hmacSha224Oid.equals(this.prfOid)) {
    	  str = STRINGS[27];
      } else if (hmacSha256Oid.equals(this.prfOid)) {
    	  str = STRINGS[28];
      } else if (hmacSha384Oid.equals(this.prfOid)) {
    	  str = STRINGS[21];
      } else if (hmacSha512Oid.equals(this.prfOid)) {
    	  str = STRINGS[31];
      } else {
         throw new IOException(STRINGS[20]);
      }
      
      if (localDerValue3.getData().available() != 0) {
        paramDerValue = localDerValue3.getData().getDerValue();
        if (paramDerValue.getTag() != 5) {
          throw new IOException(STRINGS[29]);
        }
      }
    }
    return str;
  }

  private String decodeCipherParams(DerValue paramDerValue) throws IOException
  {
    String str = null;

    this.cipherOid = paramDerValue.getData().getOID();
    if (aes128CbcOid.equals(this.cipherOid)) {
      str = STRINGS[16];
      this.paramSpec = new IvParameterSpec(paramDerValue.getData().getOctetString());
      this.keySizeBits = 128;
    } else if (aes256CbcOid.equals(this.cipherOid)) {
      str = STRINGS[17];
      this.paramSpec = new IvParameterSpec(paramDerValue.getData().getOctetString());
      this.keySizeBits = 256;
    } else {
      throw new IOException(STRINGS[18]);
    }

    return str;
  }

  protected void engineInit(byte[] paramArrayOfByte, String paramString)
    throws IOException
  {
    engineInit(paramArrayOfByte);
  }

  protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramClass)
    throws InvalidParameterSpecException
  {
    if (!PBEParameterSpec.class.isAssignableFrom(paramClass)) {
      throw new InvalidParameterSpecException(STRINGS[0]);
    }

    return paramClass.cast(new PBEParameterSpec(this.salt, this.iterationCount, this.paramSpec));
  }

  protected byte[] engineGetEncoded()
    throws IOException
  {
    DerOutputStream localDerOutputStream1 = new DerOutputStream();
    DerOutputStream localDerOutputStream2 = new DerOutputStream();
    DerOutputStream localDerOutputStream3 = new DerOutputStream();

    localDerOutputStream3.putOID(pbkdf2Oid);

    DerOutputStream localDerOutputStream4 = new DerOutputStream();
    try {
      localDerOutputStream4.putOctetString(this.salt);
      localDerOutputStream4.putInteger(this.iterationCount);
      if (this.keySizeBits > 0){
        localDerOutputStream4.putInteger(this.keySizeBits / 8);
      }
    } catch (IOException localIOException1) {
      throw localIOException1;
    }

    DerOutputStream localDerOutputStream5 = new DerOutputStream();
    localDerOutputStream5.putOID(this.prfOid);
    localDerOutputStream5.putNull();
    localDerOutputStream4.write((byte)48, localDerOutputStream5);
    localDerOutputStream3.write((byte)48, localDerOutputStream4);
    localDerOutputStream2.write((byte)48, localDerOutputStream3);

    DerOutputStream localDerOutputStream6 = new DerOutputStream();
    try {
      localDerOutputStream6.putOID(this.cipherOid);

      if ((this.paramSpec instanceof IvParameterSpec))
      {
        localDerOutputStream6.putOctetString(((IvParameterSpec)this.paramSpec).getIV());
      } else {
        throw new IOException(STRINGS[19]);
      }
    } catch (IOException localIOException2) {
      throw localIOException2;
    }

    localDerOutputStream2.write((byte)48, localDerOutputStream6);

    localDerOutputStream1.write((byte)48, localDerOutputStream2);

    return localDerOutputStream1.toByteArray();
  }

  protected byte[] engineGetEncoded(String paramString)
    throws IOException
  {
    return engineGetEncoded();
  }

  protected String engineToString()
  {
    return this.algorithmName;
  }

  // The concrete parameters that IBMJCEPlus serves: "PBES2" learns its algorithm from an encoding,
  // the others are named.
  static final class PBES2 extends PBES2Parameters {
    PBES2(IBMJCEPlusProvider provider) {
      super();
    }
  }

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

  static final class PBEWithHmacSHA512AndAES_256 extends PBES2Parameters {
    PBEWithHmacSHA512AndAES_256(IBMJCEPlusProvider provider) throws NoSuchAlgorithmException {
      super(provider, "PBEWithHmacSHA512AndAES_256");
    }
  }
}
