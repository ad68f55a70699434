// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.asn1;

/**
 * A SEQUENCE; the containers up to the matching EndContainer decode its contents.
 */
public class SequenceContainer extends ASN1Container {
    public SequenceContainer(int special, boolean present, int tagOptions) {
        super(null, 0, 0);
    }

    int tag() {
        return 0x30;
    }
}
