/*
 * Tests FlatFileDB, a CertJ database provider that keeps certificates, CRLs and
 * passphrase-encrypted private keys in subfolders of one folder. The certificates, CRLs and keys
 * are built once from a TestPki chain. Each test then creates the folder in its own temporary
 * directory, usually through filled(), and instantiates the provider against a CertJ to get a
 * DatabaseInterface. The checks cover lookups by issuer and serial, by subject and by extensions,
 * CRL choice by time, the first/hasMore/next iterators, encryption of stored keys, deletion,
 * base-name settings and refused null arguments. Private keys are compared by whether they sign
 * for a known public key.
 */
package com.rsa.certj.provider.db;

import static com.lanretro.TestPki.days;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanretro.TestPki;
import com.rsa.certj.CertJ;
import com.rsa.certj.DatabaseService;
import com.rsa.certj.InvalidParameterException;
import com.rsa.certj.Provider;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509CRL;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.spi.db.DatabaseException;
import com.rsa.certj.spi.db.DatabaseInterface;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_Signature;

class FlatFileDBTest {
    /**
     * This passphrase protects the stored private keys, and reopening with a different one must
     * not yield them.
     */
    private static final char[] PASS = "open sesame".toCharArray();
    private static final byte[] DATA = "to be signed".getBytes();
    private static TestPki.Chain chain;
    private static X509Certificate ca;
    private static X509Certificate leaf;
    /**
     * The two CRLs come from the same CA with different times, days(-10) and days(-2), so the
     * time-based CRL selection can pick between them.
     */
    private static X509CRL olderCrl;
    private static X509CRL newerCrl;
    /**
     * The JCA keys are converted to JSAFE keys from their encoded form, because the database
     * stores and returns JSAFE_PrivateKey objects.
     */
    private static JSAFE_PrivateKey leafPrivate;
    private static JSAFE_PrivateKey caPrivate;
    private static JSAFE_PublicKey caPublic;

    @TempDir
    Path dir;

    @BeforeAll
    static void makeObjects() throws Exception {
        chain = new TestPki.Chain("Flat File", days(-1), days(30));
        ca = new X509Certificate(chain.ca, 0, 0);
        leaf = new X509Certificate(chain.leaf, 0, 0);
        olderCrl = new X509CRL(TestPki.crl(chain.caName, chain.caKeys.getPrivate(), days(-10)), 0, 0);
        newerCrl = new X509CRL(TestPki.crl(chain.caName, chain.caKeys.getPrivate(), days(-2), 3), 0, 0);
        leafPrivate = JSAFE_PrivateKey.getInstance(chain.leafKeys.getPrivate().getEncoded(), 0, "Java");
        caPrivate = JSAFE_PrivateKey.getInstance(chain.caKeys.getPrivate().getEncoded(), 0, "Java");
        caPublic = JSAFE_PublicKey.getInstance(chain.caKeys.getPublic().getEncoded(), 0, "Java");
    }

    private File folder() {
        return dir.resolve("db").toFile();
    }

    private DatabaseInterface open(char[] passphrase) throws Exception {
        FlatFileDB provider = new FlatFileDB("flat", folder().getPath(), passphrase);
        // The provider is instantiated against a CertJ with no providers, and the result is cast
        // to DatabaseInterface to call the database methods directly.
        return (DatabaseInterface) provider.instantiate(new CertJ(new Provider[0]));
    }

    /**
     * Stores two certificates and two CRLs, the leaf's key under its certificate, and the CA's key
     * under its public key, so both key lookup paths have an entry.
     */
    private DatabaseInterface filled() throws Exception {
        FlatFileDB.create(folder().getPath());
        DatabaseInterface db = open(PASS);
        db.insertCertificate(ca);
        db.insertCertificate(leaf);
        db.insertCRL(olderCrl);
        db.insertCRL(newerCrl);
        db.insertPrivateKeyByCertificate(leaf, leafPrivate);
        db.insertPrivateKeyByPublicKey(caPublic, caPrivate);
        return db;
    }

    /**
     * Signs DATA with the JSAFE key and verifies it with the JCA public key, so the result is true
     * only when the stored key is the private half of publicKey.
     */
    private static boolean signsFor(JSAFE_PrivateKey key, PublicKey publicKey) throws Exception {
        JSAFE_Signature signer = JSAFE_Signature.getInstance("SHA1/RSA/PKCS1Block01Pad", "Java");
        signer.signInit(key, null);
        signer.signUpdate(DATA, 0, DATA.length);
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(publicKey);
        verifier.update(DATA);
        return verifier.verify(signer.signFinal());
    }

    /**
     * File.list returns null when the subfolder does not exist.
     */
    private String[] files(String sub) {
        return new File(folder(), sub).list();
    }

