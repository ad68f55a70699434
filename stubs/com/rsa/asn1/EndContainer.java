// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.asn1;

/**
 * Closes the innermost open SEQUENCE.
 */
public class EndContainer extends ASN1Container {
    public EndContainer() {
        super(null, 0, 0);
    }

    int tag() {
        return -2;
    }
}
