// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj;

public class ProviderManagementException extends CertJException {
    public ProviderManagementException(String message) {
        super(message);
    }
}
