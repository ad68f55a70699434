// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.asn1;

/**
 * One step of a decoding template: ASN1.berDecode hands each container the element at its place.
 */
public abstract class ASN1Container {
    public byte[] data;
    public int dataOffset;
    public int dataLen;

    protected ASN1Container(byte[] data, int dataOffset, int dataLen) {
        this.data = data;
        this.dataOffset = dataOffset;
        this.dataLen = dataLen;
    }

    /** The tag this container expects, or -1 for any element. */
    abstract int tag();
}
