// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.jsafe;

public class JSAFE_InvalidKeyException extends JSAFE_Exception {
    public JSAFE_InvalidKeyException(String message) {
        super(message);
    }
}
