package com.ibm.crypto.plus.provider;

import java.net.URL;
import java.security.CodeSource;
import java.security.PrivilegedAction;

// Answers the location of the code that holds a class, or null where it has none.
final class CodeLocationAction implements PrivilegedAction<URL>
{
    private final Class<?> clazz;

    CodeLocationAction(Class<?> clazz)
    {
        this.clazz = clazz;
    }

    public URL run()
    {
        // When a security manager is set, getProtectionDomain needs the getProtectionDomain
        // permission, which is why this is a PrivilegedAction.
        CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();
        return (codeSource == null) ? null : codeSource.getLocation();
    }
}
