// Stand-in for the outside certificate toolkit (not the real library): a small working replacement.
package com.rsa.certj.xml;

/**
 * The outcome of a signature verification: the status (0 all verified, 1 bad signature value,
 * 2 bad references, 3 both), the indexes of the references that failed and why.
 */
public class VerificationInfo {
    private int status;
    private int[] failedReferenceIndexes = new int[0];
    private String[] descriptions = new String[0];

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setFailedReferenceIndexes(int[] indexes) {
        failedReferenceIndexes = indexes == null ? new int[0] : indexes.clone();
    }

    public int[] getFailedReferenceIndexes() {
        return failedReferenceIndexes.clone();
    }

    public void setDescriptions(String[] descriptions) {
        this.descriptions = descriptions == null ? new String[0] : descriptions.clone();
    }

    public String[] getDescriptions() {
        return descriptions.clone();
    }
}
