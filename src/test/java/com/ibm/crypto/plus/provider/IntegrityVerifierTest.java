/*
 * Builds unsigned JARs in a JUnit temporary folder and checks that IntegrityVerifier accepts a JAR
 * holding only its manifest but refuses one with a class entry. Both checks pass a null
 * certificate: the first JAR has no entries to check, and in the second the unsigned entry has no
 * signers, so the certificate is never consulted.
 */
package com.ibm.crypto.plus.provider;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IntegrityVerifierTest
{
    @TempDir
    File folder;

    private File jarWith(String name, String... entries) throws Exception
    {
        File jar = new File(folder, name);
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        // JarOutputStream writes the manifest as META-INF/MANIFEST.MF, which verify skips, so a
        // JAR with no other entries has nothing to refuse.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            for (String entry : entries) {
                out.putNextEntry(new JarEntry(entry));
                out.write(entry.getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return jar;
    }

    @Test
    void unsignedEntriesOutsideMetaInfAreRefused() throws Exception
    {
        File manifestOnly = jarWith("manifest-only.jar");
        assertDoesNotThrow(() -> new IntegrityVerifier(manifestOnly.toURI().toURL()).verify(null));

        File unsigned = jarWith("unsigned.jar", "com/example/A.class");
        assertThrows(SecurityException.class, () -> new IntegrityVerifier(unsigned.toURI().toURL()).verify(null));
    }
}
