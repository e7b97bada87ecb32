/*
 * Encodes PBES2 parameters through SunJCE from a name, a hex salt, an iteration count and a hex
 * IV. It decodes those bytes with the PBES2 AlgorithmParameters of IBMJCEPlus, then prints the
 * salt, the count, the IV and whether re-encoding gives the same bytes. Last, it reports whether
 * IBMJCEPlus serves the named algorithm itself. The provider must be registered first, because a
 * lookup that names a provider not yet registered throws NoSuchProviderException.
 */
import com.ibm.crypto.plus.provider.IBMJCEPlus;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

// Does the host's part: registers IBMJCEPlus with JCA, decodes through its "PBES2" the parameters that the
// JDK's own provider makes, then asks IBMJCEPlus for the named parameters.
// Usage: java -cp target/classes example/DecodePBES2.java NAME SALT_HEX COUNT IV_HEX
public class DecodePBES2
{
    public static void main(String[] args) throws Exception
    {
        Security.addProvider(new IBMJCEPlus());
        String name = args[0];
        byte[] salt = fromHex(args[1]);
        int count = Integer.parseInt(args[2]);
        byte[] iv = fromHex(args[3]);

        AlgorithmParameters jdk = AlgorithmParameters.getInstance(name, "SunJCE");
        jdk.init(new PBEParameterSpec(salt, count, new IvParameterSpec(iv)));
        byte[] encoded = jdk.getEncoded();

        AlgorithmParameters pbes2 = AlgorithmParameters.getInstance("PBES2", "IBMJCEPlus");
        pbes2.init(encoded);
        PBEParameterSpec spec = pbes2.getParameterSpec(PBEParameterSpec.class);
        System.out.println("salt: " + toHex(spec.getSalt()));
        System.out.println("iteration count: " + spec.getIterationCount());
        System.out.println("IV: " + toHex(((IvParameterSpec) spec.getParameterSpec()).getIV()));
        System.out.println("re-encoding matches: " + Arrays.equals(encoded, pbes2.getEncoded()));

        try {
            // Only a SecurityException is caught here; a NoSuchAlgorithmException from this lookup
            // propagates out of main.
            AlgorithmParameters.getInstance(name, "IBMJCEPlus");
            System.out.println(name + " from IBMJCEPlus: served");
        } catch (SecurityException e) {
            System.out.println(name + " from IBMJCEPlus: refused: " + e);
        }
    }

    private static byte[] fromHex(String hex)
    {
        // The leading 1 keeps leading zero bytes and stops BigInteger from adding a sign byte:
        // "00ff" becomes 0x100ff, whose bytes are 01 00 ff, and dropping the first byte leaves 00
        // ff.
        byte[] bytes = new BigInteger("1" + hex, 16).toByteArray();
        return Arrays.copyOfRange(bytes, 1, bytes.length);
    }

    private static String toHex(byte[] bytes)
    {
        // Gives two hex digits per byte, padded with zeros, so leading zero bytes survive: bytes
        // 00 0a print as 000a, because signum 1 reads the array as unsigned.
        return String.format("%0" + (2 * bytes.length) + "x", new BigInteger(1, bytes));
    }
}
