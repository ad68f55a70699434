/*
 * Tests how certificate fields are checked against restrictions: GfsCertFields.includesAll says
 * whether a certificate holds every field a restriction sets, and
 * GfsCertRestrictions.findRestriction picks the single restriction that fits a certificate and
 * copies it out. The shared fixture is a TestPki chain read through Cert-J; includesAll takes the
 * issuer key and then the subject key, against which key identifiers in SHA-1 mode are checked.
 * Each check starts from an empty GfsCertFields, which any certificate passes, and sets just the
 * fields under test. The last test signs a file under fixed names and verifies it against two
 * predefined restriction sets.
 */
package com.lanretro.gfs;

import static com.lanretro.TestPki.days;
import static com.lanretro.TestPki.name;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanretro.TestPki;
import com.rsa.certj.CertJ;
import com.rsa.certj.Provider;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.provider.db.MemoryDB;
import com.rsa.jsafe.JSAFE_PublicKey;

class GfsCertRestrictionsTest {
    /**
     * Short alias for the PrintableString type code used by every name built here.
     */
    private static final int PRINT = GfsDistinguishedName.PRINT_STRING;
    /**
     * Built with no providers for all parsing and matching tests; the verify test makes its own
     * with an in-memory database.
     */
    private static CertJ certJ;
    private static TestPki.Chain chain;
    private static GfsCert leaf;
    private static GfsCert ca;
    private static JSAFE_PublicKey caKey;
    private static JSAFE_PublicKey leafKey;

    @BeforeAll
    static void makeCertificates() throws Exception {
        certJ = new CertJ(new Provider[0]);
        // The leaf is valid from yesterday for 30 days, so it is current whenever the tests run.
        chain = new TestPki.Chain("Restrict", days(-1), days(30));
        leaf = load(chain.leaf);
        // The leaf is read through loadFromMemory and the CA through the X509Certificate
        // constructor; both yield a GfsCert with fields and a public key.
        ca = new GfsCert(new X509Certificate(chain.ca, 0, 0));
        caKey = ca.getPublicKey();
        leafKey = leaf.getPublicKey();
    }

    /**
     * The organization takes the given string type; the common name, when given, is always
     * PrintableString.
     */
    private static GfsDistinguishedName dn(int type, String org, String commonName) throws Exception {
        GfsDistinguishedName name = new GfsDistinguishedName();
        name.addOrg(org, type);
        if (commonName != null) {
            name.addCommonName(commonName, PRINT);
        }
        return name;
    }

    /** Everything the chain's leaf holds, with its key identifiers as SHA-1s of the keys. */
    private static GfsCertFields leafRestriction() throws Exception {
        // Mirrors the chain's leaf exactly, so each test can change one field and see it alone
        // decide the outcome.
        GfsCertFields fields = new GfsCertFields();
        // The single byte 3 is the serial TestPki.Chain gives its leaf.
        fields.setSerialNumber(new GfsSerialNumber(new byte[] {3}));
        fields.setSubjectDN(dn(PRINT, "Lan Retro Test", "Restrict Signer"));
        fields.setIssuerDN(dn(PRINT, "Lan Retro Test", "Restrict Signing CA"));
        GfsBasicConstraints constraints = new GfsBasicConstraints();
        // Arguments are critical, CA and path length: the leaf's constraint is non-critical, not a
        // CA, with no length.
        constraints.set(false, false, -1);
        fields.setBasicConstraints(constraints);
        GfsKeyUsage usage = new GfsKeyUsage();
        usage.setCritical(true);
        usage.set(GfsKeyUsage.DIGITAL_SIGNATURE, true);
        usage.set(GfsKeyUsage.NON_REPUDIATION, true);
        fields.setKeyUsage(usage);
        GfsKeyIdentifier sha1OfKey = new GfsKeyIdentifier();
        // One SHA-1-mode identifier serves both slots: as authority key id it is checked against
        // the issuer key, as subject key id against the subject key.
        sha1OfKey.setMode(true);
        fields.setAuthorityKeyId(sha1OfKey);
        fields.setSubjectKeyId(sha1OfKey);
        return fields;
    }

