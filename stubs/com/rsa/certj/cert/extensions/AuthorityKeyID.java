// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.cert.extensions;

import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;

import com.rsa.certj.cert.X509V3Extension;

/**
 * The authority key identifier extension (2.5.29.35).
 */
public class AuthorityKeyID extends X509V3Extension {
    private final byte[] keyID;

    public AuthorityKeyID(boolean critical, byte[] value) {
        super("2.5.29.35", critical, value);
        keyID = AuthorityKeyIdentifier.getInstance(value).getKeyIdentifier();
    }

    /** The key identifier, or null when the extension names the issuer otherwise. */
    public byte[] getKeyID() {
        return keyID;
    }
}
