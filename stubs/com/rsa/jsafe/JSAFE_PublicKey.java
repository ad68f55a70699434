// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.jsafe;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * A public key held by the JDK; its encoding is the X.509 SubjectPublicKeyInfo.
 */
public class JSAFE_PublicKey extends JSAFE_Key {
    final PublicKey key;

    JSAFE_PublicKey(PublicKey key) {
        this.key = key;
    }

    /**
     * Reads a SubjectPublicKeyInfo (DER) that starts at offset.
     */
    public static JSAFE_PublicKey getInstance(byte[] keyBER, int offset, String device)
            throws JSAFE_UnimplementedException, JSAFE_InvalidKeyException {
        JSAFE_Device.check(device);
        try {
            byte[] der = Arrays.copyOfRange(keyBER, offset, keyBER.length);
            SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(ASN1Primitive.fromByteArray(der));
            String oid = info.getAlgorithm().getAlgorithm().getId();
            String alg = JSAFE_Device.keyAlgorithm(oid);
            return new JSAFE_PublicKey(KeyFactory.getInstance(alg).generatePublic(new X509EncodedKeySpec(info.getEncoded())));
        } catch (JSAFE_UnimplementedException e) {
            throw e;
        } catch (Exception e) {
            throw new JSAFE_InvalidKeyException("Cannot read the public key: " + e.getMessage());
        }
    }

    public String getAlgorithm() {
        return key.getAlgorithm();
    }

    /**
     * The key's numbers: RSA modulus and exponent, DSA p, q, g and y; otherwise the encoding.
     */
    public byte[][] getKeyData() {
        if (key instanceof RSAPublicKey) {
            RSAPublicKey rsa = (RSAPublicKey) key;
            return new byte[][] { unsigned(rsa.getModulus()), unsigned(rsa.getPublicExponent()) };
        }
        if (key instanceof DSAPublicKey) {
            DSAPublicKey dsa = (DSAPublicKey) key;
            return new byte[][] { unsigned(dsa.getParams().getP()), unsigned(dsa.getParams().getQ()),
                                  unsigned(dsa.getParams().getG()), unsigned(dsa.getY()) };
        }
        return new byte[][] { key.getEncoded() };
    }

    /**
     * Format "&lt;algorithm&gt;PublicKeyBER" gives the SubjectPublicKeyInfo DER as the only array.
     */
    public byte[][] getKeyData(String format) throws JSAFE_UnimplementedException {
        if (!(getAlgorithm() + "PublicKeyBER").equals(format)) {
            throw new JSAFE_UnimplementedException("Unsupported key data format: " + format);
        }
        return new byte[][] { key.getEncoded() };
    }

    public boolean equals(Object other) {
        return other instanceof JSAFE_PublicKey
            && Arrays.equals(key.getEncoded(), ((JSAFE_PublicKey) other).key.getEncoded());
    }

    public int hashCode() {
        return Arrays.hashCode(key.getEncoded());
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            return Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        return bytes;
    }
}
