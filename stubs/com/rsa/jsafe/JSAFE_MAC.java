// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.jsafe;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * MACs computed by the JDK: "HMAC/SHA1" is HmacSHA1.
 */
public class JSAFE_MAC {
    private final Mac mac;

    private JSAFE_MAC(Mac mac) {
        this.mac = mac;
    }

    public static JSAFE_MAC getInstance(String algorithm, String device)
            throws JSAFE_UnimplementedException {
        JSAFE_Device.check(device);
        String[] parts = algorithm.split("/");
        try {
            if (parts.length != 2 || !"HMAC".equals(parts[0])) {
                throw new GeneralSecurityException(algorithm);
            }
            return new JSAFE_MAC(Mac.getInstance("Hmac" + JSAFE_Device.digest(parts[1]).replace("-", "")));
        } catch (GeneralSecurityException e) {
            throw new JSAFE_UnimplementedException("Unsupported MAC algorithm: " + algorithm);
        }
    }

    public void macInit(JSAFE_SecretKey key, JSAFE_SecureRandom random) throws JSAFE_InvalidKeyException {
        if (key == null || key.keyData == null || key.keyData.length == 0) {
            throw new JSAFE_InvalidKeyException("No MAC key");
        }
        try {
            mac.init(new SecretKeySpec(key.keyData, mac.getAlgorithm()));
        } catch (GeneralSecurityException e) {
            throw new JSAFE_InvalidKeyException(e.getMessage());
        }
    }

    public void macUpdate(byte[] data, int offset, int len) throws JSAFE_InvalidUseException {
        try {
            mac.update(data, offset, len);
        } catch (IllegalStateException e) {
            throw new JSAFE_InvalidUseException(e.getMessage());
        }
    }

    public int getMACSize() {
        return mac.getMacLength();
    }

    public int macFinal(byte[] output, int offset) throws JSAFE_InvalidUseException {
        try {
            mac.doFinal(output, offset);
            return mac.getMacLength();
        } catch (GeneralSecurityException | IllegalStateException e) {
            throw new JSAFE_InvalidUseException(e.getMessage());
        }
    }

    public void verifyInit(JSAFE_SecretKey key, JSAFE_SecureRandom random) throws JSAFE_InvalidKeyException {
        macInit(key, random);
    }

    public void verifyUpdate(byte[] data, int offset, int len) throws JSAFE_InvalidUseException {
        macUpdate(data, offset, len);
    }

    /** True when the given bytes are the whole MAC of the data. */
    public boolean verifyFinal(byte[] expected, int offset, int len) throws JSAFE_InvalidUseException {
        byte[] computed = new byte[getMACSize()];
        macFinal(computed, 0);
        byte[] given = new byte[len];
        System.arraycopy(expected, offset, given, 0, len);
        return MessageDigest.isEqual(computed, given);
    }

    public void clearSensitiveData() {
        mac.reset();
    }
}
