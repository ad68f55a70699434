// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.cert.attributes;

/**
 * An X.501 attribute of a known type (0: signing time).
 */
public abstract class X501Attribute {
    private final int type;

    X501Attribute(int type) {
        this.type = type;
    }

    int getAttributeType() {
        return type;
    }
}
