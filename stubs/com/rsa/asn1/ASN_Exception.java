// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.asn1;

public class ASN_Exception extends Exception {
    public ASN_Exception(String message) {
        super(message);
    }
}
