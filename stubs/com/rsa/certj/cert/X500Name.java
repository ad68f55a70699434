// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.cert;

import java.io.IOException;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;

/**
 * An X.500 distinguished name: an ordered list of RDNs, in the order of its DER encoding.
 */
public class X500Name implements Cloneable {
    private Vector<RDN> rdns = new Vector<>();

    public X500Name() {
    }

    /**
     * Reads a DER Name that starts at offset.
     */
    public X500Name(byte[] der, int offset, int special) throws NameException {
        try (ASN1InputStream in = new ASN1InputStream(new java.io.ByteArrayInputStream(der, offset, der.length - offset))) {
            org.bouncycastle.asn1.x500.X500Name name = org.bouncycastle.asn1.x500.X500Name.getInstance(in.readObject());
            for (org.bouncycastle.asn1.x500.RDN bcRdn : name.getRDNs()) {
                RDN rdn = new RDN();
                for (AttributeTypeAndValue ava : bcRdn.getTypesAndValues()) {
                    rdn.addNameAVA(new AttributeValueAssertion(ava));
                }
                rdns.addElement(rdn);
            }
        } catch (IOException | RuntimeException e) {
            throw new NameException("Cannot read the name: " + e.getMessage());
        }
    }

    public void addRDN(RDN rdn) {
        rdns.addElement(rdn);
    }

    public int getRDNCount() {
        return rdns.size();
    }

    public RDN getRDN(int index) {
        return rdns.elementAt(index);
    }

    /** True when every attribute of the other name is in this one; an empty name is in every name. */
    public boolean contains(X500Name other) {
        for (RDN rdn : other.rdns) {
            for (int i = 0; i < rdn.getAttributeCount(); i++) {
                if (!hasAttribute(rdn.getAttributeByIndex(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean hasAttribute(AttributeValueAssertion ava) {
        for (RDN rdn : rdns) {
            for (int i = 0; i < rdn.getAttributeCount(); i++) {
                if (ava.equals(rdn.getAttributeByIndex(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getDERLen(int special) throws NameException {
        return encode().length;
    }

    public int getDEREncoding(byte[] output, int offset, int special) throws NameException {
        byte[] der = encode();
        System.arraycopy(der, 0, output, offset, der.length);
        return der.length;
    }

    private byte[] encode() throws NameException {
        org.bouncycastle.asn1.x500.RDN[] bcRdns = new org.bouncycastle.asn1.x500.RDN[rdns.size()];
        for (int i = 0; i < bcRdns.length; i++) {
            RDN rdn = rdns.elementAt(i);
            AttributeTypeAndValue[] avas = new AttributeTypeAndValue[rdn.getAttributeCount()];
            for (int j = 0; j < avas.length; j++) {
                avas[j] = rdn.getAttributeByIndex(j).toBC();
            }
            bcRdns[i] = new org.bouncycastle.asn1.x500.RDN(avas);
        }
        try {
            return new org.bouncycastle.asn1.x500.X500Name(bcRdns).getEncoded(ASN1Encoding.DER);
        } catch (IOException | RuntimeException e) {
            throw new NameException("Cannot encode the name: " + e.getMessage());
        }
    }

    /** The same RDNs in the same order. */
    public boolean equals(Object other) {
        return other instanceof X500Name && rdns.equals(((X500Name) other).rdns);
    }

    public int hashCode() {
        return rdns.hashCode();
    }

    /** A deep copy. */
    public Object clone() {
        X500Name copy = new X500Name();
        for (RDN rdn : rdns) {
            copy.addRDN((RDN) rdn.clone());
        }
        return copy;
    }

    /** Most specific RDN first, as in "CN=..., O=...". */
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (int i = rdns.size() - 1; i >= 0; i--) {
            text.append(text.length() == 0 ? "" : ", ").append(rdns.elementAt(i));
        }
        return text.toString();
    }
}
