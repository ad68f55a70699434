// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.cert;

import java.util.Arrays;
import java.util.Date;

import com.rsa.certj.CertJ;
import com.rsa.certj.CertJUtils;
import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_PublicKey;

/**
 * An X.509 certificate read from its DER encoding.
 */
public class X509Certificate extends Certificate {
    private final byte[] der;
    private final org.bouncycastle.asn1.x509.Certificate cert;
    private final X509V3Extensions extensions;

    public X509Certificate(byte[] der, int offset, int special) throws CertificateException {
        try {
            cert = org.bouncycastle.asn1.x509.Certificate.getInstance(DERObject.read(der, offset));
        } catch (RuntimeException e) {
            throw new CertificateException("Not a certificate: " + e.getMessage());
        }
        this.der = DERObject.encode(cert.toASN1Primitive());
        extensions = new X509V3Extensions(cert.getTBSCertificate().getExtensions());
    }

    public X509Certificate(byte[] der, int offset, int special, CertJ certJ) throws CertificateException {
        this(der, offset, special);
    }

    public X500Name getIssuerName() {
        return name(cert.getIssuer());
    }

    public X500Name getSubjectName() {
        return name(cert.getSubject());
    }

    private static X500Name name(org.bouncycastle.asn1.x500.X500Name bcName) {
        try {
            return new X500Name(bcName.getEncoded(), 0, 0);
        } catch (Exception e) {
            throw new IllegalStateException("Name of a parsed certificate cannot be read", e);
        }
    }

    /** The serial number as its magnitude, big-endian, with no leading zero bytes. */
    public byte[] getSerialNumber() {
        return CertJUtils.serialNumberBytes(cert.getSerialNumber().getValue());
    }

    public Date getStartDate() {
        return cert.getStartDate().getDate();
    }

    public Date getEndDate() {
        return cert.getEndDate().getDate();
    }

    /** True when the date lies inside the validity period. */
    public boolean checkValidityDate(Date date) {
        return !date.before(getStartDate()) && !date.after(getEndDate());
    }

    public JSAFE_PublicKey getSubjectPublicKey(String device) throws CertificateException {
        try {
            return JSAFE_PublicKey.getInstance(cert.getSubjectPublicKeyInfo().getEncoded(), 0, device);
        } catch (JSAFE_Exception | java.io.IOException e) {
            throw new CertificateException("Cannot read the public key: " + e.getMessage());
        }
    }

    /** The extensions; an empty set for a certificate that has none. */
    public X509V3Extensions getExtensions() {
        return extensions;
    }

    public int getDERLen(int special) {
        return der.length;
    }

    public int getDEREncoding(byte[] output, int offset, int special) {
        System.arraycopy(der, 0, output, offset, der.length);
        return der.length;
    }

    /** The same encoding. */
    public boolean equals(Object other) {
        return other instanceof X509Certificate && Arrays.equals(der, ((X509Certificate) other).der);
    }

    public int hashCode() {
        return Arrays.hashCode(der);
    }
}
