// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.asn1;

/**
 * Decodes DER by a template of containers.
 */
public final class ASN1 {
    private ASN1() {
    }

    /**
     * Walks the template in order over the encoding that starts at offset: a SequenceContainer
     * opens a SEQUENCE, an EndContainer checks that the open one is used up, and every other
     * container takes the next element, which must carry its tag. The containers point into the
     * given array.
     */
    public static void berDecode(byte[] encoding, int offset, ASN1Container[] containers) throws ASN_Exception {
        int pos = offset;
        int[] ends = new int[containers.length + 1];
        int depth = 0;
        ends[0] = encoding.length;
        for (ASN1Container container : containers) {
            if (container.tag() == -2) {
                if (depth == 0 || pos != ends[depth]) {
                    throw new ASN_Exception("SEQUENCE not closed where the template ends it");
                }
                depth--;
                continue;
            }
            if (pos + 2 > ends[depth]) {
                throw new ASN_Exception("Encoding ends before the template");
            }
            int tag = encoding[pos] & 0xff;
            int lenPos = pos + 1;
            int len = encoding[lenPos] & 0xff;
            int header = 2;
            if (len > 0x80) {
                int count = len & 0x7f;
                len = 0;
                for (int i = 0; i < count; i++) {
                    len = (len << 8) | (encoding[lenPos + 1 + i] & 0xff);
                }
                header += count;
            } else if (len == 0x80) {
                throw new ASN_Exception("Indefinite length is not DER");
            }
            int contentStart = pos + header;
            if (len < 0 || contentStart + len > ends[depth]) {
                throw new ASN_Exception("Element longer than its container");
            }
            if (container.tag() != -1 && container.tag() != tag) {
                throw new ASN_Exception("Unexpected tag " + tag);
            }
            container.data = encoding;
            if (tag == 0x30 && container.tag() == 0x30) {
                container.dataOffset = contentStart;
                container.dataLen = len;
                ends[++depth] = contentStart + len;
                pos = contentStart;
            } else if (container.tag() == 0x03) {
                container.dataOffset = contentStart + 1;
                container.dataLen = len - 1;
                pos = contentStart + len;
            } else if (container.tag() == -1) {
                container.dataOffset = pos;
                container.dataLen = header + len;
                pos = contentStart + len;
            } else {
                container.dataOffset = contentStart;
                container.dataLen = len;
                pos = contentStart + len;
            }
        }
    }
}
