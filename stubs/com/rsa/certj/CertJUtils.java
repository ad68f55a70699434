// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj;

import java.util.Arrays;

import com.rsa.certj.cert.X509V3Extensions;

/**
 * Comparison helpers.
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
}
