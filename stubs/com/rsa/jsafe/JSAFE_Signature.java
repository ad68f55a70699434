// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.jsafe;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.interfaces.DSAKey;
import java.security.interfaces.RSAKey;

/**
 * Signatures computed by the JDK: "SHA1/RSA/PKCS1Block01Pad" is SHA1withRSA, "SHA1/DSA" is
 * SHA1withDSA. A DSA signature is a DER SEQUENCE of r and s, each written in at least as many
 * bytes as the subgroup order q has; verifying accepts that form and plain DER.
 */
public class JSAFE_Signature {
    private final Signature signature;
    private final boolean dsa;
    private int size;
    private int dsaValueLen;

    private JSAFE_Signature(Signature signature, boolean dsa) {
        this.signature = signature;
        this.dsa = dsa;
    }

    public static JSAFE_Signature getInstance(String algorithm, String device)
            throws JSAFE_UnimplementedException {
        JSAFE_Device.check(device);
        String[] parts = algorithm.split("/");
        try {
            if (parts.length < 2 || !("RSA".equals(parts[1]) || "DSA".equals(parts[1]))) {
                throw new GeneralSecurityException(algorithm);
            }
            String jdkName = JSAFE_Device.digest(parts[0]).replace("-", "") + "with" + parts[1];
            return new JSAFE_Signature(Signature.getInstance(jdkName), "DSA".equals(parts[1]));
        } catch (GeneralSecurityException e) {
            throw new JSAFE_UnimplementedException("Unsupported signature algorithm: " + algorithm);
        }
    }

    public void signInit(JSAFE_PrivateKey key, JSAFE_SecureRandom random)
            throws JSAFE_InvalidKeyException {
        try {
            if (random != null) {
                signature.initSign(key.key, random.random);
            } else {
                signature.initSign(key.key);
            }
        } catch (GeneralSecurityException e) {
            throw new JSAFE_InvalidKeyException(e.getMessage());
        }
        if (key.key instanceof RSAKey) {
            size = (((RSAKey) key.key).getModulus().bitLength() + 7) / 8;
        } else if (key.key instanceof DSAKey) {
            dsaValueLen = (((DSAKey) key.key).getParams().getQ().bitLength() + 7) / 8;
            size = 2 * (dsaValueLen + 3) + 3;
        }
    }

    /** PKCS#11 sessions are a device this stand-in does not have: acts as signInit(key, random). */
    public void signInit(JSAFE_PrivateKey key, Object params, JSAFE_SecureRandom random, Object[] sessions)
            throws JSAFE_InvalidKeyException {
        signInit(key, random);
    }

    public int getSignatureSize() {
        return size;
    }

    public void signUpdate(byte[] data, int offset, int len) throws JSAFE_InvalidUseException {
        try {
            signature.update(data, offset, len);
        } catch (GeneralSecurityException e) {
            throw new JSAFE_InvalidUseException(e.getMessage());
        }
    }

    public byte[] signFinal() throws JSAFE_InvalidUseException {
        try {
            byte[] result = signature.sign();
            return dsa ? encodeDSA(decodeDSA(result), dsaValueLen) : result;
        } catch (GeneralSecurityException e) {
            throw new JSAFE_InvalidUseException(e.getMessage());
        }
    }

    public int signFinal(byte[] output, int offset) throws JSAFE_InvalidUseException {
        byte[] result = signFinal();
        System.arraycopy(result, 0, output, offset, result.length);
        return result.length;
    }

    public void verifyInit(JSAFE_PublicKey key, JSAFE_SecureRandom random)
            throws JSAFE_InvalidKeyException {
        try {
            signature.initVerify(key.key);
        } catch (GeneralSecurityException e) {
            throw new JSAFE_InvalidKeyException(e.getMessage());
        }
    }

    /** PKCS#11 sessions are a device this stand-in does not have: acts as verifyInit(key, random). */
    public void verifyInit(JSAFE_PublicKey key, Object params, JSAFE_SecureRandom random, Object[] sessions)
            throws JSAFE_InvalidKeyException {
        verifyInit(key, random);
    }

    public void verifyUpdate(byte[] data, int offset, int len) throws JSAFE_InvalidUseException {
        signUpdate(data, offset, len);
    }

    /** False for a signature that does not match or cannot be read. */
    public boolean verifyFinal(byte[] sig, int offset, int len) throws JSAFE_InvalidUseException {
        try {
            if (dsa) {
                byte[] der = new byte[len];
                System.arraycopy(sig, offset, der, 0, len);
                return signature.verify(encodeDSA(decodeDSA(der), 0));
            }
            return signature.verify(sig, offset, len);
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    public void clearSensitiveData() {
        size = 0;
    }

    /** Reads SEQUENCE { INTEGER r, INTEGER s } with short-form lengths. */
    private static BigInteger[] decodeDSA(byte[] der) throws GeneralSecurityException {
        if (der.length < 2 || der[0] != 0x30 || (der[1] & 0xff) != der.length - 2) {
            throw new GeneralSecurityException("Bad DSA signature encoding");
        }
        BigInteger[] rs = new BigInteger[2];
        int pos = 2;
        for (int i = 0; i < 2; i++) {
            if (pos + 2 > der.length || der[pos] != 0x02) {
                throw new GeneralSecurityException("Bad DSA signature encoding");
            }
            int len = der[pos + 1] & 0xff;
            byte[] value = new byte[len];
            System.arraycopy(der, pos + 2, value, 0, len);
            rs[i] = new BigInteger(1, value);
            pos += 2 + len;
        }
        if (pos != der.length) {
            throw new GeneralSecurityException("Bad DSA signature encoding");
        }
        return rs;
    }

    /** Writes r and s each in at least minLen bytes (0: the shortest DER form). */
    private static byte[] encodeDSA(BigInteger[] rs, int minLen) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (BigInteger value : rs) {
            byte[] bytes = value.toByteArray();
            int pad = Math.max(0, minLen - bytes.length);
            body.write(0x02);
            body.write(bytes.length + pad);
            body.write(new byte[pad], 0, pad);
            body.write(bytes, 0, bytes.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x30);
        out.write(body.size());
        out.write(body.toByteArray(), 0, body.size());
        return out.toByteArray();
    }
}
