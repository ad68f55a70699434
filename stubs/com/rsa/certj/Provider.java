// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj;

/**
 * A named provider of one kind of service (type 1: a certificate database) that a CertJ
 * instantiates for its own use.
 */
public abstract class Provider {
    private final int type;
    private final String name;

    protected Provider(int type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    int getType() {
        return type;
    }

    public abstract ProviderImplementation instantiate(CertJ certJ) throws ProviderManagementException;
}
