/*
 * Tests that GfsPkcs7SignedFile verifies CMS signed files built by TestPki, using one shared
 * chain, files written into a temporary folder, a fresh CertJ for every verify call and a trusted
 * list holding at most the chain root. Each way a file can fail maps to its own exception type.
 * Restrictions that do not match the signer and a signer certificate that has expired both give
 * BadCertException, a chain that stops at an untrusted root gives BadChainException, and changed
 * content gives BadSigException. Further tests cover detached data supplied through
 * setExternalDataFile, reading the signing time back, and accepting signers listed in a LOTS file.
 */
package com.lanretro.gfs;

import static com.lanretro.TestPki.days;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanretro.TestPki;
import com.rsa.certj.CertJ;
import com.rsa.certj.Provider;
import com.rsa.certj.provider.db.MemoryDB;

/**
 * Verifying PKCS#7 signed files: signature, chain to a trusted root, expiry at the signing time,
 * restrictions, detached data, signing times and LOTS lists.
 */
class GfsPkcs7SignedFileTest {
    /** Longer than the 4096-byte pieces GfsPkcs7SignedFile reads a signed file in. */
    private static final byte[] CONTENT = ("[Definitions]\n" + "entry=signed definition data\n".repeat(200))
        .getBytes(StandardCharsets.US_ASCII);
    /**
     * Shared by every test and built once in makeChain, so all signed files use the same keys and
     * certificates.
     */
    private static TestPki.Chain chain;

    @TempDir
    Path dir;

    @BeforeAll
    static void makeChain() throws Exception {
        // The chain is given the bounds days(-30) and days(365), and the test signs every file
        // with the current time.
        chain = new TestPki.Chain("J3", days(-30), days(365));
    }

    /**
     * Every call builds a new CertJ over its own in-memory database, so nothing stored by one
     * verify call is seen by the next.
     */
    private static CertJ certJ() throws Exception {
        return new CertJ(new Provider[] {new MemoryDB("db")});
    }

    /**
     * Loads the root's DER bytes into a GfsCert and returns it as a one-element Vector, which
     * verify takes as the list of trusted roots.
     */
    private static Vector<GfsCert> trusted(byte[] root) throws Exception {
        GfsCert cert = new GfsCert();
        cert.loadFromMemory(null, root);
        Vector<GfsCert> certs = new Vector<>();
        certs.addElement(cert);
        return certs;
    }

    /** Restrictions with one set: the subject's organization. */
    private static GfsCertRestrictions organization(String org) throws Exception {
        GfsDistinguishedName subject = new GfsDistinguishedName();
        subject.addOrg(org, GfsDistinguishedName.PRINT_STRING);
        GfsCertFields fields = new GfsCertFields();
        fields.setSubjectDN(subject);
        GfsCertRestrictions restrictions = new GfsCertRestrictions();
        // Only the subject organization is set, so the check in
        // verifiesTheChainToATrustedRootAndRefusesWhatFails turns on the O value alone.
        restrictions.addRestriction(fields);
        return restrictions;
    }

    /**
     * The subject and issuer names are equal and the certificate is signed with the private half
     * of the same pair, so it verifies under its own key.
     */
    private static byte[] selfSigned(String cn, KeyPair keys, long serial) throws Exception {
        return TestPki.cert(TestPki.name("O=Lan Retro Test", "CN=" + cn), keys.getPublic(),
            TestPki.name("O=Lan Retro Test", "CN=" + cn), keys.getPrivate(), serial, days(-1), days(365));
    }

    /** A file signed by the leaf of the chain, carrying the leaf and its CA, signed now. */
    private Path signed(String name, boolean detached) throws Exception {
        // Embeds the leaf and the CA but not the root, so verification succeeds only when the
        // trusted list supplies the root.
        return signed(name, detached, chain.leafKeys.getPrivate(), chain.leaf, new Date(), chain.leaf, chain.ca);
    }

    private Path signed(String name, boolean detached, PrivateKey key, byte[] signer, Date time, byte[]... certs)
            throws Exception {
        // When detached is false the content is embedded in the CMS bytes, and when it is true the
        // data must be supplied separately.
        return Files.write(dir.resolve(name), TestPki.signCms(CONTENT, detached, key, signer, time, certs));
    }

