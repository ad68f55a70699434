// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.asn1;

/**
 * A BIT STRING; data holds the bytes after the unused-bits octet.
 */
public class BitStringContainer extends ASN1Container {
    public BitStringContainer(int special, boolean present, int tagOptions, int dataOffset, int dataLen, int unusedBits) {
        super(null, dataOffset, dataLen);
    }

    int tag() {
        return 0x03;
    }
}
