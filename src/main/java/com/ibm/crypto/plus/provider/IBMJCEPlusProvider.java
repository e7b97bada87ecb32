/*
 * Base for a security provider that checks, at most once successfully per class loader, that its
 * own code location verifies against an embedded certificate, and declares the hooks subclasses
 * must supply. A static initializer fills four string slots by XOR decoding, and verifyIntegrity
 * uses them as a charset, a certificate factory type and certificate data. It finds where a given
 * class was loaded from and hands that location to IntegrityVerifier. Success sets a shared static
 * flag, so later checkIntegrity calls return at once.
 */
package com.ibm.crypto.plus.provider;

import com.ibm.crypto.plus.provider.icc.ICCContext;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

abstract class IBMJCEPlusProvider extends Provider
{
    static final boolean debug2 = false;
    /**
     * Becomes true only after a verification passes; checkIntegrity reads it without locking as a
     * fast path.
     */
    private static boolean verifiedSelfIntegrity = false;

    /**
     * Filled in order by the static initializer: slot 0 first, then 1, 2 and 3.
     */
    private static final String[] encodedStrings = new String[4];

    // Decodes the string constants used by the integrity check.
    static {
        String encoded = "";
        int encodedStringsIndex = -1;
        decoding:
        for(int i = -1;;) {
            char[] value = encoded.toCharArray();
            for(int keyPosition = 0, j = value.length; j > keyPosition; keyPosition++) {
                int key;
                // The key repeats every five characters; for example, position 7 gives 7 % 5 = 2,
                // so key 41.
                switch(keyPosition % 5) {
                    case 0:
                        key = 8;
                        break;
                    case 1:
                        key = 34;
                        break;
                    case 2:
                        key = 41;
                        break;
                    case 3:
                        key = 31;
                        break;
                    default:
                        key = 84;
                }
                value[keyPosition] = (char)(value[keyPosition] ^ key);
            }
            String decodedString = (new String(value)).intern();

            // i starts at -1, so the default branch stores slot 0 and sets i to 0. Cases 0 and 1
            // then store slots 1 and 2, and case 2 stores slot 3 and leaves the loop.
            switch(i) {
                case 0:
                    encodedStrings[++encodedStringsIndex] = decodedString;
                    encoded = "";
                    i = 1;
                    break;
                case 1:
                    encodedStrings[++encodedStringsIndex] = decodedString;
                    encoded = "";
                    i = 2;
                    break;
                case 2:
                    encodedStrings[++encodedStringsIndex] = decodedString;
                    break decoding;
                default:
                    encodedStrings[++encodedStringsIndex] = decodedString;
                    encoded = "";
                    i = 0;
            }
        }
    }
    


    IBMJCEPlusProvider(String name, double version, String info) 
    {
        super(name, version, info);
        
    }

    /**
     * Skips the synchronized method once the flag is set.
     */
    static final boolean checkIntegrity(Class clazz) 
    {
        return verifiedSelfIntegrity || verifyIntegrity(clazz);
    }
    private static final synchronized boolean verifyIntegrity(Class clazz) {
        try {
            // Checked again under the lock, since another thread may have finished verifying after
            // the unlocked read.
            if (verifiedSelfIntegrity) {
                return true;
            }
            String unusedString = encodedStrings[2];

            X509Certificate certificate;
            CertificateFactory certificateFactory;

            // Any failure while building the certificate yields false instead of an exception.
            try {
                certificateFactory = CertificateFactory.getInstance(encodedStrings[1]);
                byte[] encodedCertificate = encodedStrings[3].getBytes(encodedStrings[0]);
                certificate = (X509Certificate)certificateFactory.generateCertificate(new ByteArrayInputStream(encodedCertificate));

            } catch (Exception e) {
                return false;
            }
            // Looked up in a privileged block; a null location cannot be verified, so the result
            // is false.
            URL codeLocation = (URL)AccessController.doPrivileged(new CodeLocationAction(clazz));
               
            if (codeLocation == null) {
                return false;
            }
           
            IntegrityVerifier verifier = new IntegrityVerifier(codeLocation);
            
            try {
                 verifier.verify(certificate);
            } catch (Exception e) {
                 return false;
            }
            // Set only after verify returns without throwing.
            verifiedSelfIntegrity = true;
            return true;
        }catch (Exception e) {
            throw e;
        }
    }

  
    /**
     * FIPS mode is whatever the subclass's ICC context reports.
     */
    boolean isFIPS2() {
        return getIccContext().isFIPS();
    }

    abstract ICCContext getIccContext();

    abstract ProviderContext getProviderContext();

    abstract SecureRandom wrapRandom(SecureRandom random);
 
    abstract void handleFailure(Exception exception, Throwable cause);
    
    abstract ProviderException newProviderException(String message, Throwable cause);

}
