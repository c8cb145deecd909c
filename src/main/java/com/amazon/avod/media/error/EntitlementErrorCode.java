package com.amazon.avod.media.error;

/**
 * Entitlement lifecycle related errors.
 * 
 * Explicit ErrorCode numbering is required.
 */
public enum EntitlementErrorCode implements MediaErrorCode {

    /**
     * An entitlement change has occurred for this title (due to revocation or updated rules) such that 
     * a match to the session's prs and consequently it's streams is no longer valid. 
     * <br/>
     * This revokes the previously granted rights of a prs/title, invalidating outstanding streams associated with the prs. 
     */
    ENTITLEMENT_CHANGED(0x00);
    
    public final int mNumber;

    /**
     * The only constant uses 0x00, so getNumber() returns 0 and the reported name is the only
     * thing that tells it apart from unnumbered codes in other enums.
     */
    private EntitlementErrorCode(final int number) {
        mNumber = number;
    }
    
    @Override
    public String getName() {
        return name();
    }
    
    @Override
    public int getNumber() {
        return mNumber;
    }

    @Override
    public String toReportableString() {
        return name();
    }
}
