// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj;

public class NotSupportedException extends CertJException {
    public NotSupportedException(String message) {
        super(message);
    }
}
