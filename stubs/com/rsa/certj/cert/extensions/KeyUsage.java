// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.cert.extensions;

import org.bouncycastle.asn1.ASN1BitString;

import com.rsa.certj.cert.X509V3Extension;

/**
 * The key usage extension (2.5.29.15).
 */
public class KeyUsage extends X509V3Extension {
    private final int bits;

    public KeyUsage(boolean critical, byte[] value) {
        super("2.5.29.15", critical, value);
        byte[] bytes = ASN1BitString.getInstance(value).getBytes();
        int word = 0;
        for (int i = 0; i < 4; i++) {
            word = (word << 8) | (i < bytes.length ? bytes[i] & 0xff : 0);
        }
        bits = word;
    }

    /**
     * True when every bit of the mask is set; bits count from the top of a 32-bit word
     * (0x80000000 digitalSignature, 0x40000000 nonRepudiation, ...).
     */
    public boolean verifyKeyUsage(int mask) {
        return (bits & mask) == mask;
    }
}
