// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.xml;

/**
 * The canonicalization transforms: inclusive XML canonicalization 1.0, with or without
 * comments. The canonical bytes themselves are made by Apache Santuario (see ParserHandler).
 */
public class Transformer {
    public static final String[] C14N_LIST = { "http://www.w3.org/TR/2001/REC-xml-c14n-20010315" };
    public static final String[] C14N_WITH_COMMENTS_LIST = { "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments" };

    private final boolean withComments;

    private Transformer(boolean withComments) {
        this.withComments = withComments;
    }

    /**
     * The transform of a canonicalization URI.
     *
     * @exception XMLException for any other URI
     */
    public static Transformer getInstance(String uri) throws XMLException {
        if (contains(C14N_LIST, uri)) {
            return new Transformer(false);
        }
        if (contains(C14N_WITH_COMMENTS_LIST, uri)) {
            return new Transformer(true);
        }
        throw new XMLException("Unsupported transform: " + uri);
    }

    /** True when comments are kept. */
    boolean withComments() {
        return withComments;
    }

    private static boolean contains(String[] list, String uri) {
        for (String entry : list) {
            if (entry.equals(uri)) {
                return true;
            }
        }
        return false;
    }
}