    @Test
    void keepsCertificatesCrlsAndKeysInAFolder() throws Exception {
        assertTrue(FlatFileDB.create(folder().getPath()));
        DatabaseInterface db = open(PASS);
        db.insertCertificate(ca);
        db.insertCertificate(leaf);
        db.insertCRL(newerCrl);
        db.insertPrivateKeyByCertificate(leaf, leafPrivate);

        Vector found = new Vector();
        // A serial given as the single byte 3 finds the leaf under the leaf's issuer name.
        assertEquals(1, db.selectCertificateByIssuerAndSerialNumber(leaf.getIssuerName(), new byte[] {3}, found));
        assertEquals(List.of(leaf), found);
        // A second handle opened on the same folder reads the key back, so it was written to disk.
        assertTrue(signsFor(open(PASS).selectPrivateKeyByCertificate(leaf), chain.leafKeys.getPublic()));
        assertTrue(FlatFileDB.delete(folder().getPath()));
        assertFalse(folder().exists());
        // The first delete returns true and removes the folder, and a second delete on the missing
        // folder returns false.
        assertFalse(FlatFileDB.delete(folder().getPath()));
    }

    @Test
    void certificatesAreFoundByIssuerAndSerialSubjectOrExtensions() throws Exception {
        DatabaseInterface db = filled();
        // Inserting the leaf a second time does not add a file; the certs folder still holds 2
        // files below.
        db.insertCertificate(leaf);
        X500Name caName = ca.getSubjectName();
        X500Name organisation = new X500Name(TestPki.name("O=Lan Retro Test").getEncoded(), 0, 0);

        Vector result = new Vector();
        // No certificate under the CA's name has serial 4, so the result is 0.
        assertEquals(0, db.selectCertificateByIssuerAndSerialNumber(caName, new byte[] {4}, result));
        assertEquals(1, db.selectCertificateBySubject(caName, result));
        // Both calls report one match, yet afterwards the Vector still holds ca only once.
        assertEquals(1, db.selectCertificateBySubject(caName, result));
        assertEquals(List.of(ca), result);
        // A name made of the organization alone matches no subject here, so the result is 0.
        assertEquals(0, db.selectCertificateBySubject(organisation, result));

        result.clear();
        // A null name leaves only the extensions to match, and they select the leaf alone.
        assertEquals(1, db.selectCertificateByExtensions(null, leaf.getExtensions(), result));
        assertEquals(List.of(leaf), result);
        // The CA name combined with the leaf's extensions matches nothing, so both conditions must
        // hold together.
        assertEquals(0, db.selectCertificateByExtensions(caName, leaf.getExtensions(), result));
        // The organization-only name with null extensions finds both certificates here, unlike in
        // selectCertificateBySubject above.
        assertEquals(2, db.selectCertificateByExtensions(organisation, null, result));
        assertEquals(Set.of(ca, leaf), Set.copyOf(result));
        assertEquals(2, files("certs").length);

        // The same folder is reached through the File-taking constructor and CertJ's bound
        // service, and the service finds the leaf by its serial.
        DatabaseService service = (DatabaseService) new CertJ(new Provider[] {
            new FlatFileDB("flat", folder(), PASS)}).bindServices(1);
        result.clear();
        assertEquals(1, service.selectCertificateByIssuerAndSerialNumber(caName, leaf.getSerialNumber(), result));
        assertEquals(List.of(leaf), result);
    }

    @Test
    void theNewestCrlNotAfterTheTimeIsSelected() throws Exception {
        DatabaseInterface db = filled();
        X500Name issuer = ca.getSubjectName();

        Vector result = new Vector();
        // At days(-20) neither CRL exists yet, since they date from days(-10) and days(-2).
        assertEquals(0, db.selectCRLByIssuerAndTime(issuer, days(-20), result));
        // At days(-5) only the older CRL is not after the time, so it is the one returned.
        assertEquals(1, db.selectCRLByIssuerAndTime(issuer, days(-5), result));
        assertEquals(List.of(olderCrl), result);
        result.clear();
        // At days(0) both qualify and only the newest one is returned.
        assertEquals(1, db.selectCRLByIssuerAndTime(issuer, days(0), result));
        assertEquals(List.of(newerCrl), result);
        // The leaf issues no CRL, so there is no match.
        assertEquals(0, db.selectCRLByIssuerAndTime(leaf.getSubjectName(), days(0), result));
    }

    @Test
    void iteratorsVisitEveryEntryOnce() throws Exception {
        DatabaseInterface db = filled();

        // Each iteration starts with firstX, then calls nextX while hasMoreX is true, so every
        // entry should appear exactly once.
        List<Object> certs = new ArrayList<>(List.of(db.firstCertificate()));
        while (db.hasMoreCertificates()) {
            certs.add(db.nextCertificate());
        }
        List<Object> crls = new ArrayList<>(List.of(db.firstCRL()));
        while (db.hasMoreCRLs()) {
            crls.add(db.nextCRL());
        }
        List<JSAFE_PrivateKey> keys = new ArrayList<>(List.of(db.firstPrivateKey()));
        while (db.hasMorePrivateKeys()) {
            keys.add(db.nextPrivateKey());
        }

        assertEquals(2, certs.size());
        assertEquals(Set.of(ca, leaf), Set.copyOf(certs));
        assertEquals(2, crls.size());
        assertEquals(Set.of(olderCrl, newerCrl), Set.copyOf(crls));
        assertEquals(2, keys.size());
        // XOR holds only if exactly one of the two keys signs for the leaf, the other being the CA
        // key.
        assertTrue(signsFor(keys.get(0), chain.leafKeys.getPublic()) ^ signsFor(keys.get(1), chain.leafKeys.getPublic()));
        // Calling next after the last entry returns null rather than throwing.
        assertNull(db.nextCertificate());
        assertNull(db.nextCRL());
        assertNull(db.nextPrivateKey());
    }

