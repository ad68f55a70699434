// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.provider.path;

import com.rsa.certj.CertJ;
import com.rsa.certj.Provider;
import com.rsa.certj.ProviderImplementation;

/**
 * The certificate path provider (type 2): paths are built by CertJ.buildCertPath.
 */
public class PKIXCertPath extends Provider {
    public PKIXCertPath(String name) {
        super(2, name);
    }

    public ProviderImplementation instantiate(CertJ certJ) {
        return new ProviderImplementation(certJ, getName()) {
        };
    }
}
