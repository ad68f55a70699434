// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.cert;

import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.x509.CertificateList;

/**
 * An X.509 CRL read from its DER encoding.
 */
public class X509CRL extends CRL {
    private final byte[] der;
    private final CertificateList crl;

    public X509CRL(byte[] der, int offset, int special) throws CertificateException {
        try {
            crl = CertificateList.getInstance(DERObject.read(der, offset));
        } catch (RuntimeException e) {
            throw new CertificateException("Not a CRL: " + e.getMessage());
        }
        this.der = DERObject.encode(crl.toASN1Primitive());
    }

    public X500Name getIssuerName() {
        try {
            return new X500Name(crl.getIssuer().getEncoded(), 0, 0);
        } catch (Exception e) {
            throw new IllegalStateException("Issuer of a parsed CRL cannot be read", e);
        }
    }

    public Date getThisUpdate() {
        return crl.getThisUpdate().getDate();
    }

    public int getDERLen(int special) {
        return der.length;
    }

    public int getDEREncoding(byte[] output, int offset, int special) {
        System.arraycopy(der, 0, output, offset, der.length);
        return der.length;
    }

    public boolean equals(Object other) {
        return other instanceof X509CRL && Arrays.equals(der, ((X509CRL) other).der);
    }

    public int hashCode() {
        return Arrays.hashCode(der);
    }
}
