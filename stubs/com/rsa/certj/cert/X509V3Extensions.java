// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.cert;

import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;

import com.rsa.certj.cert.extensions.AuthorityKeyID;
import com.rsa.certj.cert.extensions.BasicConstraints;
import com.rsa.certj.cert.extensions.KeyUsage;
import com.rsa.certj.cert.extensions.SubjectKeyID;

/**
 * The extensions of a certificate; an extension with OID 2.5.29.n has type n.
 */
public class X509V3Extensions {
    private final Vector<X509V3Extension> extensions = new Vector<>();

    X509V3Extensions(Extensions bcExtensions) throws CertificateException {
        if (bcExtensions == null) {
            return;
        }
        for (ASN1ObjectIdentifier oid : bcExtensions.getExtensionOIDs()) {
            Extension extension = bcExtensions.getExtension(oid);
            byte[] value = extension.getExtnValue().getOctets();
            boolean critical = extension.isCritical();
            try {
                switch (oid.getId()) {
                    case "2.5.29.19": extensions.addElement(new BasicConstraints(critical, value)); break;
                    case "2.5.29.15": extensions.addElement(new KeyUsage(critical, value)); break;
                    case "2.5.29.35": extensions.addElement(new AuthorityKeyID(critical, value)); break;
                    case "2.5.29.14": extensions.addElement(new SubjectKeyID(critical, value)); break;
                    default: extensions.addElement(new X509V3Extension(oid.getId(), critical, value));
                }
            } catch (RuntimeException e) {
                throw new CertificateException("Bad extension " + oid + ": " + e.getMessage());
            }
        }
    }

    /** The extension with OID 2.5.29.type, or null when the certificate has none. */
    public X509V3Extension getExtensionByType(int type) throws CertificateException {
        String oid = "2.5.29." + type;
        for (X509V3Extension extension : extensions) {
            if (extension.getOID().equals(oid)) {
                return extension;
            }
        }
        return null;
    }

    /** True when every extension of the other set is also in this one. */
    public boolean containsAll(X509V3Extensions other) {
        return extensions.containsAll(other.extensions);
    }
}
