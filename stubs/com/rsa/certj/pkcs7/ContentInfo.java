// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.pkcs7;

import com.rsa.certj.CertJ;
import com.rsa.certj.spi.path.CertPathCtx;

/**
 * A PKCS#7 content: type 1 is Data, type 2 is SignedData.
 */
public abstract class ContentInfo {
    /** A new, empty content of the type; a SignedData checks its signers with the CertJ and context. */
    public static ContentInfo getInstance(int contentType, CertJ certJ, CertPathCtx ctx) throws PKCS7Exception {
        switch (contentType) {
            case 1:
                return new Data();
            case 2:
                return new SignedData(certJ, ctx);
            default:
                throw new PKCS7Exception("Content type " + contentType + " is not supported");
        }
    }

    public abstract int getContentType();
}
