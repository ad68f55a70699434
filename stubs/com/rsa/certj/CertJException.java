// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj;

public class CertJException extends Exception {
    public CertJException(String message) {
        super(message);
    }
}
