// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.cert;

import com.rsa.jsafe.JSAFE_PublicKey;

/**
 * A certificate of any kind.
 */
public abstract class Certificate {
    public abstract JSAFE_PublicKey getSubjectPublicKey(String device) throws CertificateException;
}
