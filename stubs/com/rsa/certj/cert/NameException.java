// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.cert;

public class NameException extends com.rsa.certj.CertJException {
    public NameException(String message) {
        super(message);
    }
}
