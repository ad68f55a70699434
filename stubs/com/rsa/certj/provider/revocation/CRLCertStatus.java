// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.provider.revocation;

import com.rsa.certj.CertJ;
import com.rsa.certj.Provider;
import com.rsa.certj.ProviderImplementation;

/**
 * The certificate status provider (type 3): while it is registered, CertJ.buildCertPath refuses a
 * certificate that a CRL of its issuer in the database lists.
 */
public class CRLCertStatus extends Provider {
    public CRLCertStatus(String name) {
        super(3, name);
    }

    public ProviderImplementation instantiate(CertJ certJ) {
        return new ProviderImplementation(certJ, getName()) {
        };
    }
}
