// Stand-in for com.ibm.security.util.DerOutputStream: writes DER values, only the members this project calls.
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class DerOutputStream extends ByteArrayOutputStream
{
    public void putOID(ObjectIdentifier oid) throws IOException
    {
        putValue(DerValue.tag_ObjectId, oid.getContents());
    }

    public void putOctetString(byte[] octets) throws IOException
    {
        putValue(DerValue.tag_OctetString, octets);
    }

    public void putInteger(int i) throws IOException
    {
        putInteger(BigInteger.valueOf(i));
    }

    public void putInteger(BigInteger i) throws IOException
    {
        putValue(DerValue.tag_Integer, i.toByteArray());
    }

    public void putNull() throws IOException
    {
        putValue(DerValue.tag_Null, new byte[0]);
    }

    public void putPrintableString(String s) throws IOException
    {
        putValue(DerValue.tag_PrintableString, s.getBytes(StandardCharsets.US_ASCII));
    }

    // Writes the bytes of another stream as the contents of a value with the given tag.
    public void write(byte tag, DerOutputStream out) throws IOException
    {
        putValue(tag, out.toByteArray());
    }

    private void putValue(byte tag, byte[] contents) throws IOException
    {
        write(tag);
        int length = contents.length;
        if (length < 0x80) {
            write(length);
        } else {
            int octets = 0;
            for (int rest = length; rest != 0; rest >>>= 8) {
                octets++;
            }
            write(0x80 | octets);
            for (int shift = (octets - 1) * 8; shift >= 0; shift -= 8) {
                write(length >>> shift);
            }
        }
        write(contents);
    }
}
