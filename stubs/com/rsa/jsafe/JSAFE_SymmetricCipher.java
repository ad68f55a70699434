// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.jsafe;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password-based encryption of private keys by the JDK: "PBE/SHA1/RC4/PKCS12V1PBE-5-128" is
 * PKCS#12 PBE with SHA-1 and 128-bit RC4. A wrapped key is a PKCS#8 EncryptedPrivateKeyInfo that
 * holds the algorithm and salt, so getInstance(byte[], int, String) reads the cipher back from it.
 */
public class JSAFE_SymmetricCipher {
    private static final String PBE_RC4 = "PBEWithSHA1AndRC4_128";
    private static final int ITERATIONS = 2048;

    private final String jdkName;
    private AlgorithmParameters params;
    private byte[] salt;
    private JSAFE_SecretKey key;
    private boolean encrypting;

    private JSAFE_SymmetricCipher(String jdkName) {
        this.jdkName = jdkName;
    }

    public static JSAFE_SymmetricCipher getInstance(String algorithm, String device)
            throws JSAFE_UnimplementedException {
        JSAFE_Device.check(device);
        // This stub accepts only this one password-based algorithm and throws for every other
        // name, while the real JSAFE toolkit offers many more ciphers.
        if (!"PBE/SHA1/RC4/PKCS12V1PBE-5-128".equals(algorithm)) {
            throw new JSAFE_UnimplementedException("Unsupported cipher: " + algorithm);
        }
        return new JSAFE_SymmetricCipher(PBE_RC4);
    }

    /**
     * Reads the algorithm and its parameters from an encrypted key made by wrapPrivateKey.
     */
    public static JSAFE_SymmetricCipher getInstance(byte[] encoding, int offset, String device)
            throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        JSAFE_Device.check(device);
        try {
            EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(Arrays.copyOfRange(encoding, offset, encoding.length));
            JSAFE_SymmetricCipher cipher = new JSAFE_SymmetricCipher(info.getAlgName());
            cipher.params = info.getAlgParameters();
            return cipher;
        } catch (Exception e) {
            throw new JSAFE_InvalidParameterException("Cannot read the encrypted key: " + e.getMessage());
        }
    }

    public void generateSalt(JSAFE_SecureRandom random) {
        salt = new byte[20];
        random.random.nextBytes(salt);
    }

    public JSAFE_SecretKey getBlankKey() {
        return new JSAFE_SecretKey();
    }

    public void encryptInit(JSAFE_SecretKey key, JSAFE_SecureRandom random)
            throws JSAFE_InvalidKeyException, JSAFE_IVException {
        if (key == null || key.password == null) {
            throw new JSAFE_InvalidKeyException("No password set");
        }
        if (salt == null) {
            throw new JSAFE_IVException("No salt generated");
        }
        this.key = key;
        encrypting = true;
    }

    public void decryptInit(JSAFE_SecretKey key) throws JSAFE_InvalidKeyException, JSAFE_IVException {
        if (key == null || key.password == null) {
            throw new JSAFE_InvalidKeyException("No password set");
        }
        if (params == null) {
            throw new JSAFE_IVException("No parameters read");
        }
        this.key = key;
        encrypting = false;
    }

    public byte[] wrapPrivateKey(JSAFE_PrivateKey privateKey, boolean withAlgorithm)
            throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException {
        if (!encrypting) {
            throw new JSAFE_InvalidUseException("Not initialized for encryption");
        }
        try {
            Cipher cipher = Cipher.getInstance(jdkName);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(), new PBEParameterSpec(salt, ITERATIONS));
            byte[] encrypted = cipher.doFinal(privateKey.key.getEncoded());
            return new EncryptedPrivateKeyInfo(cipher.getParameters(), encrypted).getEncoded();
        } catch (Exception e) {
            throw new JSAFE_InvalidKeyException("Cannot wrap the key: " + e.getMessage());
        }
    }

    /** A wrong password gives bytes that are no key, which fails with JSAFE_InvalidKeyException. */
    public JSAFE_PrivateKey unwrapPrivateKey(byte[] encoding, int offset, int len, boolean withAlgorithm)
            throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException {
        if (encrypting || key == null) {
            throw new JSAFE_InvalidUseException("Not initialized for decryption");
        }
        try {
            EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(Arrays.copyOfRange(encoding, offset, offset + len));
            Cipher cipher = Cipher.getInstance(jdkName);
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), params);
            PKCS8EncodedKeySpec spec = info.getKeySpec(cipher);
            return JSAFE_PrivateKey.getInstance(spec.getEncoded(), 0, "Java");
        } catch (Exception e) {
            throw new JSAFE_InvalidKeyException("Cannot unwrap the key: " + e.getMessage());
        }
    }

    public void clearSensitiveData() {
        key = null;
        salt = null;
    }

    private javax.crypto.SecretKey secretKey() throws GeneralSecurityException {
        return SecretKeyFactory.getInstance(jdkName).generateSecret(new PBEKeySpec(key.password));
    }
}
