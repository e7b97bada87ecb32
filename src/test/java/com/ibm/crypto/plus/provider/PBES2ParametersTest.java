/*
 * Tests the PBES2 AlgorithmParameters of IBMJCEPlus against a fixed salt, count and IV. It checks
 * that the SunJCE encoding decodes and re-encodes byte for byte. It also checks that the
 * AlgorithmIdentifier-shaped form and PBKDF2 parameters without key length or PRF are accepted,
 * and that malformed DER and other spec classes are refused. Encodings are built by hand with
 * bytes and tlv.
 */
package com.ibm.crypto.plus.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.Security;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PBES2ParametersTest
{
    private static final byte[] SALT = {0, 1, 2, 3, 4, 5, 6, 7};
    private static final int COUNT = 2048;
    private static final byte[] IV = {15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0};

    // DER of the OIDs (tag, length, contents) and of the PBKDF2-params parts
    private static final byte[] PBKDF2_OID = bytes(0x06, 9, 0x2a, 0x86, 0x48, 0x86, 0xf7, 0x0d, 0x01, 0x05, 0x0c);
    private static final byte[] PBES2_OID = bytes(0x06, 9, 0x2a, 0x86, 0x48, 0x86, 0xf7, 0x0d, 0x01, 0x05, 0x0d);
    private static final byte[] HMAC_SHA256_OID = bytes(0x06, 8, 0x2a, 0x86, 0x48, 0x86, 0xf7, 0x0d, 0x02, 0x09);
    private static final byte[] AES128_OID = bytes(0x06, 9, 0x60, 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x01, 0x02);
    private static final byte[] AES192_OID = bytes(0x06, 9, 0x60, 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x01, 0x16);
    private static final byte[] SALT_DER = tlv(0x04, SALT);
    /**
     * An INTEGER of 2048 in two content bytes: 0x08 * 256 + 0x00 = 2048. The top bit of 0x08 is
     * clear, so no leading zero byte is needed and the value stays positive.
     */
    private static final byte[] COUNT_DER = bytes(0x02, 2, 0x08, 0x00);

    @BeforeAll
    static void registerProvider()
    {
        Security.addProvider(new IBMJCEPlus());
    }

    private static byte[] bytes(int... values)
    {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private static byte[] tlv(int tag, byte[]... parts)
    {
        ByteArrayOutputStream contents = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            contents.write(part, 0, part.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        // The length is written as a single byte, so the output is correct DER only while the
        // contents are under 128 bytes.
        out.write(contents.size());
        out.write(contents.toByteArray(), 0, contents.size());
        return out.toByteArray();
    }

    // PBES2-params with the given key-derivation OID, cipher OID and PBKDF2-params parts; the IV is IV.
    private static byte[] pbes2(byte[] kdfOid, byte[] cipherOid, byte[]... pbkdf2Params)
    {
        // Produces SEQUENCE { SEQUENCE { kdfOid, SEQUENCE { pbkdf2Params } }, SEQUENCE {
        // cipherOid, OCTET STRING IV } }. Each malformed case changes one piece of this shape.
        return tlv(0x30, tlv(0x30, kdfOid, tlv(0x30, pbkdf2Params)), tlv(0x30, cipherOid, tlv(0x04, IV)));
    }

    private static byte[] jdkEncoding() throws Exception
    {
        AlgorithmParameters jdk = AlgorithmParameters.getInstance("PBEWithHmacSHA256AndAES_128", "SunJCE");
        jdk.init(new PBEParameterSpec(SALT, COUNT, new IvParameterSpec(IV)));
        return jdk.getEncoded();
    }

    private static AlgorithmParameters decode(byte[] encoding) throws Exception
    {
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("PBES2", "IBMJCEPlus");
        parameters.init(encoding);
        return parameters;
    }

    private static void assertDecodesToTheValues(byte[] encoding) throws Exception
    {
        PBEParameterSpec spec = decode(encoding).getParameterSpec(PBEParameterSpec.class);
        assertArrayEquals(SALT, spec.getSalt());
        assertEquals(COUNT, spec.getIterationCount());
        assertArrayEquals(IV, ((IvParameterSpec) spec.getParameterSpec()).getIV());
    }

    @Test
    void decodesTheJdkEncodingAndEncodesItAgain() throws Exception
    {
        byte[] encoding = jdkEncoding();
        assertDecodesToTheValues(encoding);
        // Decoding again gives a fresh object, so its re-encoding is compared directly against the
        // exact SunJCE bytes.
        assertArrayEquals(encoding, decode(encoding).getEncoded());
    }

    @Test
    void decodesTheOlderFormWithThePbes2OidFirst() throws Exception
    {
        // Puts the PBES2 OID ahead of the SunJCE bytes in an outer SEQUENCE, which is the shape of
        // an AlgorithmIdentifier.
        assertDecodesToTheValues(tlv(0x30, PBES2_OID, jdkEncoding()));
    }

    @Test
    void decodesPbkdf2ParamsWithoutKeyLengthOrPrf() throws Exception
    {
        // Holds only the salt and the count, with no key-length INTEGER and no PRF SEQUENCE, yet
        // decoding must still yield the same salt, count and IV.
        assertDecodesToTheValues(pbes2(PBKDF2_OID, AES128_OID, SALT_DER, COUNT_DER));
    }

    @Test
    void refusesMalformedEncodings()
    {
        // In order, the cases are: the whole value inside an OCTET STRING instead of a SEQUENCE;
        // the PBES2 OID where the PBKDF2 OID belongs; a PRF naming the AES-128 OID; a PRF whose
        // parameters are an empty OCTET STRING (04 00) instead of NULL; the salt tagged as an
        // INTEGER; and the AES-192 cipher OID.
        byte[][] malformed = {
            tlv(0x04, pbes2(PBKDF2_OID, AES128_OID, SALT_DER, COUNT_DER)),
            pbes2(PBES2_OID, AES128_OID, SALT_DER, COUNT_DER),
            pbes2(PBKDF2_OID, AES128_OID, SALT_DER, COUNT_DER, tlv(0x30, AES128_OID, bytes(0x05, 0))),
            pbes2(PBKDF2_OID, AES128_OID, SALT_DER, COUNT_DER, tlv(0x30, HMAC_SHA256_OID, tlv(0x04))),
            pbes2(PBKDF2_OID, AES128_OID, tlv(0x02, SALT), COUNT_DER),
            pbes2(PBKDF2_OID, AES192_OID, SALT_DER, COUNT_DER)
        };
        for (byte[] encoding : malformed) {
            // Each case must fail already in init with an IOException.
            assertThrows(IOException.class, () -> decode(encoding));
        }
    }

    @Test
    void refusesOtherParameterSpecs() throws Exception
    {
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("PBES2", "IBMJCEPlus");
        // An IvParameterSpec carries no salt or count, and init with it must throw
        // InvalidParameterSpecException.
        assertThrows(InvalidParameterSpecException.class, () -> parameters.init(new IvParameterSpec(IV)));

        AlgorithmParameters decoded = decode(jdkEncoding());
        assertThrows(InvalidParameterSpecException.class, () -> decoded.getParameterSpec(IvParameterSpec.class));
    }

    @Test
    void integrityCheckStaysInForce()
    {
        // checkIntegrity must report false for IBMJCEPlus.class when this test runs, and the named
        // lookup must then end in a SecurityException rather than a NoSuchAlgorithmException.
        assertFalse(IBMJCEPlusProvider.checkIntegrity(IBMJCEPlus.class));
        assertThrows(SecurityException.class,
                () -> AlgorithmParameters.getInstance("PBEWithHmacSHA256AndAES_128", "IBMJCEPlus"));
    }
}
