package com.amazon.weblab.mobile.model;

/**
 * CustomerInfo contains information about the customer.
 * At the moment only directed Id is supported.
 */
public class CustomerInfo {
    public volatile String mDirectedId;

    /**
     * Constructor.
     * @param directedId Directed Id. A null or empty value is stored as null.
     */
    public CustomerInfo(String directedId) {
        setDirectedId(directedId);
    }
    
    public void setDirectedId(String directedId) { // NO_UCD
        // Mapping "" to null makes an empty id and a missing id compare equal and hash the same.
        if (directedId == null || directedId.isEmpty()) {
            directedId = null;
        }
        
        mDirectedId = directedId;
    }

    @Override
    public boolean equals(Object obj) { // NO_UCD
        if (!(obj instanceof CustomerInfo)) {
            return false;
        }
        
        CustomerInfo other = (CustomerInfo)obj;
        
        if (mDirectedId == null) {
            // Two CustomerInfo objects with null ids are equal.
            return other.mDirectedId == null ? true : false;
        }
            
        return mDirectedId.equals(other.mDirectedId);
    }
    
    @Override
    public int hashCode() { // NO_UCD
        int prime = 31;
        int hashCode = 1;
        
        // This agrees with equals: a null id contributes 0, giving 31 * 1 + 0 = 31.
        hashCode = prime * hashCode + ((mDirectedId == null) ? 0 : mDirectedId.hashCode());
        return hashCode;
    }
}
