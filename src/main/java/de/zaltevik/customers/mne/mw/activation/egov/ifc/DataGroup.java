/*
 * The elementary files that the card services select by file id: EF.CardAccess (PACE parameters)
 * and EF.CardSecurity.
 */
package de.zaltevik.customers.mne.mw.activation.egov.ifc;

public enum DataGroup {
    CardAccess(0x011C),
    CardSecurity(0x011D);

    private final int fid;

    DataGroup(int fid) {
        this.fid = fid;
    }

    public int getFid() {
        return fid;
    }
}
