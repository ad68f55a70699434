// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.cert;

/**
 * A certificate revocation list of any kind.
 */
public abstract class CRL {
}
