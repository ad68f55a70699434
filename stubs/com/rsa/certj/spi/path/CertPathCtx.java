// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.spi.path;

import java.util.Date;

import com.rsa.certj.DatabaseService;
import com.rsa.certj.cert.Certificate;

/**
 * What a certificate path is built and checked against: option flags (1: enforce validity
 * dates), trusted roots, policies (not kept), the time of validation (null: now) and a
 * database to find issuers in.
 */
public class CertPathCtx {
    private final int pathOptions;
    private final Certificate[] trustedCerts;
    private final Date validationTime;
    private final DatabaseService database;

    public CertPathCtx(int pathOptions, Certificate[] trustedCerts, byte[][] policies, Date validationTime,
                       DatabaseService database) {
        this.pathOptions = pathOptions;
        this.trustedCerts = trustedCerts;
        this.validationTime = validationTime;
        this.database = database;
    }

    public int getPathOptions() {
        return pathOptions;
    }

    public Certificate[] getTrustedCerts() {
        return trustedCerts;
    }

    public Date getValidationTime() {
        return validationTime;
    }

    public DatabaseService getDatabase() {
        return database;
    }
}
