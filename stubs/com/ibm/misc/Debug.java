// Stand-in for the runtime's com.ibm.misc.Debug: answers a Debug for an option named in java.security.debug, else null.
package com.ibm.misc;

import java.util.Arrays;

public class Debug
{
    private Debug()
    {
    }

    public static Debug getInstance(String option)
    {
        String options = System.getProperty("java.security.debug");
        if (options != null && Arrays.asList(options.split(",")).contains(option)) {
            return new Debug();
        }
        return null;
    }
}
