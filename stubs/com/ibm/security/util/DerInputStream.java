// Stand-in for com.ibm.security.util.DerInputStream: reads DER values one after another, only the members this project calls.
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

public class DerInputStream
{
    private final byte[] buffer;
    private int position;

    DerInputStream(byte[] buffer)
    {
        this.buffer = buffer;
    }

    public DerValue getDerValue() throws IOException
    {
        return new DerValue(this);
    }

    public ObjectIdentifier getOID() throws IOException
    {
        return new ObjectIdentifier(getDerValue().getContents(DerValue.tag_ObjectId));
    }

    public BigInteger getInteger() throws IOException
    {
        return getDerValue().getInteger();
    }

    public byte[] getOctetString() throws IOException
    {
        return getDerValue().getOctetString();
    }

    public int available()
    {
        return buffer.length - position;
    }

    int read() throws IOException
    {
        return read(1)[0] & 0xff;
    }

    byte[] read(int length) throws IOException
    {
        if (length < 0 || length > available()) {
            throw new IOException("DER data truncated");
        }
        position += length;
        return Arrays.copyOfRange(buffer, position - length, position);
    }
}
