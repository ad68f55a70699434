// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.cert.attributes;

import java.util.Date;

/**
 * The PKCS#9 signing-time attribute (type 0).
 */
public class SigningTime extends X501Attribute {
    private final Date signingTime;

    SigningTime(Date signingTime) {
        super(0);
        this.signingTime = new Date(signingTime.getTime());
    }

    public Date getSigningTime() {
        return new Date(signingTime.getTime());
    }
}
