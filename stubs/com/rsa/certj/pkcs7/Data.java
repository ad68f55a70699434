// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.pkcs7;

import java.util.Arrays;

/**
 * The PKCS#7 data content type (1): plain bytes.
 */
public class Data extends ContentInfo {
    private byte[] content = new byte[0];

    public Data() {
    }

    public int getContentType() {
        return 1;
    }

    /** Takes a copy of len bytes from offset. */
    public void setContent(byte[] data, int offset, int len) throws PKCS7Exception {
        if (data == null || offset < 0 || len < 0 || offset > data.length - len) {
            throw new PKCS7Exception("Data.setContent: no content in the given range (offset " + offset
                + ", length " + len + ")");
        }
        content = Arrays.copyOfRange(data, offset, offset + len);
    }

    /** A copy of the content; empty when none was set. */
    public byte[] getData() {
        return content.clone();
    }
}
