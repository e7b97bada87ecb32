/*
 * Loads a native cryptographic library once, when the class is initialized, and exposes its
 * functions as static native methods. The static initializer fills a table of strings through
 * decode, sets defaults, and then runs NativeInterfaceInitAction with privileges. That action
 * records os.name and os.arch and calls loadLibrary, which maps the OS and architecture pair to a
 * file under getLibraryDir and loads it. osName, osArch and libraryRequired are static state that
 * getLibraryDir, checkInstallPath and checkVersion read later, so every later call sees the values
 * left by initialization. When libraryRequired is false, a failed load and both context checks are
 * skipped.
 */
package com.ibm.crypto.plus.provider.icc;

import com.ibm.misc.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.ProviderException;

final class NativeInterface {
  
  private static final boolean CHECKS_ENABLED = false;
  
  /**
   * The debug interface.
   */
  private static Debug debug;
  
  private static final boolean DEBUG_ENABLED = true;
  
  /**
   * Is the library required? 
   */
  private static boolean libraryRequired;
  
  /**
   * Base name of the native library, assigned once in the static initializer before loadLibrary
   * receives it; loadLibrary adds a per-platform prefix and suffix around it.
   */
  private static final String libraryName;
  
  /**
   * Storage for the OS name.
   */
  private static String osName;
  
  /**
   * Storage for the OS architecture.
   */
  private static String osArch;
  
  /**
   * Decoded string table.
   */
  private static final String[] stringTable;
  
  /*
   * Decode the string table, then run the privileged initialization.
   */
  static {
    // Assigned first because NativeInterfaceInitAction passes libraryName to loadLibrary at the
    // end of this block, and a static final field must be assigned exactly once here.
    libraryName = decode("");
    
    // The table has 69 entries and code elsewhere reaches them only by index, so each entry's
    // position matters: inserting or removing one shifts every later lookup.
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", ""
    };
    String[] table = new String[encoded.length];
    // Each entry is decoded on its own, and decode restarts its key cycle at position 0 for every
    // string.
    for (int i = 0; i < encoded.length; i++) {
      table[i] = decode(encoded[i]);
    }
    // Assigned before the privileged action runs, since getLibraryDir and loadLibrary index into
    // stringTable and would otherwise find it null.
    stringTable = table;
    
    // The debug instance is only tested for null further down; when it is present, the load and
    // install-path errors include the OS name, architecture or path instead of a generic message.
    debug = Debug.getInstance(decode(""));
    // Set to true before the init action runs, so only the branch in loadLibrary that clears it
    // can make loading optional; assigning it after the action would undo that.
    libraryRequired = true;
    // Reset here and filled in by NativeInterfaceInitAction; getLibraryDir and loadLibrary
    // dereference osName and osArch, so they must not run before the action.
    osName = null;
    osArch = null;
    
