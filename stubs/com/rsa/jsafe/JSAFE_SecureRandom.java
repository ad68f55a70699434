// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.jsafe;

import java.security.SecureRandom;

/**
 * Wraps the JDK's SecureRandom.
 */
public class JSAFE_SecureRandom {
    final SecureRandom random;

    public JSAFE_SecureRandom(SecureRandom random) {
        this.random = random;
    }
}
