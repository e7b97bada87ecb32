// Stand-in for com.ibm.security.util.DerValue: one DER value (tag, length, contents), only the members this project calls.
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;

public class DerValue
{
    static final byte tag_Integer = 0x02;
    static final byte tag_OctetString = 0x04;
    static final byte tag_Null = 0x05;
    static final byte tag_ObjectId = 0x06;
    static final byte tag_PrintableString = 0x13;

    private final byte tag;
    private final byte[] contents;
    private final DerInputStream data;

    public DerValue(byte[] encoded) throws IOException
    {
        this(new DerInputStream(encoded));
    }

    // Reads the next value from a stream.
    DerValue(DerInputStream in) throws IOException
    {
        tag = (byte) in.read();
        int length = in.read();
        if (length > 0x7f) {
            int octets = length & 0x7f;
            if (octets == 0 || octets > 4) {
                throw new IOException("Unsupported DER length");
            }
            for (length = 0; octets > 0; octets--) {
                length = (length << 8) | in.read();
            }
        }
        contents = in.read(length);
        data = new DerInputStream(contents);
    }

    public byte getTag()
    {
        return tag;
    }

    // The contents as a stream: the same stream at each call.
    public DerInputStream getData()
    {
        return data;
    }

    public byte[] getOctetString() throws IOException
    {
        return getContents(tag_OctetString).clone();
    }

    public BigInteger getInteger() throws IOException
    {
        byte[] integer = getContents(tag_Integer);
        if (integer.length == 0) {
            throw new IOException("DER INTEGER is empty");
        }
        return new BigInteger(integer);
    }

    byte[] getContents(byte expectedTag) throws IOException
    {
        if (tag != expectedTag) {
            throw new IOException("DER tag " + expectedTag + " expected, found " + tag);
        }
        return contents;
    }
}