    @Test
    void privateKeysAreStoredEncryptedUnderThePassPhrase() throws Exception {
        filled();
        // The database is reopened from disk with a separate copy of the same passphrase.
        DatabaseInterface reopened = open(PASS.clone());

        assertTrue(signsFor(reopened.selectPrivateKeyByCertificate(leaf), chain.leafKeys.getPublic()));
        assertTrue(signsFor(reopened.selectPrivateKeyByPublicKey(caPublic), chain.caKeys.getPublic()));
        // The root was never stored, so no key is found for it.
        assertNull(reopened.selectPrivateKeyByCertificate(new X509Certificate(chain.root, 0, 0)));
        // A wrong passphrase yields null rather than an exception.
        assertNull(open("open sesame!".toCharArray()).selectPrivateKeyByCertificate(leaf));
        byte[] pkcs8 = chain.leafKeys.getPrivate().getEncoded();
        // Every stored key file is scanned at each offset for the raw PKCS#8 bytes, and none may
        // contain them.
        for (String name : files("privs")) {
            byte[] stored = Files.readAllBytes(new File(new File(folder(), "privs"), name).toPath());
            for (int i = 0; i + pkcs8.length <= stored.length; i++) {
                assertFalse(Arrays.equals(stored, i, i + pkcs8.length, pkcs8, 0, pkcs8.length), name);
            }
        }
    }

    @Test
    void deletingAnEntryRemovesThatEntryOnly() throws Exception {
        DatabaseInterface db = filled();
        // create returns false when the folder already exists.
        assertFalse(FlatFileDB.create(folder().getPath()));

        db.deleteCertificate(leaf.getIssuerName(), leaf.getSerialNumber());
        db.deleteCRL(olderCrl.getIssuerName(), olderCrl.getThisUpdate());
        db.deletePrivateKeyByCertificate(leaf);

        assertEquals(ca, db.firstCertificate());
        assertFalse(db.hasMoreCertificates());
        assertEquals(newerCrl, db.firstCRL());
        assertFalse(db.hasMoreCRLs());
        assertNull(db.selectPrivateKeyByCertificate(leaf));
        assertTrue(signsFor(db.firstPrivateKey(), chain.caKeys.getPublic()));
        assertFalse(db.hasMorePrivateKeys());
        // The CA key remains, stored by public key, and one file remains in pubs.
        assertEquals(1, files("pubs").length);
        db.deletePrivateKeyByPublicKey(caPublic);
        // The privs folder still exists after the last key is deleted, so list returns an empty
        // array, not null.
        assertArrayEquals(new String[0], files("privs"));
    }

    @Test
    void anOddBaseNameLengthNamesFilesThatLookupsFind() throws Exception {
        FlatFileDB.create(folder());
        // This provider is built with the extra arguments 7 and 0 in place of the constructor used
        // elsewhere.
        DatabaseInterface db = (DatabaseInterface) new FlatFileDB("flat", folder(), PASS, 7, 0)
            .instantiate(new CertJ(new Provider[0]));
        db.insertCertificate(leaf);
        db.insertCertificate(leaf);
        db.insertPrivateKeyByCertificate(leaf, leafPrivate);

        // Two inserts of the same certificate still give one file, and both lookups below find it
        // by name.
        assertEquals(1, files("certs").length);
        assertEquals(1, db.selectCertificateByIssuerAndSerialNumber(leaf.getIssuerName(), leaf.getSerialNumber(), new Vector()));
        assertTrue(signsFor(db.selectPrivateKeyByCertificate(leaf), chain.leafKeys.getPublic()));
    }

    @Test
    void missingArgumentsAreRefused() throws Exception {
        // Null arguments are refused in two ways: the static and constructor checks throw
        // InvalidParameterException, while the database methods throw DatabaseException.
        assertThrows(InvalidParameterException.class, () -> FlatFileDB.create((String) null));
        assertThrows(InvalidParameterException.class, () -> new FlatFileDB("flat", folder().getPath(), null));
        DatabaseInterface db = open(PASS);
        assertThrows(DatabaseException.class, () -> db.insertCertificate(null));
        assertThrows(DatabaseException.class, () -> db.insertPrivateKeyByPublicKey(caPublic, null));
        assertThrows(DatabaseException.class, () -> db.selectCertificateByExtensions(null, null, new Vector()));
    }

}
