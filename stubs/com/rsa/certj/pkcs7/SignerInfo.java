// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.pkcs7;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;

import com.rsa.certj.CertJException;
import com.rsa.certj.CertJUtils;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.cert.attributes.X501Attributes;

/**
 * One signer of a SignedData: the issuer and serial number of its certificate and its
 * authenticated (signed) attributes.
 */
public class SignerInfo {
    private final X500Name issuerName;
    private final byte[] serialNumber;
    private final X501Attributes authenticatedAttrs;

    /** A signer named by key identifier takes issuer and serial number from its certificate. */
    SignerInfo(SignerInformation signer, X509Certificate cert) throws CertJException, IOException {
        SignerId sid = signer.getSID();
        if (sid.getIssuer() != null) {
            issuerName = new X500Name(sid.getIssuer().getEncoded(ASN1Encoding.DER), 0, 0);
            serialNumber = CertJUtils.serialNumberBytes(sid.getSerialNumber());
        } else if (cert != null) {
            issuerName = cert.getIssuerName();
            serialNumber = cert.getSerialNumber();
        } else {
            throw new PKCS7Exception("A signer named by key identifier has no certificate in the message");
        }
        ASN1Set attributes = signer.toASN1Structure().getAuthenticatedAttributes();
        authenticatedAttrs = new X501Attributes(attributes == null ? null : attributes.getEncoded(ASN1Encoding.DER), 0, 0);
    }

    /** The authenticated attributes; empty when the signer has none. */
    public X501Attributes getAuthenticatedAttrs() {
        return authenticatedAttrs;
    }

    /** A copy of the issuer name of the signer's certificate. */
    public X500Name getIssuerName() {
        return (X500Name) issuerName.clone();
    }

    /** The serial number of the signer's certificate, in the form X509Certificate gives it. */
    public byte[] getSerialNumber() {
        return serialNumber.clone();
    }
}
