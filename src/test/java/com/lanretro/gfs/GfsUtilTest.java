/*
 * Checks the GfsUtil helpers: hex text to bytes and back, memCmp over signed bytes, stack-trace
 * text, and removal of character 0xE0 from names only when os.name reports z/OS.
 */
package com.lanretro.gfs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.lanretro.TestPki;
import com.rsa.certj.cert.X500Name;

class GfsUtilTest {
    @Test
    void hexTextAndBytesConvertBothWays() throws Exception {
        // These values cover the edges: zero, the 0x0f to 0x10 digit rollover, the 0x7f to 0x80
        // sign change, and 0xff.
        byte[] bytes = {0x00, 0x0f, 0x10, 0x7f, (byte) 0x80, (byte) 0xff};

        String hex = GfsUtil.toHexString(bytes);
        assertEquals("000f107f80ff", hex);
        byte[] back = new byte[bytes.length];
        // Uppercase digits are accepted, and the return value is the number of bytes written.
        assertEquals(bytes.length, GfsUtil.convertHexStringToBin(hex.toUpperCase(), back));
        assertArrayEquals(bytes, back);
    }

    @Test
    void hexThatCannotFillTheBufferIsRefused() throws Exception {
        // "abc" has an odd digit count and "aabbcc" holds three bytes for a two-byte buffer; both
        // are refused.
        assertThrows(BadDataException.class, () -> GfsUtil.convertHexStringToBin("abc", new byte[2]));
        assertThrows(BadDataException.class, () -> GfsUtil.convertHexStringToBin("aabbcc", new byte[2]));
    }

    @Test
    void memCmpComparesSignedBytesUpToTheSizeGiven() {
        byte[] low = {1, 2, (byte) 0xff};
        byte[] high = {1, 2, 0x01};

        // 0xff is -1 as a signed byte, so in the third position low is below high's 1 and the
        // result is -1.
        assertEquals(-1, GfsUtil.memCmp(low, high, 3));
        assertEquals(1, GfsUtil.memCmp(high, low, 3));
        // With a size of 2 only the equal first two bytes are compared, so the result is 0.
        assertEquals(0, GfsUtil.memCmp(low, high, 2));
        // The first differing byte decides: 5 > 4 gives 1 even though 0 < 9 follows.
        assertEquals(1, GfsUtil.memCmp(new byte[] {5, 0}, new byte[] {4, 9}, 2));
    }

    @Test
    void stackTraceTextNamesTheExceptionItsCauseAndWhereItWasThrown() {
        Exception error = new IllegalStateException("outer trouble", new java.io.IOException("disk gone"));

        String text = GfsUtil.getStackTrace(error);

        assertTrue(text.startsWith("java.lang.IllegalStateException: outer trouble"), text);
        assertTrue(text.contains("Caused by: java.io.IOException: disk gone"), text);
        assertTrue(text.contains("GfsUtilTest.stackTraceTextNamesTheExceptionItsCauseAndWhereItWasThrown"), text);
    }

    @Test
    void onZosCharacter0xE0IsRemovedFromPrintableStringValues() throws Exception {
        byte[] der = TestPki.name("O=\u00e0Lan Retro", "CN=Sig\u00e0ner\u00e0").getEncoded();
        // The two copies are parsed separately because fixMangledNames changes its argument in
        // place, as the different toString results show.
        X500Name elsewhere = new X500Name(der, 0, 0);
        X500Name zos = new X500Name(der, 0, 0);
        // os.name is restored in finally so that later tests see the real value even if a call
        // throws.
        String saved = System.getProperty("os.name");
        try {
            GfsUtil.fixMangledNames(elsewhere);
            System.setProperty("os.name", "z/OS");
            GfsUtil.fixMangledNames(zos);
        } finally {
            System.setProperty("os.name", saved);
        }
        assertEquals("CN=Sig\u00e0ner\u00e0, O=\u00e0Lan Retro", elsewhere.toString());
        // Every 0xE0 is gone from both values, including the one leading the O value and the one
        // trailing the CN.
        assertEquals("CN=Signer, O=Lan Retro", zos.toString());
    }
}
