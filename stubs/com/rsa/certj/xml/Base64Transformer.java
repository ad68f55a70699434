// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.xml;

import java.util.Base64;

/**
 * Base64 encoding (lines of 76 characters ended by a line feed, as XML keeps them) and decoding;
 * line breaks and other non-Base64 characters are skipped when decoding.
 */
public final class Base64Transformer {
    private Base64Transformer() {
    }

    public static byte[] encodeBase64(byte[] data, int offset, int len) {
        byte[] part = new byte[len];
        System.arraycopy(data, offset, part, 0, len);
        return Base64.getMimeEncoder(76, new byte[] { '\n' }).encode(part);
    }

    public static byte[] decodeBase64Data(byte[] data, int offset, int len) {
        byte[] part = new byte[len];
        System.arraycopy(data, offset, part, 0, len);
        return Base64.getMimeDecoder().decode(part);
    }
}
