/*
 * Builds a JCA provider that adds one AlgorithmParameters service for each name in
 * PBES2_ALGORITHMS. ProviderService creates each implementation reflectively and passes the
 * provider to its constructor. The provider lazily creates a non-FIPS ICC context per instance,
 * and getInstance keeps one shared instance for the process. Both pieces of state are created
 * under synchronized, and the remaining package-level methods return plain defaults.
 */
package com.ibm.crypto.plus.provider;

import com.ibm.crypto.plus.provider.icc.ICCContext;
import com.ibm.crypto.plus.provider.icc.ICCException;

import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;

public final class IBMJCEPlus extends IBMJCEPlusProvider
{
    private static final long serialVersionUID = 1L;

    // The AlgorithmParameters served, each by the class of the same name nested in PBES2Parameters.
    private static final String[] PBES2_ALGORITHMS = {
        "PBES2",
        "PBEWithHmacSHA1AndAES_128", "PBEWithHmacSHA1AndAES_256",
        "PBEWithHmacSHA224AndAES_128", "PBEWithHmacSHA224AndAES_256",
        "PBEWithHmacSHA256AndAES_128", "PBEWithHmacSHA256AndAES_256",
        "PBEWithHmacSHA384AndAES_128", "PBEWithHmacSHA384AndAES_256",
        "PBEWithHmacSHA512AndAES_128", "PBEWithHmacSHA512AndAES_256"
    };

    private static IBMJCEPlus instance;

    private transient ICCContext iccContext;

    public IBMJCEPlus()
    {
        super("IBMJCEPlus", 1.0, "IBMJCEPlus Provider");
        // Each name maps to the class PBES2Parameters$<name>. A name added here without a matching
        // nested class makes its lookup fail with NoSuchAlgorithmException when the service is
        // instantiated.
        for (String algorithm : PBES2_ALGORITHMS) {
            putService(new ProviderService(this, "AlgorithmParameters", algorithm,
                    PBES2Parameters.class.getName() + "$" + algorithm));
        }
    }

    /**
     * Creates one shared instance on first call, locked on the class so that concurrent first
     * calls cannot build two. This instance is separate from any made with new, such as the one
     * passed to Security.addProvider.
     */
    public static synchronized IBMJCEPlus getInstance()
    {
        if (instance == null) {
            instance = new IBMJCEPlus();
        }
        return instance;
    }

    // The non-FIPS ICC context, made on first use.
    synchronized ICCContext getIccContext()
    {
        // Runs under this provider's lock, so the context is created at most once per instance. A
        // failed creation leaves the field null, so the next call tries again.
        if (iccContext == null) {
            try {
                iccContext = ICCContext.createContext(false);
            } catch (ICCException e) {
                throw newProviderException("Could not create the ICC context", e);
            }
        }
        return iccContext;
    }

    ProviderContext getProviderContext()
    {
        return new ProviderContext();
    }

    /**
     * Returns the argument unchanged, null included.
     */
    SecureRandom wrapRandom(SecureRandom random)
    {
        return random;
    }

    void handleFailure(Exception exception, Throwable cause)
    {
    }

    ProviderException newProviderException(String message, Throwable cause)
    {
        return new ProviderException(message, cause);
    }

    // A service whose implementation is constructed with the provider handed in.
    private static final class ProviderService extends Provider.Service
    {
        ProviderService(Provider provider, String type, String algorithm, String className)
        {
            // The service is registered with no aliases and no attributes.
            super(provider, type, algorithm, className, null, null);
        }

        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException
        {
            try {
                // Ignores constructorParameter and needs a constructor that takes exactly
                // IBMJCEPlusProvider. A class without one throws NoSuchMethodException, which the
                // last catch reports as NoSuchAlgorithmException.
                return Class.forName(getClassName()).getDeclaredConstructor(IBMJCEPlusProvider.class)
                        .newInstance(getProvider());
            } catch (InvocationTargetException e) {
                // Unchecked exceptions from the constructor reach the caller of getInstance as
                // themselves, a SecurityException included. Checked exceptions and Errors are
                // wrapped in NoSuchAlgorithmException instead.
                if (e.getCause() instanceof RuntimeException) {
                    throw (RuntimeException) e.getCause();  // such as the integrity check's refusal
                }
                throw new NoSuchAlgorithmException("Cannot construct " + getAlgorithm(), e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new NoSuchAlgorithmException("Cannot construct " + getAlgorithm(), e);
            }
        }
    }
}
