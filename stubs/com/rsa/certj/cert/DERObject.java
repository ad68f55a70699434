// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.cert;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Reads the one DER element that starts at an offset.
 */
final class DERObject {
    private DERObject() {
    }

    static ASN1Primitive read(byte[] der, int offset) throws CertificateException {
        if (der == null || offset < 0 || offset >= der.length) {
            throw new CertificateException("No encoding given");
        }
        try (ASN1InputStream in = new ASN1InputStream(new ByteArrayInputStream(der, offset, der.length - offset))) {
            ASN1Primitive primitive = in.readObject();
            if (primitive == null) {
                throw new CertificateException("No encoding given");
            }
            return ASN1Primitive.fromByteArray(primitive.getEncoded(ASN1Encoding.DER));
        } catch (IOException | RuntimeException e) {
            throw new CertificateException("Cannot read the encoding: " + e.getMessage());
        }
    }

    static byte[] encode(ASN1Primitive primitive) throws CertificateException {
        try {
            return primitive.getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new CertificateException(e.getMessage());
        }
    }
}
