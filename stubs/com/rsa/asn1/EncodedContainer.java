// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.asn1;

/**
 * Any one element; data holds its whole encoding.
 */
public class EncodedContainer extends ASN1Container {
    public EncodedContainer(int special, boolean present, int tagOptions, byte[] data, int dataOffset, int dataLen) {
        super(data, dataOffset, dataLen);
    }

    int tag() {
        return -1;
    }
}
