// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.cert;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERT61String;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.DERUniversalString;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * One attribute of a name: a type (0 commonName, 4 organizationName, 5 organizationalUnitName, or
 * -1 with an OID) and a string value whose ASN.1 string tag, shifted left 8, is the value type.
 */
public class AttributeValueAssertion implements Cloneable {
    private static final String[] TYPE_OIDS = {
        "2.5.4.3", null, null, null, "2.5.4.10", "2.5.4.11"
    };

    private String oid;
    private int valueType;
    private String value;

    /**
     * @param type one of the known types, or -1 to use the OID given as DER content octets
     * @exception NameException when the type is unknown or the value does not fit the value type
     */
    public AttributeValueAssertion(int type, byte[] oidContent, int valueType, String value) throws NameException {
        if (type >= 0 && type < TYPE_OIDS.length && TYPE_OIDS[type] != null) {
            oid = TYPE_OIDS[type];
        } else if (type == -1 && oidContent != null) {
            oid = ASN1ObjectIdentifier.fromContents(oidContent).getId();
        } else {
            throw new NameException("Unknown attribute type " + type);
        }
        this.valueType = valueType;
        setAttributeValue(value);
    }

    AttributeValueAssertion(AttributeTypeAndValue ava) throws NameException {
        oid = ava.getType().getId();
        ASN1Primitive primitive = ava.getValue().toASN1Primitive();
        if (!(primitive instanceof ASN1String) || primitive instanceof ASN1TaggedObject) {
            throw new NameException("Attribute value is not a string");
        }
        byte[] encoded;
        try {
            encoded = primitive.getEncoded();
        } catch (java.io.IOException e) {
            throw new NameException(e.getMessage());
        }
        valueType = (encoded[0] & 0xff) << 8;
        value = ((ASN1String) primitive).getString();
    }

    public int getValueType() {
        return valueType;
    }

    public String getStringAttribute() {
        return value;
    }

    public void setAttributeValue(String value) throws NameException {
        String old = this.value;
        this.value = value;
        try {
            toBC();
        } catch (RuntimeException e) {
            this.value = old;
            throw new NameException("The value does not fit its string type: " + e.getMessage());
        }
    }

    AttributeTypeAndValue toBC() {
        ASN1Encodable encoded;
        switch (valueType) {
            case 0x0C00: encoded = new DERUTF8String(value); break;
            case 0x1300: encoded = new DERPrintableString(value, true); break;
            case 0x1400: encoded = new DERT61String(value); break;
            case 0x1600: encoded = new DERIA5String(value, true); break;
            case 0x1C00: encoded = new DERUniversalString(value.getBytes(java.nio.charset.StandardCharsets.UTF_8)); break;
            case 0x1E00: encoded = new DERBMPString(value); break;
            default: throw new IllegalArgumentException("unknown value type " + valueType);
        }
        return new AttributeTypeAndValue(new ASN1ObjectIdentifier(oid), encoded);
    }

    public boolean equals(Object other) {
        if (!(other instanceof AttributeValueAssertion)) {
            return false;
        }
        AttributeValueAssertion that = (AttributeValueAssertion) other;
        return oid.equals(that.oid) && valueType == that.valueType && value.equals(that.value);
    }

    public int hashCode() {
        return oid.hashCode() ^ value.hashCode();
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toString() {
        String label = BCStyle.INSTANCE.oidToDisplayName(new ASN1ObjectIdentifier(oid));
        return (label != null ? label : oid) + "=" + value;
    }
}
