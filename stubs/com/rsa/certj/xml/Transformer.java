// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.xml;

import java.util.Arrays;

/**
 * The canonicalization transforms: inclusive XML canonicalization 1.0, with or without
 * comments. The canonical bytes themselves are made by Apache Santuario (see ParserHandler).
 */
public class Transformer {
    public static final String[] C14N_LIST = { "http://www.w3.org/TR/2001/REC-xml-c14n-20010315" };
    public static final String[] C14N_WITH_COMMENTS_LIST = { "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments" };

    private Transformer() {
    }

    /**
     * The transform of a canonicalization URI.
     *
     * @exception XMLException for any other URI
     */
    public static Transformer getInstance(String uri) throws XMLException {
        if (Arrays.asList(C14N_LIST).contains(uri) || Arrays.asList(C14N_WITH_COMMENTS_LIST).contains(uri)) {
            return new Transformer();
        }
        throw new XMLException("Unsupported transform: " + uri);
    }
}
