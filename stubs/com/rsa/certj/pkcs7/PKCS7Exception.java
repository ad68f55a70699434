// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.pkcs7;

public class PKCS7Exception extends com.rsa.certj.CertJException {
    public PKCS7Exception(String message) {
        super(message);
    }
}
