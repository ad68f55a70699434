// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.spi.db;

import java.util.Date;
import java.util.Vector;

import com.rsa.certj.NotSupportedException;
import com.rsa.certj.cert.CRL;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509V3Extensions;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;

/**
 * A store of certificates, CRLs and private keys (each kept with its public key). A select adds
 * what it finds to the result, skipping what is there already, and returns the count found.
 */
public interface DatabaseInterface {
    void insertCertificate(Certificate cert) throws DatabaseException;

    void insertCRL(CRL crl) throws DatabaseException;

    void insertPrivateKeyByCertificate(Certificate cert, JSAFE_PrivateKey key) throws DatabaseException;

    void insertPrivateKeyByPublicKey(JSAFE_PublicKey publicKey, JSAFE_PrivateKey privateKey) throws DatabaseException;

    int selectCertificateByIssuerAndSerialNumber(X500Name issuerName, byte[] serialNumber, Vector result) throws DatabaseException;

    int selectCertificateBySubject(X500Name subjectName, Vector result) throws DatabaseException;

    int selectCertificateByExtensions(X500Name baseName, X509V3Extensions extensions, Vector result) throws DatabaseException;

    Certificate firstCertificate() throws DatabaseException;

    Certificate nextCertificate() throws DatabaseException;

    boolean hasMoreCertificates() throws DatabaseException;

    /** The newest CRL of the issuer whose thisUpdate is not after the time. */
    int selectCRLByIssuerAndTime(X500Name issuerName, Date time, Vector result) throws DatabaseException;

    CRL firstCRL() throws DatabaseException;

    CRL nextCRL() throws DatabaseException;

    boolean hasMoreCRLs() throws DatabaseException;

    JSAFE_PrivateKey selectPrivateKeyByCertificate(Certificate cert) throws NotSupportedException, DatabaseException;

    JSAFE_PrivateKey selectPrivateKeyByPublicKey(JSAFE_PublicKey publicKey) throws DatabaseException;

    JSAFE_PrivateKey firstPrivateKey() throws DatabaseException;

    JSAFE_PrivateKey nextPrivateKey() throws DatabaseException;

    boolean hasMorePrivateKeys() throws DatabaseException;

    void deleteCertificate(X500Name issuerName, byte[] serialNumber) throws DatabaseException;

    void deleteCRL(X500Name issuerName, Date lastUpdate) throws DatabaseException;

    void deletePrivateKeyByCertificate(Certificate cert) throws DatabaseException;

    void deletePrivateKeyByPublicKey(JSAFE_PublicKey publicKey) throws DatabaseException;
}
