// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj;

public class InvalidParameterException extends CertJException {
    public InvalidParameterException(String message) {
        super(message);
    }
}
