// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.cert;

import java.util.Vector;

/**
 * A relative distinguished name: one or more attribute value assertions.
 */
public class RDN implements Cloneable {
    private Vector<AttributeValueAssertion> avas = new Vector<>();

    public RDN() {
    }

    public void addNameAVA(AttributeValueAssertion ava) {
        avas.addElement(ava);
    }

    public int getAttributeCount() {
        return avas.size();
    }

    public AttributeValueAssertion getAttributeByIndex(int index) {
        return avas.elementAt(index);
    }

    /** The same assertions, in any order. */
    public boolean equals(Object other) {
        return other instanceof RDN && ((RDN) other).avas.size() == avas.size() && avas.containsAll(((RDN) other).avas);
    }

    public int hashCode() {
        int hash = 0;
        for (AttributeValueAssertion ava : avas) {
            hash += ava.hashCode();
        }
        return hash;
    }

    public Object clone() {
        RDN copy = new RDN();
        for (AttributeValueAssertion ava : avas) {
            copy.addNameAVA((AttributeValueAssertion) ava.clone());
        }
        return copy;
    }

    public String toString() {
        StringBuilder text = new StringBuilder();
        for (AttributeValueAssertion ava : avas) {
            text.append(text.length() == 0 ? "" : " + ").append(ava);
        }
        return text.toString();
    }
}
