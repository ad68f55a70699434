// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.cert.extensions;

import org.bouncycastle.asn1.ASN1OctetString;

import com.rsa.certj.cert.X509V3Extension;

/**
 * The subject key identifier extension (2.5.29.14).
 */
public class SubjectKeyID extends X509V3Extension {
    private final byte[] keyID;

    public SubjectKeyID(boolean critical, byte[] value) {
        super("2.5.29.14", critical, value);
        keyID = ASN1OctetString.getInstance(value).getOctets();
    }

    public byte[] getKeyID() {
        return keyID;
    }
}
