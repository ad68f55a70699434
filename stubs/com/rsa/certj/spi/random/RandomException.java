// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.spi.random;

public class RandomException extends com.rsa.certj.CertJException {
    public RandomException(String message) {
        super(message);
    }
}
