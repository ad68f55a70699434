// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj;

/**
 * A provider's working instance inside one CertJ.
 */
public abstract class ProviderImplementation {
    protected CertJ certJ;
    private final String name;

    protected ProviderImplementation(CertJ certJ, String name) {
        this.certJ = certJ;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
