package com.ibm.crypto.plus.provider;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSigner;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

// Checks that the JAR at a location is wholly signed by a signer whose chain holds a given certificate.
final class IntegrityVerifier
{
    private final URL jarLocation;

    IntegrityVerifier(URL jarLocation)
    {
        this.jarLocation = jarLocation;
    }

    /**
     * The location must be a file URL. The JAR is opened with verification on, so a signed entry
     * whose digest does not match throws SecurityException while it is read. A JAR holding only
     * META-INF entries passes for any certificate, even null.
     */
    void verify(X509Certificate certificate) throws Exception
    {
        try (JarFile jarFile = new JarFile(new File(jarLocation.toURI()), true)) {
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // An entry's signers are known, and its signature checked, only once it is read to the end.
                try (InputStream in = jarFile.getInputStream(entry)) {
                    while (in.read(buffer) != -1) {
                    }
                }
                // META-INF holds the manifest and signature files, which are not themselves
                // signed. Directories have no contents.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                if (!isSignedBy(entry.getCodeSigners(), certificate)) {
                    throw new SecurityException("Entry not signed by the provider's certificate: " + entry.getName());
                }
            }
        }
    }

    private static boolean isSignedBy(CodeSigner[] signers, X509Certificate certificate)
    {
        // An unsigned entry has null signers and fails.
        if (signers != null) {
            for (CodeSigner signer : signers) {
                // Matches the certificate anywhere in the chain, whether the signer's own or an
                // issuer's, by equals.
                if (signer.getSignerCertPath().getCertificates().contains(certificate)) {
                    return true;
                }
            }
        }
        return false;
    }
}
