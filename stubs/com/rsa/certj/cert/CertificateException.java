// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.cert;

public class CertificateException extends com.rsa.certj.CertJException {
    public CertificateException(String message) {
        super(message);
    }
}
