/*
 * Tests GfsGuardFile.isFileTrusted, which finds a file's base name in a guard INI and compares the
 * file's SHA-1 with the listed hex digests. Each test writes payload.bin in a temporary folder and
 * computes its SHA-1 as hex through GfsUtil.toHexString, then writes guard.ini with sections named
 * "File-" plus the base name, holding an active SHA1 entry and optionally SHA1_EXPIRED. Trust
 * shows as a normal return; refusal as FileExpiredException, FileNotTrustedException or
 * FileIoException.
 */
package com.lanretro.gfs;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GfsGuardFileTest {
    /**
     * A well-formed 40-digit hex value used as a digest that is not the payload's.
     */
    private static final String OTHER = "0123456789abcdef0123456789abcdef01234567";

    @TempDir
    Path dir;
    private Path file;
    private String sha1;

    @BeforeEach
    void makeFile() throws Exception {
        file = dir.resolve("payload.bin");
        Files.write(file, "guarded content\n".getBytes(StandardCharsets.US_ASCII));
        sha1 = GfsUtil.toHexString(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file)));
    }

    private String guard(String... lines) throws Exception {
        Path ini = dir.resolve("guard.ini");
        // Overwrites guard.ini on each call, lines joined with "\n" and encoded as ISO-8859-1.
        Files.writeString(ini, String.join("\n", lines), StandardCharsets.ISO_8859_1);
        return ini.toString();
    }

    private void check(String guardIni) throws Exception {
        new GfsGuardFile(guardIni).isFileTrusted(new GfsFile(file.toString()));
    }

    @Test
    void aFileWhoseSha1IsTheActiveEntryIsTrusted() throws Exception {
        // Only the payload's section counts; its active entry matches, so the expired entry is not
        // consulted.
        String ini = guard("[File-other.bin]", "SHA1=" + OTHER, "[File-payload.bin]", "SHA1=" + sha1,
            "SHA1_EXPIRED=" + OTHER);

        assertDoesNotThrow(() -> new GfsGuardFile(ini).isFileTrusted(new GfsFile(file.toString())));
        // the base name follows the last separator, whichever of '\' and '/' it is
        Path mixed = Files.copy(file, Files.createDirectory(dir.resolve("in\\folder")).resolve("payload.bin"));
        assertDoesNotThrow(() -> new GfsGuardFile(ini).isFileTrusted(new GfsFile(mixed.toString())));
    }

    @Test
    void anExpiredOrUnknownSha1IsNotTrusted() throws Exception {
        // A match only on SHA1_EXPIRED means expired; no match at all, or no expired entry, means
        // not trusted.
        assertThrows(FileExpiredException.class,
            () -> check(guard("[File-payload.bin]", "SHA1=" + OTHER, "SHA1_EXPIRED=" + sha1)));
        assertThrows(FileNotTrustedException.class,
            () -> check(guard("[File-payload.bin]", "SHA1=" + OTHER, "SHA1_EXPIRED=" + OTHER)));
        assertThrows(FileNotTrustedException.class,
            () -> check(guard("[File-payload.bin]", "SHA1=" + OTHER)));
    }

    @Test
    void aFileNotListedOrListedWithoutAUsableActiveEntryIsNotTrusted() throws Exception {
        // A matching digest under another name, a digest two digits too long, and a missing guard
        // file each give not trusted, not an I/O error.
        assertThrows(FileNotTrustedException.class, () -> check(guard("[File-other.bin]", "SHA1=" + sha1)));
        assertThrows(FileNotTrustedException.class, () -> check(guard("[File-payload.bin]", "SHA1=" + sha1 + "00")));
        assertThrows(FileNotTrustedException.class, () -> check(dir.resolve("no-guard.ini").toString()));
    }

    @Test
    void aCorruptActiveEntryMakesTheFileUntrustedNotAnError() throws Exception {
        // Non-hex characters in the active entry yield not trusted instead of a parse error.
        String corrupt = "zz" + sha1.substring(2);

        assertThrows(FileNotTrustedException.class, () -> check(guard("[File-payload.bin]", "SHA1=" + corrupt)));
    }

    @Test
    void aGuardedFileThatCannotBeReadIsAnIoError() throws Exception {
        String ini = guard("[File-gone.bin]", "SHA1=" + sha1);

        // The guard lists gone.bin but the file does not exist, so hashing it fails with
        // FileIoException.
        assertThrows(FileIoException.class,
            () -> new GfsGuardFile(ini).isFileTrusted(new GfsFile(dir.resolve("gone.bin").toString())));
    }
}
