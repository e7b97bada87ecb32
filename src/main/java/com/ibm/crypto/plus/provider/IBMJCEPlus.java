package com.ibm.crypto.plus.provider;

import com.ibm.crypto.plus.provider.icc.ICCContext;
import com.ibm.crypto.plus.provider.icc.ICCException;

import java.security.ProviderException;
import java.security.SecureRandom;

public final class IBMJCEPlus extends IBMJCEPlusProvider
{
    private static final long serialVersionUID = 1L;

    private static IBMJCEPlus instance;

    private transient ICCContext iccContext;

    public IBMJCEPlus()
    {
        super("IBMJCEPlus", 1.0, "IBMJCEPlus Provider");
    }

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
}
