// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.xml;

public class XMLException extends Exception {
    public XMLException(String message) {
        super(message);
    }
}
