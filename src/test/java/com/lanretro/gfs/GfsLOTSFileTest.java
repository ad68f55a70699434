/*
 * Tests loading LOTS files, a short binary header followed by Base64 CMS signed data listing
 * certificates, and the GfsLOTSFile main program that prints them. lots() builds a file signed by
 * a TestPki chain's leaf, and withCacerts points java.home at a temporary folder whose cacerts
 * holds one chosen root, so trust rests on that root alone. The chain is made once for the class.
 */
package com.lanretro.gfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import com.lanretro.TestPki;

/**
 * Loading LOTS files: the signer must chain to a root in the JDK's cacerts.
 */
class GfsLOTSFileTest {
    /**
     * Shared by both tests; its leaf is valid from yesterday for a year.
     */
    private static TestPki.Chain chain;

    @TempDir
    Path dir;

    @BeforeAll
    static void makeChain() throws Exception {
        chain = new TestPki.Chain("J7", TestPki.days(-1), TestPki.days(365));
    }

    /**
     * A LOTS file listing the certificates: "SYMLOTS", version 1.0, a little-endian size, then the
     * Base64 of signed data (by the chain's leaf, carrying the leaf and its CA) whose content is a
     * certificates-only PKCS#7 message.
     */
    static byte[] lots(TestPki.Chain signer, byte[]... listed) throws Exception {
        CMSSignedDataGenerator list = new CMSSignedDataGenerator();
        for (byte[] cert : listed) {
            list.addCertificate(new X509CertificateHolder(cert));
        }
        // The inner message has no signers and no content, only the listed certificates.
        byte[] inner = list.generate(new CMSAbsentContent()).getEncoded();
        // Encapsulated signed data by the leaf, carrying leaf and CA but not the root, which must
        // come from cacerts.
        byte[] outer = TestPki.signCms(inner, false, signer.leafKeys.getPrivate(), signer.leaf, new Date(),
            signer.leaf, signer.ca);
        // The MIME encoder breaks lines every 76 characters, so the payload contains CRLF pairs.
        byte[] base64 = Base64.getMimeEncoder().encode(outer);
        // Header: 7 ASCII magic bytes, version shorts 1 and 0 written big-endian, then the Base64
        // length as a little-endian int: 7 + 2 + 2 + 4 = 15 bytes. order() switches byte order
        // only for the int and after.
        return ByteBuffer.allocate(15 + base64.length).put("SYMLOTS".getBytes(StandardCharsets.US_ASCII))
            .putShort((short) 1).putShort((short) 0).order(ByteOrder.LITTLE_ENDIAN).putInt(base64.length)
            .put(base64).array();
    }

    /** Runs the body while java.home is a folder whose lib/security/cacerts holds only the root. */
    static void withCacerts(Path home, byte[] root, Executable body) throws Throwable {
        KeyStore.getDefaultType(); // Security reads its settings from the real java.home first
        // An empty PKCS12 store; load(null, null) initializes it without reading anything.
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("root",
            CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(root)));
        // Certificates left unencrypted and no MAC: the store then loads with a null password.
        String[] names = {"keystore.pkcs12.certProtectionAlgorithm", "keystore.pkcs12.macAlgorithm", "java.home"};
        // Old values are saved so the finally block restores them, clearing those that were unset
        // since setProperty rejects null.
        String[] saved = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            saved[i] = System.getProperty(names[i]);
        }
        try {
            // These must be set before store() writes the file, which is then readable without a
            // password.
            System.setProperty(names[0], "NONE");
            System.setProperty(names[1], "NONE");
            Path security = Files.createDirectories(home.resolve("lib").resolve("security"));
            try (OutputStream out = Files.newOutputStream(security.resolve("cacerts"))) {
                store.store(out, new char[0]);
            }
            // Set after writing and only around body, so code in body reading java.home's cacerts
            // finds the temporary one.
            System.setProperty("java.home", home.toString());
            body.execute();
        } finally {
            for (int i = 0; i < names.length; i++) {
                if (saved[i] == null) {
                    System.clearProperty(names[i]);
                } else {
                    System.setProperty(names[i], saved[i]);
                }
            }
        }
    }

    @Test
    void loadsTheListAndTheProgramPrintsIt() throws Throwable {
        // The list holds the CA and the leaf, so two certificates load.
        String file = Files.write(dir.resolve("list.lots"), lots(chain, chain.ca, chain.leaf)).toString();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        withCacerts(dir.resolve("home"), chain.root, () -> {
            GfsLOTSFile lots = new GfsLOTSFile(file);
            lots.load();
            assertEquals(2, lots.getX509Certificates().length);
            // System.out is redirected only around main and restored even if main throws.
            PrintStream out = System.out;
            System.setOut(new PrintStream(printed, true));
            try {
                GfsLOTSFile.main(new String[] {file});
            } finally {
                System.setOut(out);
            }
        });
        String text = printed.toString();
        // main numbers each certificate and prints its subject with the most specific attribute
        // first; no "Exception" text means main reported no error.
        assertTrue(text.contains("...CERT#1"), text);
        assertTrue(text.contains("Subject: CN=J7 Signer, OU=Signing, O=Lan Retro Test"), text);
        assertTrue(text.contains("Subject: CN=J7 Signing CA, O=Lan Retro Test"), text);
        assertFalse(text.contains("Exception"), text);
    }

    @Test
    void refusesAFileThatIsNotLotsAndOneWhoseSignerIsNotTrusted() throws Throwable {
        // Starts with a different magic, so loading stops at the header check.
        String notLots = Files.write(dir.resolve("plain.lots"), "SOMEFILE and more bytes".getBytes()).toString();
        String untrusted = Files.write(dir.resolve("untrusted.lots"), lots(chain, chain.ca)).toString();
        // cacerts holds a root that did not issue the LOTS signer's chain
        byte[] otherRoot = TestPki.cert(TestPki.name("CN=J7 Other Root"), chain.leafKeys.getPublic(),
            TestPki.name("CN=J7 Other Root"), chain.leafKeys.getPrivate(), 9, TestPki.days(-1), TestPki.days(365));
        // This root is self-signed with the leaf's key pair and never issued the CA, so the chain
        // cannot reach it.
        withCacerts(dir.resolve("home"), otherRoot, () -> {
            BadDataException e = assertThrows(BadDataException.class, () -> new GfsLOTSFile(notLots).load());
            assertTrue(e.getMessage().contains("Not a LOTS file"));
            // A well-formed file fails only on trust, with its own message.
            e = assertThrows(BadDataException.class, () -> new GfsLOTSFile(untrusted).load());
            assertTrue(e.getMessage().contains("LOTS signer not trusted"));
        });
    }
}