    /**
     * Lets the lambdas below call methods that throw checked exceptions.
     */
    private interface Change {
        void apply(GfsCertFields restriction) throws Exception;
    }

    /** Whether the certificate includes a restriction made by the change from an empty one. */
    private static boolean passes(GfsCert cert, Change change) throws Exception {
        GfsCertFields restriction = new GfsCertFields();
        change.apply(restriction);
        // caKey goes first as the issuer key and leafKey second as the subject key, whatever
        // certificate is being checked.
        return cert.getCertFields().includesAll(certJ, restriction, caKey, leafKey);
    }

    private static boolean leafPasses(Change change) throws Exception {
        // Starts from the full leaf restriction and then applies the change, so the change alone
        // turns a pass into a failure.
        return passes(leaf, r -> {
            r.setEqualTo(leafRestriction());
            change.apply(r);
        });
    }

    private static GfsCert load(byte[] der) throws Exception {
        GfsCert cert = new GfsCert();
        cert.loadFromMemory(certJ, der);
        return cert;
    }

    @Test
    void aCertificateHoldingEveryRestrictedFieldPasses() throws Exception {
        GfsCertRestrictions restrictions = new GfsCertRestrictions();
        restrictions.addRestriction(leafRestriction());
        GfsCertFields found = new GfsCertFields();

        // findRestriction copies the matching restriction into found, which the leaf then
        // satisfies.
        assertTrue(restrictions.findRestriction(certJ, leaf, found));
        assertTrue(leaf.getCertFields().includesAll(certJ, found, caKey, leafKey));
    }

    @Test
    void aCertificateMissingAnyRestrictedFieldFails() throws Exception {
        // Each change makes one field disagree: serial 4 for 3, an extra CN the subject lacks, an
        // OU the issuer lacks, a critical flag, a CA flag, non-critical usage and an extra usage
        // bit.
        assertFalse(leafPasses(r -> r.getSerialNumber().set(new byte[] {4})));
        assertFalse(leafPasses(r -> r.getSubjectDN().addCommonName("Restrict Signing CA", PRINT)));
        assertFalse(leafPasses(r -> r.getIssuerDN().addOrgUnit("Signing", PRINT)));
        assertFalse(leafPasses(r -> r.getBasicConstraints().set(true, false, -1)));
        assertFalse(leafPasses(r -> r.getBasicConstraints().set(false, true, -1)));
        // Criticality must match exactly: a non-critical restriction fails against the leaf's
        // critical key usage.
        assertFalse(leafPasses(r -> r.getKeyUsage().setCritical(false)));
        assertFalse(leafPasses(r -> r.getKeyUsage().set(GfsKeyUsage.KEY_CERT_SIGN, true)));
        // Swapping in the wrong key for either position fails the SHA-1 identifier checks, so the
        // order issuer then subject matters.
        assertFalse(leaf.getCertFields().includesAll(certJ, leafRestriction(), leafKey, leafKey));
        assertFalse(leaf.getCertFields().includesAll(certJ, leafRestriction(), caKey, caKey));
    }

    @Test
    void pathLengthCountsForCasAndCopiedKeyIdentifiersCompareByBytes() throws Exception {
        // The path length must be equal, not merely within a limit: the CA's 0 passes and 1 fails.
        assertTrue(passes(ca, r -> r.getBasicConstraints().set(true, true, 0)));
        assertFalse(passes(ca, r -> r.getBasicConstraints().set(true, true, 1)));
        // Identifiers taken from a certificate carry bytes rather than SHA-1 mode and compare byte
        // for byte; the CA's differ from the leaf's.
        assertTrue(passes(leaf, r -> r.setSubjectKeyId(leaf.getCertFields().getSubjectKeyId())));
        assertFalse(passes(leaf, r -> r.setSubjectKeyId(ca.getCertFields().getSubjectKeyId())));
    }

