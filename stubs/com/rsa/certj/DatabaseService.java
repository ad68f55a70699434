// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj;

import java.util.Date;
import java.util.Vector;

import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.spi.db.DatabaseException;
import com.rsa.certj.spi.db.DatabaseInterface;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;

/**
 * The database service of a CertJ: inserts go to every database provider, selects gather from
 * all of them.
 */
public class DatabaseService {
    private final Vector<DatabaseInterface> databases;

    DatabaseService(Vector<DatabaseInterface> databases) {
        this.databases = databases;
    }

    public void insertCertificate(Certificate cert) throws DatabaseException {
        for (DatabaseInterface database : databases) {
            database.insertCertificate(cert);
        }
    }

    public void insertCertificates(Certificate[] certs) throws DatabaseException {
        for (Certificate cert : certs) {
            insertCertificate(cert);
        }
    }

    public int selectCertificateByIssuerAndSerialNumber(X500Name issuerName, byte[] serialNumber, Vector result)
            throws DatabaseException {
        int count = 0;
        for (DatabaseInterface database : databases) {
            count += database.selectCertificateByIssuerAndSerialNumber(issuerName, serialNumber, result);
        }
        return count;
    }

    public int selectCertificateBySubject(X500Name subjectName, Vector result) throws DatabaseException {
        int count = 0;
        for (DatabaseInterface database : databases) {
            count += database.selectCertificateBySubject(subjectName, result);
        }
        return count;
    }

    public int selectCRLByIssuerAndTime(X500Name issuerName, Date time, Vector result) throws DatabaseException {
        int count = 0;
        for (DatabaseInterface database : databases) {
            count += database.selectCRLByIssuerAndTime(issuerName, time, result);
        }
        return count;
    }

    public JSAFE_PrivateKey selectPrivateKeyByCertificate(Certificate cert)
            throws NotSupportedException, DatabaseException {
        for (DatabaseInterface database : databases) {
            JSAFE_PrivateKey key = database.selectPrivateKeyByCertificate(cert);
            if (key != null) {
                return key;
            }
        }
        return null;
    }

    public JSAFE_PrivateKey selectPrivateKeyByPublicKey(JSAFE_PublicKey publicKey) throws DatabaseException {
        for (DatabaseInterface database : databases) {
            JSAFE_PrivateKey key = database.selectPrivateKeyByPublicKey(publicKey);
            if (key != null) {
                return key;
            }
        }
        return null;
    }
}