    // Runs inside doPrivileged so the property reads and System.load use this class's own
    // permissions under a security manager, not those of whichever caller triggered
    // initialization. A ProviderException from loadLibrary passes out of this block and makes
    // class initialization fail.
    AccessController.doPrivileged(new NativeInterfaceInitAction());
  }
  
  /**
   * Decode an obfuscated string constant.
   */
  private static String decode(String encoded) {
    // XORs each character with a key chosen by its position modulo 5, so the five keys repeat
    // every five characters. For example, position 7 gives 7 % 5 = 2 and key 16, while position 10
    // wraps back to key 46. Running decode on its own output gives back the input.
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 46;
          break;
        case 1:
          key = 79;
          break;
        case 2:
          key = 16;
          break;
        case 3:
          key = 63;
          break;
        default:
          key = 126;
          break;
      }
      // Every key is below 128, so only the low seven bits of a character can change; the cast
      // keeps the result a 16-bit char.
      chars[i] = (char) (chars[i] ^ key);
    }
    // intern returns the pooled instance, so equal decoded strings share one object.
    return new String(chars).intern();
  }
  
  /**
   * Holds the os.name value recorded during initialization unless setOsName later replaced it.
   */
  public static String getOsName() {
    return osName;
  }
  
  public static String getOsArch() {
    return osArch;
  }
  
  /**
   * Return the directory where the native library is expected.
   * @return The library directory
   */
  static String getLibraryDir(){
  
    // Starts from the system property whose key is table entry 62. If that property is unset,
    // getProperty returns null, and the concatenations below yield a string beginning with "null".
    String libDir = System.getProperty(stringTable[62]);
    
    // An exact match on one OS name selects a layout whose last component is another system
    // property (entry 60). Every other name, including names loadLibrary does not support, gets
    // the fixed subpath built from entries 64 and 61. This throws NullPointerException if osName
    // is null.
    if (osName.equals(stringTable[65])) {
      libDir += File.separator + stringTable[63] +
        File.separator + System.getProperty(stringTable[60]);
    }
    else {
      libDir += File.separator + stringTable[64] +
        File.separator + stringTable[61];
    }
    
    return libDir;
  }
  
  /**
   * Load the native library.
   */
  static void loadLibrary(String libName) {
    
    // Computed before the OS checks; getLibraryDir itself needs osName to be set.
    String libDir = getLibraryDir();
    
    File libFile = null; 
    
    // This first branch matches by prefix, so any os.name starting with entry 2 qualifies, and its
    // file name gets only a suffix. The other branches need an exact os.name match and wrap
    // libName in both a prefix and a suffix.
    if (osName.startsWith(stringTable[2])) {
      if (osArch.equals(stringTable[22])) {
        libFile = new File(libDir,  libName + stringTable[17]);
      }
      else {
        libFile = new File(libDir,  libName + stringTable[28]);
      }
    }
    else if (osName.equals(stringTable[27])) {
      // In this branch and the next two, only the listed architectures produce a file. An unlisted
      // one leaves libFile null, which leads to the required-library error below.
      if (osArch.equals(stringTable[30])) {
        libFile = new File(libDir,  stringTable[11] + libName + stringTable[3]);
      }
      else if (osArch.equals(stringTable[33]) || osArch.equals(stringTable[44])) {
        libFile = new File(libDir,  stringTable[14] + libName + stringTable[26]);
      }
      else if (osArch.equals(stringTable[43])) {
        libFile = new File(libDir,  stringTable[40] + libName + stringTable[37]);
      }
      else if (osArch.equals(stringTable[8])) {
        libFile = new File(libDir,  stringTable[0] + libName + stringTable[5]);
      }
      else if (osArch.equals(stringTable[41])) {
        libFile = new File(libDir,  stringTable[29] + libName + stringTable[18]);
      }
      else if (osArch.equals(stringTable[38])) {
        libFile = new File(libDir,  stringTable[20] + libName + stringTable[1]);
      }
      else if (osArch.equals(stringTable[47])) {
        libFile = new File(libDir,  stringTable[32] + libName + stringTable[16]);
      }
    }
    else if (osName.equals(stringTable[31]) || osName.equals(stringTable[35])) {
      if (osArch.equals(stringTable[24])) {
        libFile = new File(libDir,  stringTable[21] + libName + stringTable[9]);
      }
      else if (osArch.equals(stringTable[46])) {
        libFile = new File(libDir,  stringTable[4] + libName + stringTable[45]);
      }
    } 
    else if (osName.equals(stringTable[39])) {
      // Cleared as soon as this OS is recognized, before the architecture test. On this OS, a
      // missing mapping, a missing file or a failed load all end silently, and checkInstallPath
      // and checkVersion later return at once.
      libraryRequired = false;
      if (osArch.equals(stringTable[6])) {
        libFile = new File(libDir,  stringTable[49] + libName + stringTable[19]);
      }
    }
    else if (osName.equals(stringTable[36])) {
      // Unlike the branches above, any architecture other than entry 13 falls through to a default
      // file name, so this OS always produces a candidate.
      if (osArch.equals(stringTable[13])) {
        libFile = new File(libDir,  stringTable[10] + libName + stringTable[25]);
      }    
      else {
        libFile = new File(libDir,  stringTable[23] + libName + stringTable[7]);
      }
    }
    
    // libFile is still null when os.name matched no branch or the architecture had no mapping.
    if (libFile == null) {
      if (libraryRequired) {
        // The message places the OS name and architecture between entries 12 and 34, so the
        // unsupported pair is reported.
        throw new ProviderException(stringTable[12] + osName + 
          stringTable[34] + osArch);
      }
      else {
        return;
      }
    }
    
    // If the library is optional and the file is missing or fails to load, the method returns
    // normally with nothing loaded; any later native call then throws UnsatisfiedLinkError.
    if (!tryLoad(libFile)) {
      if (libraryRequired) {
    
        // The generic message is the default; the detailed one naming the OS and architecture is
        // used only when debug is non-null.
        String error = stringTable[15];
        
        if (debug != null) {
          error = stringTable[48] + osName + stringTable[42] + osArch;
        }
        
        throw new ProviderException(error);
      }
    }
  }
  
  /**
   * Attempt to load the native library.
   * @param libFile The library file
   */
  private static boolean tryLoad(File libFile) {
    
    // System.load requires an absolute path, so a relative libDir is resolved against the current
    // working directory.
    String libFilePath = libFile.getAbsolutePath();
    
    // Checking existence first lets a missing file return false without calling System.load.
    if (libFile.exists()) {
      try {
    
        System.load(libFilePath);
        
        return true;
      }
      catch (Throwable ex) {
    
        // Catching Throwable turns UnsatisfiedLinkError, SecurityException or any other failure of
        // System.load into false, leaving the caller to decide through libraryRequired whether
        // that is fatal.
        return false;
      }
    }
    
    return false;
  }
  
  /**
   * Check a new ICCContext against the installed library.
   *
   * @param context The ICCContext.
   */
  static void registerContext(ICCContext context)
    throws ProviderException, ICCException {
    // Checks the path first, then the version. Either check throws ProviderException, and the
    // version check is not reached if the path check fails.
    checkInstallPath(context);
    checkVersion(context);
  }
  
  /**
   * Verify the installed path is valid.
   *
   * @param context The ICCContext.
   */
  static void checkInstallPath(ICCContext context)
    throws ProviderException, ICCException {
    
    // libraryRequired is false only when loadLibrary cleared it for the optional platform; in that
    // case nothing is checked.
    if (!libraryRequired) {
      return;
    }
    
    try {
      
      // Canonical paths resolve symbolic links, "." and "..", so the comparison uses real
      // locations. For example, an install path of libDir/sub/.. becomes libDir itself and passes.
      String expectedPath = new File(getLibraryDir()).getCanonicalPath();
      String installedPath = 
        new File(context.getICCInstallPath()).getCanonicalPath();
    
      // A plain string-prefix test: the installed path passes when it equals the expected
      // directory or begins with it, for example expected /opt/x/lib and installed /opt/x/lib/icc.
      if (!installedPath.startsWith(expectedPath)) {
        
        String error = stringTable[52];
        
        if (debug != null) {
          error = stringTable[50] + installedPath;
        }
        
        throw new ProviderException(error);
      }
    }
    catch (IOException ioex) {
     
      // getCanonicalPath can throw IOException; it is wrapped with its cause kept, so callers see
      // only ProviderException.
      throw new ProviderException(stringTable[51], ioex);
    }
  }
  
  /**
   * Check the native library version.
   *
   * @param context The ICCContext.
   */
  
  static void checkVersion(ICCContext context) 
    throws ProviderException, ICCException {
      
    // Uses the same skip rule as checkInstallPath.
    if (!libraryRequired) {
      return;
    }
    
    // Read the version file.
    
    String readVersion = readVersionFromFile(context);
    // The context reports the version it expects, and the file must hold exactly this string after
    // trimming.
    String expectedVersion = context.getICCVersion();

    // null covers every failure in readVersionFromFile: no file, an unreadable file, or no line
    // starting with the prefix.
    if (readVersion == null) {
      throw new ProviderException(stringTable[68]);
    }
    
    // Exact, case-sensitive comparison. If expectedVersion is null, equals returns false and the
    // message below contains "null".
    if (!readVersion.equals(expectedVersion)) {
      throw new ProviderException(stringTable[67] + readVersion +
        stringTable[66] + expectedVersion);
    }
  }
  
  /**
   * Load the version from the file.
   */
  private static String readVersionFromFile(ICCContext context) {
    
    BufferedReader reader = null;
    String version = null;
    
    // The version file sits under the same directory getLibraryDir gives for loading, so osName
    // must already be set.
    String libDir = getLibraryDir();
    
    String absoluteLibDir = libDir + File.separator + 
      "" + File.separator;
    
    String absoluteFilename = null;
    
    // FIPS and non-FIPS contexts read different files, each reached through three path components
    // taken from the table.
    if (context.isFIPS()) {
      absoluteFilename = absoluteLibDir + stringTable[59] + 
        File.separator + stringTable[54] +
        File.separator + stringTable[53];
    }
    else {
      absoluteFilename = absoluteLibDir + stringTable[58] + 
        File.separator + stringTable[57] +
        File.separator + stringTable[55];
    }
    
    try {
      
      String prefix = stringTable[56];
      String line = null;
      
      // FileReader decodes the file with the platform default charset.
      reader = new BufferedReader(new FileReader(absoluteFilename));
      
      // Reads line by line and keeps only the first line that starts with the prefix; later
      // matching lines are ignored.
      while ((line = reader.readLine()) != null) {
        if (line.startsWith(prefix)) {
          // Example: a line made of the prefix followed by "  1.2.3 " yields "1.2.3" after
          // substring and trim. A line equal to the prefix gives an empty string, which is
          // non-null and so goes on to the comparison in checkVersion.
          version = line.substring(prefix.length());
          version = version.trim();            
          break;
        }
      }
    }
    catch (Exception ex) {
      // Any exception, including FileNotFoundException, is reported as null so checkVersion raises
      // a single error for every read failure.
      version = null;
    }
    finally {
      // reader is null if opening failed; otherwise it is closed on every path, and a close
      // failure is ignored so it cannot replace the result.
      if (reader != null) {
        try {
          reader.close();
        }
        catch (Exception ex) {
          // ignore close failures
        }
      }
    }
    
    return version;
  }

  /**
   * The JVM binds these native methods to symbols in the library loaded by loadLibrary; calling
   * one when nothing was loaded throws UnsatisfiedLinkError.
   */
  public static native String getLibraryBuildDate();
  /**
   * Its long result has the same type as the ctx argument that most of the native methods below
   * take first.
   */
  public static native long initializeICC(boolean fipsMode)
    throws ICCException;
  public static native String CTX_getValue(long ctx, int key)
    throws ICCException;
  /**
   * Returns a long, the same type as the address parameters of the FastJNI methods and of one
   * DIGEST_digest_and_reset overload, which take raw addresses instead of Java arrays.
   */
  static native long getByteBufferPointer(ByteBuffer buf);

  public static native void RAND_nextBytes(long ctx, byte[] array)
    throws ICCException;
  public static native void RAND_setSeed(long ctx, byte[] array)
    throws ICCException;
  public static native void RAND_generateSeed(long ctx, byte[] array)
    throws ICCException;
  public static native long EXTRAND_create(long ctx, String algorithm)
    throws ICCException;
  public static native void EXTRAND_nextBytes(long ctx, long extRand, byte[] array)
    throws ICCException;
  public static native void EXTRAND_setSeed(long ctx, long extRand, byte[] array)
    throws ICCException;
  public static native void EXTRAND_delete(long ctx, long extRand)
    throws ICCException;
  /**
   * Returns a long handle that the other CIPHER_ methods take as their second argument. Nothing on
   * the Java side keeps or frees that handle.
   */
  public static native long CIPHER_create(long ctx, String algorithm)
    throws ICCException;
  public static native void CIPHER_init(long ctx, long cipher,
    int cipher_mode, int padding, byte[] key, byte[] IV)
    throws ICCException;
  public static native void CIPHER_clean(long ctx, long cipher)
    throws ICCException;
  public static native void CIPHER_setPadding(long ctx, long cipher, int padding)
    throws ICCException;
  public static native int CIPHER_getBlockSize(long ctx, long cipher);
  public static native int CIPHER_getKeyLength(long ctx, long cipher);
  public static native int CIPHER_getIVLength(long ctx, long cipher);
  public static native int CIPHER_getOID(long ctx, long cipher);
  public static native int CIPHER_encryptUpdate(long ctx, long cipher,
    byte[] input, int inputOffset, int inputLen,
    byte[] output, int outputOffset, boolean useKMC)
    throws ICCException;
  public static native int CIPHER_decryptUpdate(long ctx, long cipher,
    byte[] input, int inputOffset, int inputLen,
    byte[] output, int outputOffset, boolean useKMC)
    throws ICCException;
  public static native int CIPHER_encryptFinal(long ctx, long cipher,
    byte[] input, int inputOffset, int inputLen,
    byte[] output, int outputOffset, boolean useKMC)
    throws ICCException;
  public static native int CIPHER_decryptFinal(long ctx, long cipher,
    byte[] input, int inputOffset, int inputLen,
    byte[] output, int outputOffset, boolean useKMC)
    throws ICCException;
  public static native long checkHardwareSupport(long ctx);
  public static native void CIPHER_delete(long ctx, long cipher)
    throws ICCException;
  /**
   * Takes no ctx or cipher handle, unlike the other cipher calls, and receives the block count
   * directly.
   */
  public static native int z_kmc_native(byte[] input, int inputOffset,
      byte[] output, int outputOffset, long function, int modifierBit, int Blocks);

    
  //  Poly1305/ chachapoly cipher (native) interface 
  
  public static native long POLY1305CIPHER_create(long ctx, String algorithm)
    throws ICCException;
  /**
   * This group mirrors the CIPHER_ calls, but init has no padding argument, the update calls have
   * no useKMC flag, and the final calls add a tag array.
   */
  public static native void POLY1305CIPHER_init(long ctx, long cipher,
    int cipher_mode, byte[] key, byte[] IV)
    throws ICCException;
  public static native void POLY1305CIPHER_clean(long ctx, long cipher)
    throws ICCException;
  public static native void POLY1305CIPHER_setPadding(long ctx, long cipher, int padding)
    throws ICCException;
  public static native int  POLY1305CIPHER_getBlockSize(long ctx, long cipher);
  public static native int  POLY1305CIPHER_getKeyLength(long ctx, long cipher);
  public static native int  POLY1305CIPHER_getIVLength(long ctx, long cipher);
  public static native int POLY1305CIPHER_getOID(long ctx, long cipher);
  public static native int POLY1305CIPHER_encryptUpdate(long ctx, long cipher,
    byte[] input, int inputOffset, int inputLen,
    byte[] output, int outputOffset)
    throws ICCException;
  public static native int POLY1305CIPHER_decryptUpdate(long ctx, long cipher,
    byte[] input, int inputOffset, int inputLen,
    byte[] output, int outputOffset)
    throws ICCException;
  public static native int POLY1305CIPHER_encryptFinal(long ctx, long cipher,
    byte[] input, int inputOffset, int inputLen,
    byte[] output, int outputOffset, byte[] tag)
    throws ICCException;
  public static native int POLY1305CIPHER_decryptFinal(long ctx, long cipher,
    byte[] input, int inputOffset, int inputLen,
    byte[] output, int outputOffset, byte[] tag)
    throws ICCException;
  public static native void POLY1305CIPHER_delete(long ctx, long cipher)
    throws ICCException;

  //AESGCM cipher (native) interface 
  public static native long do_GCM_checkHardwareGCMSupport(long ctx);
  /**
   * GCM calls come in three forms: hardware-assisted calls taking sizes plus aad and nonce arrays;
   * FastJNI calls taking parameterBuffer, dataIn and dataOut as long addresses; and array-based
   * calls that take a gcm handle such as the one create_GCM_context returns.
   */
  public static native int do_GCM_encryptFastJNI_WithHardwareSupport(int operation, int outTagLen,
      int ciferTextLen,int aadLen, int dataLen,int key_bits,int cipher_mode,long ctx, 
      byte[] aad,int aadOffset,byte[] nonce,int nonceOffset) throws ICCException;
  public static native int do_GCM_encryptFastJNI(long ctx,long gcm,int keyLength, int nonceLength,
      int aadLength, int inLength, int outLength, int tagLength,int cipherTextLength,
      long parameterBuffer,long dataIn,long dataOut) throws ICCException;
  public static native int do_GCM_decryptFastJNI_WithHardwareSupport(int operation, int outTagLen,
      int ciferTextLen,int aadLen, int dataLen,int key_bits,int cipher_mode,long ctx, 
      byte[] aad,int aadOffset,byte[] nonce,int nonceOffset) throws ICCException;
  public static native int do_GCM_decryptFastJNI(long ctx,long gcm,int keyLength,  int nonceLength,
      int aadLength, int inLength, int outLength,int tagLength,int cipherTextLength,
      long parameterBuffer,long dataIn,long dataOut) throws ICCException;
  public static native int do_GCM_encrypt(long ctx,long gcm,byte[] keyParam,int keyParamOffset
      ,byte[] nonce, int nonceOffset,byte[] aad,int aadOffset, int aad_len, byte[] data, int dataLen
      , byte[] output, int outputOffset, byte[] authTag , int authTagOffset) throws ICCException;
  public static native int do_GCM_decrypt(long ctx,long gcm,byte[] keyParam,int keyParamOffset
      ,byte[] nonce, int nonceOffset,byte[] aad,int aadOffset,int aad_len, byte[] data, int dataLen
      , byte[] output, int outputOffset, int tagDataLen) throws ICCException ;

  public static native int do_GCM_FinalForUpdateEncrypt(long ctx,long gcm,byte[] keyParam,int keyParamOffset
      ,byte[] nonce, int nonceOffset,byte[] aad,int aadOffset, int aad_len, byte[] data, int dataLen
      , byte[] output, int outputOffset, byte[] authTag , int authTagOffset) throws ICCException;
  public static native int do_GCM_FinalForUpdateDecrypt(long ctx,long gcm,byte[] tagData, int tagDataOffset,
      int tagDataLen,byte[] data, int offset,  int dataLen, byte[] auth, int authOffset, int auth_len)
      throws ICCException;

  public static native int do_GCM_UpdForUpdateEncrypt(long ctx,long gcm,byte[] input
      , int inputOffset, int inputLen
      ,byte[] output, int outputOffset
  )   throws ICCException;
  public static native int do_GCM_UpdForUpdateDecrypt(long ctx,long gcm,byte[] input
      , int inputOffset, int inputLen
      ,byte[] output, int outputOffset)   throws ICCException;
  /**
   * The encrypt init takes aad with a length, while the decrypt init takes aad with an offset, so
   * the two are not interchangeable by argument position.
   */
  public static native int do_GCM_InitForUpdateEncrypt(long ctx,long gcm,byte[] keyParam,int keyParamOffset
      ,byte[] nonce, int nonceOffset,  byte[] aad , int aad_len  )   throws ICCException;
  public static native int do_GCM_InitForUpdateDecrypt(long ctx,long gcm,byte[] keyParam
      , int keyParamOffset
      ,byte[] nonce, int nonceOffset,byte[] aad, int aadOffset ) throws ICCException ;
  public static native void  do_GCM_delete(long ctx) throws ICCException;
  public static native void  free_GCM_ctx(long ctx,long gcm) throws ICCException;
  public static native long create_GCM_context(long ctx) throws ICCException;

  //AESCCM cipher (native) interface 
  public static native long do_CCM_checkHardwareCCMSupport(long ctx);
  public static native int do_CCM_encryptFastJNI_WithHardwareSupport(int operation, int outTagLen,
      int ciferTextLen,int aadLen, int dataLen,int key_bits,int cipher_mode,long ctx, 
      byte[] aad,int aadOffset,byte[] nonce,int nonceOffset) throws ICCException;
  /**
   * The CCM calls take only ctx and no per-operation handle, unlike the GCM ones.
   */
  public static native int do_CCM_encryptFastJNI(long ctx,int keyLength, int nonceLength,
      int aadLength, int inLength, int outLength, int tagLength,
      long parameterBuffer,long dataIn,long dataOut) throws ICCException;
  public static native int do_CCM_decryptFastJNI_WithHardwareSupport(int operation, int outTagLen,
      int ciferTextLen,int aadLen, int dataLen,int key_bits,int cipher_mode,long ctx, 
      byte[] aad,int aadOffset,byte[] nonce,int nonceOffset) throws ICCException;
  public static native int do_CCM_decryptFastJNI(long ctx,int keyLength,  int nonceLength,
      int aadLength, int inLength, int outLength,int tagLength,
      long parameterBuffer,long dataIn,long dataOut) throws ICCException;

  public static native int do_CCM_encrypt(long ctx,byte[] keyParam,int keyParamOffset
      ,byte[] nonce, int nonceOffset,byte[] aad,int aadOffset, byte[] input, int inputLen
      , byte[] output, int outputLen, int tagLen) throws ICCException;
  public static native int do_CCM_decrypt(long ctx,byte[] keyParam,int keyParamOffset
      ,byte[] nonce, int nonceOffset,byte[] aad,int aadOffset, byte[] input, int inputLen
      , byte[] output, int outputLen, int tagLen) throws ICCException ;
  public static native void  do_CCM_delete(long ctx) throws ICCException;

  /**
   * All four RSA directions share one parameter shape: an rsaKey handle, an int padding mode, and
   * input and output arrays with offsets.
   */
  public static native int RSACIPHER_public_encrypt(long ctx, long rsaKey, int padding,
    byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ICCException;
  public static native int RSACIPHER_private_encrypt(long ctx, long rsaKey, int padding,
    byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ICCException;
  public static native int RSACIPHER_public_decrypt(long ctx, long rsaKey, int padding,
    byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ICCException;
  public static native int RSACIPHER_private_decrypt(long ctx, long rsaKey, int padding,
    byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ICCException;
  /**
   * Overloaded by key size here and by a parameter byte array below, such as one returned by
   * DHKEY_generateParameters.
   */
  public static native long DHKEY_generate(long ctx, int keySize)
    throws ICCException;
  public static native byte[] DHKEY_generateParameters(long ctx, int keySize);
  public static native long DHKEY_generate(long ctx, byte[] params)
    throws ICCException;
  public static native long DHKEY_createPrivateKey(long ctx, byte[] x)
    throws ICCException;
  public static native long DHKEY_createPublicKey(long ctx, byte[] y)
    throws ICCException;
  public static native byte[] DHKEY_getParameters(long ctx, long DH);
  public static native byte[] DHKEY_getPrivateKeyBytes(long ctx, long alg)
    throws ICCException;
  public static native byte[] DHKEY_getPublicKeyBytes(long ctx, long alg)
    throws ICCException;
  public static native long DHKEY_createPKey(long ctx, long DH)
    throws ICCException;
  public static native byte[] DHKEY_computeDHSecret(long ctx, long DH, long bnPeerKey)
    throws ICCException;
  public static native void DHKEY_delete(long ctx, long DH)
    throws ICCException;
  public static native long RSAKEY_generate(long ctx, int n, long e)
    throws ICCException;
  public static native long RSAKEY_createPrivateKey(long ctx, byte[] bytes)
    throws ICCException;
  public static native long RSAKEY_createPublicKey(long ctx, byte[] bytes)
    throws ICCException;
  public static native byte[] RSAKEY_getPrivateKeyBytes(long ctx, long RSA)
    throws ICCException;
  public static native byte[] RSAKEY_getPublicKeyBytes(long ctx, long RSA)
    throws ICCException;
  public static native long RSAKEY_createPKey(long ctx, long RSA)
    throws ICCException;
  public static native int RSAKEY_size(long ctx, long RSA);
  /**
   * RSAKEY_size and RSAKEY_delete, unlike most key calls, declare no ICCException.
   */
  public static native void RSAKEY_delete(long ctx, long RSA);
  public static native long DSAKEY_generate(long ctx, int keySize)
    throws ICCException;
  public static native byte[] DSAKEY_generateParameters(long ctx, int keySize);
  public static native long DSAKEY_generate(long ctx, byte[] params)
    throws ICCException;
  public static native long DSAKEY_createPrivateKey(long ctx, byte[] x)
    throws ICCException;
  public static native long DSAKEY_createPublicKey(long ctx, byte[] y)
    throws ICCException;
  public static native byte[] DSAKEY_getParameters(long ctx, long DSA);
  public static native byte[] DSAKEY_getPrivateKeyBytes(long ctx, long alg)
    throws ICCException;
  public static native byte[] DSAKEY_getPublicKeyBytes(long ctx, long alg)
    throws ICCException;
  public static native long DSAKEY_createPKey(long ctx, long DSA)
    throws ICCException;
  public static native void DSAKEY_delete(long ctx, long DSA)
    throws ICCException;
  public static native void PKEY_delete(long ctx, long PKEY)
    throws ICCException;
  public static native long DIGEST_create(long ctx, String algorithm)
    throws ICCException;
  public static native int DIGEST_update(long ctx, long digest, byte[] data, int offset, int len)
    throws ICCException;
  /**
   * The FastJNI update and the address overload of DIGEST_digest_and_reset work on raw addresses
   * with explicit lengths; the array overload returns an int instead.
   */
  public static native void DIGEST_updateFastJNI(long ctx, long digest, long dataAddr, int len)
    throws ICCException;
  public static native byte[] DIGEST_digest(long ctx, long digest)
    throws ICCException;
  public static native void DIGEST_digest_and_reset(long ctx, long digest, long outputAddr, int outputLen)
    throws ICCException;
  public static native int DIGEST_digest_and_reset(long ctx, long digest, byte[] output)
    throws ICCException;
  public static native int DIGEST_size(long ctx, long digest)
    throws ICCException;
  public static native void DIGEST_reset(long ctx, long digest)
    throws ICCException;
  public static native void DIGEST_delete(long ctx, long digest)
    throws ICCException;
  public static native long DIGEST_clone(long ctx, long digest)
      throws ICCException;      

  // Digital signature methods.
  public static native byte[] SIGNATURE_sign(long ctx, long signature, long pkey)
    throws ICCException;
  public static native boolean SIGNATURE_verify(long ctx, long signature, long pkey, byte[] sigbytes)
    throws ICCException;
  public static native byte[] SIGNATUREEdDSA_signOneShot(long ctx, long pkey, byte[] message)
    throws ICCException;
  public static native boolean SIGNATUREEdDSA_verifyOneShot ( long ctx, long pkey, byte[] message, byte[] sigbytes ) throws ICCException;
  
  // Digital signature methods for RSA-PSS
  public static native int RSAPSS_signInit(long ctx, long md, long pkey, int saltLen)
      throws ICCException;
  public static native int RSAPSS_verifyInit(long ctx, long md, long pkey, int saltLen)
      throws ICCException;
  public static native int RSAPSS_getSigLen(long ctx, long pkey);
  public static native void RSAPSS_signFinal(long ctx, long md, byte[] sig, int sigLen)
      throws ICCException;
  public static native boolean RSAPSS_verifyFinal(long ctx, long md, byte [] sig, int sigLen)
    throws ICCException;
  /**
   * Returns the md handle that the other RSAPSS_ methods take; signInit and verifyInit also take
   * the key handle and a salt length.
   */
  public static native long RSAPSS_createContext(long ctx, String digestAlgorithm, 
      String mgfAlgorithm) throws ICCException;
  public static native void RSAPSS_releaseContext(long ctx, long md) throws ICCException;
  public static native void RSAPSS_digestUpdate(long ctx, long md, byte[] input, 
      int offset, int len) throws ICCException;
  public static native void RSAPSS_reset(long ctx, long md) throws ICCException;
  public static native void RSAPSS_resetDigest(long ctx, long md) throws ICCException;
  
  public static native byte[] DSANONE_SIGNATURE_sign(long ctx, byte[] data, long pkey)
    throws ICCException;
  public static native boolean DSANONE_SIGNATURE_verify(long ctx, byte[] data, long pkey, byte[] sigbytes)
    throws ICCException;
  public static native byte[] RSASSL_SIGNATURE_sign(long ctx, byte[] data, long pkey)
    throws ICCException;
  public static native boolean RSASSL_SIGNATURE_verify(long ctx, byte[] data, long pkey, byte[] sigbytes)
    throws ICCException;
  
  public static native long HMAC_create(long ctx, String algorithm)
    throws ICCException;
  /**
   * Both HMAC_update and HMAC_doFinal take the key on every call, together with a reset flag.
   */
  public static native int HMAC_update(long ctx, long hmac,
    byte[] key, int keyLen, byte[] data, int offset, int len, boolean reset)
    throws ICCException;
  public static native int HMAC_doFinal(long ctx, long hmac,
    byte[] key, int keyLen, byte[] output, boolean reset)
    throws ICCException;
  public static native int HMAC_size(long ctx, long hmac)
    throws ICCException;
  public static native void HMAC_delete(long ctx, long hmac)
    throws ICCException;
  
  public static native long ECKEY_generate(long ctx, int size)
    throws ICCException;
  public static native long ECKEY_generate(long ctx, String name)
    throws ICCException;
  /**
   * XECKEY calls identify the curve with a long, jintCurveName, whereas the ECKEY overloads use a
   * size, a name string or parameter bytes.
   */
  public static native long XECKEY_generate(long ctx, int bits, long jintCurveName)
    throws ICCException;
  public static native byte[] ECKEY_generateParameters(long ctx, int size)
    throws ICCException;
  public static native byte[] ECKEY_generateParameters(long ctx, String name)
    throws ICCException;
  public static native long ECKEY_generate(long ctx, byte[] paramSpec)
    throws ICCException;
  public static native long ECKEY_createPrivateKey(long ctx, byte[] privKey)
    throws ICCException;
  public static native long XECKEY_createPrivateKey(long ctx, byte[] privKey, long jintCurveName) 
    throws ICCException;
  public static native long ECKEY_createPublicKey(long ctx, byte[] pubKey,byte[] compKey)
    throws ICCException;
  public static native long XECKEY_createPublicKey(long ctx, byte[] PublicKeyBytes) 
    throws ICCException;
  public static native byte[] ECKEY_getParameters(long ctx, long ec);
  public static native byte[] ECKEY_getPrivateKeyBytes(long ctx, long ec)
    throws ICCException;
  public static native byte[] XECKEY_getPrivateKeyBytes(long ctx, long actx) 
    throws ICCException;
  public static native byte[] ECKEY_getPublicKeyBytes(long ctx, long ec)
    throws ICCException;
  public static native byte[] XECKEY_getPublicKeyBytes(long ctx, long ec)
    throws ICCException;

  public static native long ECKEY_createPKey(long ctx, long ec)
    throws ICCException;
  public static native void ECKEY_delete(long ctx, long ec)
    throws ICCException;
  public static native void XECKEY_delete(long ctx, long actx)
    throws ICCException;
  public static native long XDHKeyAgreement_init(long ctx, long pkey);
  public static native void XDHKeyAgreement_setPeer(long ctx, long pkey, long pkeyPeer);
  public static native byte[] ECKEY_computeECDHSecret(long ctx, long ec, long bnPeerKey)
    throws ICCException;
  public static native byte[] XECKEY_computeECDHSecret(long ctx, long actx, long peerpublickey, long jintCurveName, int xpublen) throws ICCException;
  
  public static native byte[] ECKEY_signDatawithECDSA(long ctx, byte[] digest, int digestLen, long ec)
    throws ICCException;
  public static native boolean ECKEY_verifyDatawithECDSA(long ctx,
    byte[] digest, int digestLen, byte[] sig, int sigLen, long ec)
    throws ICCException;

  public static native long HKDF_create(long ctx, String algorithm)
    throws ICCException;
  /**
   * The HKDF calls pass every length as a long alongside its array.
   */
  public static native byte[] HKDF_extract(long ctx, long hkdf, byte[] salt, long len,
    byte[] data, long length) throws ICCException;
  public static native byte[] HKDF_expand(long ctx, long hkdf, byte[] data, long length,
    byte[] info, long infoLen, long len) throws ICCException;
  public static native byte[] HKDF_derive(long ctx, long hkdf, byte[] salt, long saltlen,
    byte[] data, long length, byte[] info, long infoLen, long len)
    throws ICCException;
  public static native void HKDF_delete(long ctx, long hkdf)
    throws ICCException;
  public static native int HKDF_size(long ctx, long hkdf)
    throws ICCException;

  // PBE
  public static native long PBE_create(long ctx, String algorithm)
    throws ICCException;
  public static native int PBE_init(long ctx, long pkey, boolean setEncrypt,
    byte[] password, int count) throws ICCException;
  public static native byte[] PBE_doFinal(long ctx, long pkey, int mode, byte[] data,
    byte[] saltEnc) throws ICCException;
  public static native long PBE_destroy(long ctx, long pkey)
    throws ICCException;

  // PBES2
  public static native long PBE2_create(long ctx, String cipherName, String digestName)
    throws ICCException;
  /**
   * Unlike PBE_init, this also takes the salt array at initialization.
   */
  public static native int PBE2_init(long ctx, long pkey,
    boolean setEncrypt, byte[] password, int count, byte[] saltEnc)
    throws ICCException;
  public static native byte[] PBE2_doFinal(long ctx, long pkey, int mode, byte[] data,
    byte[] saltEnc) throws ICCException;
  public static native long PBE2_destroy(long ctx, long pkey)
    throws ICCException;
  
 // PBKDF2
  public static native byte[] PBKDF2_derive_key(long ctx, String algorithm, byte[] password, 
    byte[] salt, int iterations, int keySize)
    throws ICCException;
  /**
   * PBKDF1 takes the key size before the iteration count, the reverse of PBKDF2_derive_key, so the
   * two int arguments must not be swapped.
   */
  public static native byte[] PBKDF1_derive_key(long ctx, String algorithm, byte[] password, 
    byte[] otherInfo, int key_size_bytes, int iterations) throws ICCException;
  
  /**
   * Stores the value and returns it unchanged. Later calls to getLibraryDir, checkInstallPath and
   * checkVersion use the new value, but the library already loaded is not reloaded.
   */
  static String setOsName(String osName) {
    NativeInterface.osName = osName;
    return osName;
  }

  static String setOsArch(String osArch) {
    NativeInterface.osArch = osArch;
    return osArch;
  }

  /**
   * Records the OS name and architecture, then loads the native library.
   */
  private static final class NativeInterfaceInitAction implements PrivilegedAction<Void> {
    public Void run() {
      // Both properties are stored before loadLibrary runs, because it reads them directly and
      // through getLibraryDir.
      setOsName(System.getProperty("os.name"));
      setOsArch(System.getProperty("os.arch"));
      // If this throws ProviderException, osName and osArch remain set to the values just read.
      loadLibrary(libraryName);
      return null;
    }
  }
}