    @Test
    void aCertificateWithoutAnExtensionFailsARestrictionOnIt() throws Exception {
        // Self-signed with no extensions at all.
        GfsCert bare = load(TestPki.cert(name("CN=Bare"), chain.leafKeys.getPublic(), name("CN=Bare"),
            chain.leafKeys.getPrivate(), 9, days(-1), days(1)));
        GfsCertFields full = leafRestriction();

        // An empty restriction passes, but a restriction on any absent extension fails rather than
        // being skipped.
        assertTrue(passes(bare, r -> { }));
        assertFalse(passes(bare, r -> r.setBasicConstraints(full.getBasicConstraints())));
        assertFalse(passes(bare, r -> r.setKeyUsage(full.getKeyUsage())));
        assertFalse(passes(bare, r -> r.setSubjectKeyId(full.getSubjectKeyId())));
    }

    @Test
    void aKeyIdentifierThatIsNoSha1FailsAKeyShaRestriction() throws Exception {
        // An 8-byte identifier, not the 20 bytes of a SHA-1, so it cannot equal the hash of the
        // key.
        Extension shortId = new Extension(Extension.subjectKeyIdentifier, false,
            new SubjectKeyIdentifier(new byte[] {0x41, 1, 2, 3, 4, 5, 6, 7}).getEncoded());
        GfsCert cert = load(TestPki.cert(name("CN=Short Id"), chain.leafKeys.getPublic(), name("CN=Short Id"),
            chain.leafKeys.getPrivate(), 10, days(-1), days(1), shortId));

        assertFalse(passes(cert, r -> r.setSubjectKeyId(leafRestriction().getSubjectKeyId())));
    }

    @Test
    void findRestrictionPicksBySubjectThenByIssuer() throws Exception {
        // The first restriction's subject is the CA's name, which the leaf lacks, so the leaf
        // restriction is the one found.
        GfsCertRestrictions bySubject = new GfsCertRestrictions();
        GfsCertFields other = new GfsCertFields();
        other.setSubjectDN(dn(PRINT, "Lan Retro Test", "Restrict Signing CA"));
        bySubject.addRestriction(other);
        bySubject.addRestriction(leafRestriction());
        GfsCertFields found = new GfsCertFields();
        assertTrue(bySubject.findRestriction(certJ, leaf, found));
        assertEquals("CN=Restrict Signer, O=Lan Retro Test", found.getSubjectDN().getLdapNameString());

        GfsCertRestrictions byIssuer = new GfsCertRestrictions();
        // Both subjects hold only the organization and so fit the leaf and the CA alike; the
        // issuer then decides, giving Signing CA for the leaf and Root for the CA.
        for (String issuer : new String[] {"Restrict Root", "Restrict Signing CA"}) {
            GfsCertFields fields = new GfsCertFields();
            fields.setSubjectDN(dn(PRINT, "Lan Retro Test", null));
            fields.setIssuerDN(dn(PRINT, "Lan Retro Test", issuer));
            byIssuer.addRestriction(fields);
        }
        assertTrue(byIssuer.findRestriction(certJ, leaf, found));
        assertEquals("CN=Restrict Signing CA, O=Lan Retro Test", found.getIssuerDN().getLdapNameString());
        assertTrue(byIssuer.findRestriction(certJ, ca, found));
        assertEquals("CN=Restrict Root, O=Lan Retro Test", found.getIssuerDN().getLdapNameString());
    }

