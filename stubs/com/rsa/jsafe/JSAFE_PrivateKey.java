// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.jsafe;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

/**
 * A private key held by the JDK; its encoding is PKCS#8 PrivateKeyInfo.
 */
public class JSAFE_PrivateKey extends JSAFE_Key {
    final PrivateKey key;

    JSAFE_PrivateKey(PrivateKey key) {
        this.key = key;
    }

    /**
     * Reads a PKCS#8 PrivateKeyInfo (DER) that starts at offset.
     */
    public static JSAFE_PrivateKey getInstance(byte[] keyBER, int offset, String device)
            throws JSAFE_UnimplementedException, JSAFE_InvalidKeyException {
        JSAFE_Device.check(device);
        try {
            byte[] der = Arrays.copyOfRange(keyBER, offset, keyBER.length);
            PrivateKeyInfo info = PrivateKeyInfo.getInstance(ASN1Primitive.fromByteArray(der));
            String alg = JSAFE_Device.keyAlgorithm(info.getPrivateKeyAlgorithm().getAlgorithm().getId());
            return new JSAFE_PrivateKey(KeyFactory.getInstance(alg).generatePrivate(new PKCS8EncodedKeySpec(info.getEncoded())));
        } catch (JSAFE_UnimplementedException e) {
            throw e;
        } catch (Exception e) {
            throw new JSAFE_InvalidKeyException("Cannot read the private key: " + e.getMessage());
        }
    }
}
