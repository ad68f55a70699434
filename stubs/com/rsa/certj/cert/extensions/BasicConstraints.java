// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.cert.extensions;

import com.rsa.certj.cert.X509V3Extension;

/**
 * The basic constraints extension (2.5.29.19).
 */
public class BasicConstraints extends X509V3Extension {
    private final org.bouncycastle.asn1.x509.BasicConstraints constraints;

    public BasicConstraints(boolean critical, byte[] value) {
        super("2.5.29.19", critical, value);
        constraints = org.bouncycastle.asn1.x509.BasicConstraints.getInstance(value);
    }

    public boolean getCA() {
        return constraints.isCA();
    }

    /** The path length constraint, or -1 when it is not set. */
    public int getPathLen() {
        return constraints.getPathLenConstraint() == null ? -1 : constraints.getPathLenConstraint().intValue();
    }
}