    @Test
    void noMatchOrNoSingleBestMatchFindsNothingAndClearsTheResult() throws Exception {
        // none has a subject organization no certificate shares; twoAlike has two identical
        // matches and no single best.
        GfsCertRestrictions none = new GfsCertRestrictions();
        GfsCertFields stranger = new GfsCertFields();
        stranger.setSubjectDN(dn(PRINT, "Somebody Else", null));
        none.addRestriction(stranger);
        GfsCertRestrictions twoAlike = new GfsCertRestrictions();
        twoAlike.addRestriction(leafRestriction());
        twoAlike.addRestriction(leafRestriction());

        for (GfsCertRestrictions restrictions : new GfsCertRestrictions[] {none, twoAlike}) {
            // found starts filled, so the empty serial and DN show a failed search clears it.
            GfsCertFields found = leafRestriction();
            assertFalse(restrictions.findRestriction(certJ, leaf, found));
            assertNull(found.getSerialNumber().get());
            assertEquals("", found.getSubjectDN().getLdapNameString());
        }
    }

    @Test
    void aChainMadeForTheFirstPredefinedSetVerifiesWithItAndNotWithTheSecond(@TempDir Path dir) throws Exception {
        // The chain uses the fixed organization, CA and signer names the predefined sets look for,
        // and unlike TestPki.Chain marks its constraints and key usage non-critical.
        KeyPair rootKeys = TestPki.rsaKeys();
        KeyPair caKeys = TestPki.rsaKeys();
        KeyPair leafKeys = TestPki.rsaKeys();
        X500Name rootName = name("O=Symantec Corporation", "CN=Symantec Root CA");
        X500Name caName = name("O=Symantec Corporation", "CN=Code Signing CA");
        int caBits = KeyUsage.keyCertSign | KeyUsage.cRLSign;
        byte[] root = TestPki.cert(rootName, rootKeys.getPublic(), rootName, rootKeys.getPrivate(), 0, days(-10),
            days(10), TestPki.basicConstraints(false, true, -1), TestPki.keyUsage(false, caBits),
            TestPki.subjectKeyId(rootKeys.getPublic()));
        byte[] signingCa = TestPki.cert(caName, caKeys.getPublic(), rootName, rootKeys.getPrivate(), 1, days(-10),
            days(10), TestPki.basicConstraints(false, true, 0), TestPki.keyUsage(false, caBits),
            TestPki.subjectKeyId(caKeys.getPublic()), TestPki.authorityKeyId(rootKeys.getPublic()));
        byte[] signer = TestPki.cert(name("O=Symantec Corporation", "OU=SymSignature", "CN=Symantec Corporation"),
            leafKeys.getPublic(), caName, caKeys.getPrivate(), 5, days(-1), days(1),
            TestPki.basicConstraints(false, false, -1),
            TestPki.keyUsage(false, KeyUsage.digitalSignature | KeyUsage.nonRepudiation),
            TestPki.subjectKeyId(leafKeys.getPublic()), TestPki.authorityKeyId(caKeys.getPublic()));
        // The content is encapsulated, signed by the leaf and carries the leaf and the CA; the
        // root comes only from the trusted list.
        Path file = Files.write(dir.resolve("signed.p7"), TestPki.signCms("[Definitions]\n".getBytes(
            StandardCharsets.US_ASCII), false, leafKeys.getPrivate(), signer, new Date(), signer, signingCa));
        Vector<GfsCert> trusted = new Vector<>();
        trusted.add(load(root));
        GfsCertRestrictions first = new GfsCertRestrictions();
        // first is the set this chain is built to satisfy; second, the other predefined set, must
        // reject it.
        first.addSymCodeSigningEeChainRestrictions("");
        GfsCertRestrictions second = new GfsCertRestrictions();
        second.addSymCodeSigningEeChainRestrictionsCA2005("");

        GfsPkcs7SignedFile signed = new GfsPkcs7SignedFile(file.toString());
        // Each verify gets a new CertJ with an in-memory database; the first set verifies and the
        // second raises BadCertException.
        signed.verify(new CertJ(new Provider[] {new MemoryDB("db")}), first, trusted);
        assertThrows(BadCertException.class,
            () -> signed.verify(new CertJ(new Provider[] {new MemoryDB("db")}), second, trusted));
    }
}
