// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj;

public class NoServiceException extends CertJException {
    public NoServiceException(String message) {
        super(message);
    }
}
