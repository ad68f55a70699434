// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.jsafe;

import java.util.Arrays;

/**
 * Secret key bytes (for MACs) or a password (for password-based encryption).
 */
public class JSAFE_SecretKey extends JSAFE_Key {
    byte[] keyData;
    char[] password;

    JSAFE_SecretKey() {
    }

    /**
     * Takes the key bytes from offset to the end of the array.
     */
    public static JSAFE_SecretKey getInstance(byte[] keyData, int offset, String device)
            throws JSAFE_UnimplementedException {
        JSAFE_Device.check(device);
        JSAFE_SecretKey key = new JSAFE_SecretKey();
        key.keyData = Arrays.copyOfRange(keyData, offset, keyData.length);
        return key;
    }

    public void setPassword(char[] password, int offset, int len) {
        this.password = Arrays.copyOfRange(password, offset, offset + len);
    }
}
