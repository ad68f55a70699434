// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.jsafe;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A message digest ("SHA1", "MD5", ...) computed by the JDK.
 */
public class JSAFE_MessageDigest {
    private final MessageDigest digest;

    private JSAFE_MessageDigest(MessageDigest digest) {
        this.digest = digest;
    }

    public static JSAFE_MessageDigest getInstance(String algorithm, String device)
            throws JSAFE_UnimplementedException {
        JSAFE_Device.check(device);
        try {
            return new JSAFE_MessageDigest(MessageDigest.getInstance(JSAFE_Device.digest(algorithm)));
        } catch (NoSuchAlgorithmException e) {
            throw new JSAFE_UnimplementedException("Unsupported digest: " + algorithm);
        }
    }

    public void digestInit() throws JSAFE_InvalidUseException {
        digest.reset();
    }

    public void digestUpdate(byte[] data, int offset, int len) throws JSAFE_InvalidUseException {
        digest.update(data, offset, len);
    }

    public byte[] digestFinal() throws JSAFE_InvalidUseException {
        return digest.digest();
    }

    public void clearSensitiveData() {
        digest.reset();
    }
}
