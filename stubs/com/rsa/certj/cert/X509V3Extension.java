// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.cert;

import java.util.Arrays;

/**
 * One certificate extension: its OID, criticality and the DER inside its OCTET STRING.
 */
public class X509V3Extension {
    private final String oid;
    private final boolean critical;
    private final byte[] value;

    protected X509V3Extension(String oid, boolean critical, byte[] value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
    }

    public boolean getCriticality() {
        return critical;
    }

    String getOID() {
        return oid;
    }

    public boolean equals(Object other) {
        if (!(other instanceof X509V3Extension)) {
            return false;
        }
        X509V3Extension that = (X509V3Extension) other;
        return oid.equals(that.oid) && critical == that.critical && Arrays.equals(value, that.value);
    }

    public int hashCode() {
        return oid.hashCode() ^ Arrays.hashCode(value);
    }
}
