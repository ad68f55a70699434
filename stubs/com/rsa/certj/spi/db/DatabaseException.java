// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.spi.db;

public class DatabaseException extends com.rsa.certj.CertJException {
    public DatabaseException(String message) {
        super(message);
    }
}
