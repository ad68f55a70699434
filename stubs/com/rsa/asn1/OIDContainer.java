// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.asn1;

/**
 * An OBJECT IDENTIFIER; data holds its content octets.
 */
public class OIDContainer extends ASN1Container {
    public OIDContainer(int special, boolean present, int tagOptions, byte[] data, int dataOffset, int dataLen) {
        super(data, dataOffset, dataLen);
    }

    int tag() {
        return 0x06;
    }
}
