// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.cert.attributes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

import com.rsa.certj.CertJException;

/**
 * A set of X.501 attributes read from a DER SET OF Attribute. Only the attribute types this
 * stand-in knows are kept: the signing time (type 0).
 */
public class X501Attributes {
    private final Vector<X501Attribute> attributes = new Vector<>();

    /** Reads the SET OF Attribute that starts at offset; null stands for no attributes. */
    public X501Attributes(byte[] der, int offset, int special) throws CertJException {
        if (der == null) {
            return;
        }
        try (ASN1InputStream in = new ASN1InputStream(new ByteArrayInputStream(der, offset, der.length - offset))) {
            for (ASN1Encodable element : ASN1Set.getInstance(in.readObject()).toArray()) {
                Attribute attribute = Attribute.getInstance(element);
                if (PKCSObjectIdentifiers.pkcs_9_at_signingTime.equals(attribute.getAttrType())) {
                    Time time = Time.getInstance(attribute.getAttrValues().getObjectAt(0));
                    attributes.addElement(new SigningTime(time.getDate()));
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new CertJException("Cannot read the attributes: " + e.getMessage());
        }
    }

    /** The first attribute of the type, or null. */
    public X501Attribute getAttributeByType(int type) {
        for (X501Attribute attribute : attributes) {
            if (attribute.getAttributeType() == type) {
                return attribute;
            }
        }
        return null;
    }
}
