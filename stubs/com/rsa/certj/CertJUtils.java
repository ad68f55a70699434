// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj;

import java.math.BigInteger;
import java.util.Arrays;

import com.rsa.certj.cert.X509V3Extensions;

/**
 * Comparison helpers, and the form serial numbers are given in.
 */
public final class CertJUtils {
    private CertJUtils() {
    }

    public static boolean byteArraysEqual(byte[] first, byte[] second) {
        return Arrays.equals(first, second);
    }

    /** True when every extension that is asked for is among the given ones; no request matches all. */
    public static boolean compareExtensions(X509V3Extensions wanted, X509V3Extensions given) {
        if (wanted == null) {
            return true;
        }
        return given != null && given.containsAll(wanted);
    }

    /** A serial number as its magnitude, big-endian, with no leading zero bytes: 0 is no bytes. */
    public static byte[] serialNumberBytes(BigInteger serial) {
        byte[] bytes = serial.abs().toByteArray();
        int start = 0;
        while (start < bytes.length && bytes[start] == 0) {
            start++;
        }
        return Arrays.copyOfRange(bytes, start, bytes.length);
    }
}
