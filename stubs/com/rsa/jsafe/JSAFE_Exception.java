// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.jsafe;

public class JSAFE_Exception extends Exception {
    public JSAFE_Exception(String message) {
        super(message);
    }
}