    @Test
    void verifiesTheChainToATrustedRootAndRefusesWhatFails() throws Exception {
        Path path = signed("defs.p7", false);
        GfsPkcs7SignedFile file = new GfsPkcs7SignedFile(path.toString());
        // This passes because the leaf's subject carries O=Lan Retro Test, which matches the
        // single restriction.
        file.verify(certJ(), organization("Lan Retro Test"), trusted(chain.root));
        // GetSigner renders the leaf subject with CN first and O last.
        assertEquals("CN=J3 Signer, OU=Signing, O=Lan Retro Test", file.GetSigner());
        // The same valid file is refused once the restriction names an organization the signer
        // does not have.
        assertThrows(BadCertException.class, () -> file.verify(certJ(), organization("Other Org"), trusted(chain.root)));

        // This self-signed root uses the leaf's keys with serial 9, and it is the only trusted
        // entry, so the embedded CA does not chain to it.
        byte[] otherRoot = selfSigned("J3 Other Root", chain.leafKeys, 9);
        assertThrows(BadChainException.class, () -> file.verify(certJ(), new GfsCertRestrictions(), trusted(otherRoot)));

        // This certificate keeps the leaf's name and key and is issued by the CA, but it stops
        // being valid at days(-10), before the file is signed now.
        byte[] expired = TestPki.cert(chain.leafName, chain.leafKeys.getPublic(), chain.caName,
            chain.caKeys.getPrivate(), 4, days(-30), days(-10));
        GfsPkcs7SignedFile late = new GfsPkcs7SignedFile(
            signed("late.p7", false, chain.leafKeys.getPrivate(), expired, new Date(), expired, chain.ca).toString());
        assertThrows(BadCertException.class, () -> late.verify(certJ(), new GfsCertRestrictions(), trusted(chain.root)));

        byte[] der = Files.readAllBytes(path);
        // ISO-8859-1 maps each byte to exactly one char, so the string index is also the byte
        // index. Adding one skips the '[' and lands on 'D' (0x44), which XOR 1 turns into 'E'
        // (0x45).
        der[new String(der, StandardCharsets.ISO_8859_1).indexOf("[Definitions]") + 1] ^= 1; // in the content
        Files.write(path, der);
        // The chain and restrictions are unchanged, so only the content digest can fail, giving
        // BadSigException.
        assertThrows(BadSigException.class, () -> file.verify(certJ(), new GfsCertRestrictions(), trusted(chain.root)));
    }

    @Test
    void verifiesADetachedSignatureOverItsDataFile() throws Exception {
        Path data = Files.write(dir.resolve("defs.dat"), CONTENT);
        GfsPkcs7SignedFile file = new GfsPkcs7SignedFile(signed("defs.sig", true).toString());
        // The .sig file holds no content, so the digest is checked over this separate data file.
        file.setExternalDataFile(data.toString());
        file.verify(certJ(), new GfsCertRestrictions(), trusted(chain.root));
        // Rewriting the data after a successful verify makes the same file object fail, which
        // shows each verify call reads the data again.
        Files.write(data, "[Definitions]\nversion=2\n".getBytes(StandardCharsets.US_ASCII));
        assertThrows(BadSigException.class, () -> file.verify(certJ(), new GfsCertRestrictions(), trusted(chain.root)));
    }

    @Test
    void readsTheSigningTime() throws Exception {
        // One hour ago with the milliseconds dropped, so the time read back from the file can
        // equal this Date exactly.
        Date time = new Date((System.currentTimeMillis() / 1000 - 3600) * 1000);
        GfsPkcs7SignedFile file = new GfsPkcs7SignedFile(
            signed("time.p7", false, chain.leafKeys.getPrivate(), chain.leaf, time, chain.leaf, chain.ca).toString());
        // Exactly one signing time is expected, and it is the one the file was signed with.
        assertEquals(List.of(time), file.getSigningTimes(certJ(), trusted(chain.root)));
    }

    @Test
    void aSignerListedInTheLotsFilePassesAndAnUnlistedOneFails() throws Throwable {
        // The LOTS branch checks the signer certificate under its own key: self-signed signers.
        byte[] listed = selfSigned("J6 Listed", chain.leafKeys, 10);
        // This signer is self-signed under the CA's keys with serial 11 and is left out of the
        // LOTS file.
        byte[] unlisted = selfSigned("J6 Unlisted", chain.caKeys, 11);
        // GfsLOTSFileTest.lots builds the list from the chain and the listed certificate only.
        String lots = Files.write(dir.resolve("signers.lots"), GfsLOTSFileTest.lots(chain, listed)).toString();
        GfsPkcs7SignedFile good = new GfsPkcs7SignedFile(
            signed("good.p7", false, chain.leafKeys.getPrivate(), listed, new Date(), listed).toString());
        GfsPkcs7SignedFile bad = new GfsPkcs7SignedFile(
            signed("bad.p7", false, chain.caKeys.getPrivate(), unlisted, new Date(), unlisted).toString());
        good.setLOTSFile(lots);
        bad.setLOTSFile(lots);
        // Both checks run inside GfsLOTSFileTest.withCacerts, given a home folder under the
        // temporary folder and the chain root.
        GfsLOTSFileTest.withCacerts(dir.resolve("home"), chain.root, () -> {
            // The trusted list is empty, so acceptance here depends on the LOTS file naming the
            // signer.
            good.verify(certJ(), new GfsCertRestrictions(), new Vector());
            assertThrows(SecurityLibException.class, () -> bad.verify(certJ(), new GfsCertRestrictions(), new Vector()));
        });
    }
}
