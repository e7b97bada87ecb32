// Stand-in for com.ibm.security.util.ObjectIdentifier: a DER OBJECT IDENTIFIER, only the members this project calls.
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class ObjectIdentifier
{
    private final int[] components;

    public ObjectIdentifier(int[] components) throws IOException
    {
        if (components.length < 2 || components[0] > 2 || (components[0] < 2 && components[1] > 39)) {
            throw new IOException("Invalid object identifier: " + Arrays.toString(components));
        }
        for (int component : components) {
            if (component < 0) {
                throw new IOException("Invalid object identifier: " + Arrays.toString(components));
            }
        }
        this.components = components.clone();
    }

    // From the contents octets of a DER OBJECT IDENTIFIER.
    ObjectIdentifier(byte[] contents) throws IOException
    {
        this(componentsOf(contents));
    }

    private static int[] componentsOf(byte[] contents) throws IOException
    {
        int[] found = new int[contents.length + 1];
        int count = 0;
        long value = 0;
        for (int i = 0; i < contents.length; i++) {
            value = (value << 7) | (contents[i] & 0x7f);
            if (value > Integer.MAX_VALUE) {
                throw new IOException("Object identifier component too large");
            }
            if ((contents[i] & 0x80) != 0) {
                if (i == contents.length - 1) {
                    throw new IOException("Object identifier truncated");
                }
                continue;
            }
            if (count == 0) {
                int first = (value < 80) ? (int) value / 40 : 2;
                found[count++] = first;
                found[count++] = (int) value - first * 40;
            } else {
                found[count++] = (int) value;
            }
            value = 0;
        }
        return Arrays.copyOf(found, count);
    }

    // The contents octets of this identifier's DER encoding.
    byte[] getContents()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 1; i < components.length; i++) {
            // the first two components share one subidentifier
            long value = (i == 1) ? components[0] * 40L + components[1] : components[i];
            int shift = 0;
            while ((value >>> (shift + 7)) != 0) {
                shift += 7;
            }
            for (; shift > 0; shift -= 7) {
                out.write((int) ((value >>> shift) & 0x7f) | 0x80);
            }
            out.write((int) (value & 0x7f));
        }
        return out.toByteArray();
    }

    @Override
    public boolean equals(Object other)
    {
        return (other instanceof ObjectIdentifier) && Arrays.equals(components, ((ObjectIdentifier) other).components);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(components);
    }

    @Override
    public String toString()
    {
        StringBuilder text = new StringBuilder();
        for (int component : components) {
            text.append(text.length() == 0 ? "" : ".").append(component);
        }
        return text.toString();
    }
}
