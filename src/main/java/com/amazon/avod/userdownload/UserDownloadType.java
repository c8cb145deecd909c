package com.amazon.avod.userdownload;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

/**
 * Represents the DownloadType enum values used by UserDownload objects
 */
public enum UserDownloadType implements MetricParameter {
    /** Represents a purchased download right */
    PURCHASE("Purchase"),
    /** Represents a rental download right */
    RENTAL("Rental"),
    /** Represents an Amazon Prime download right */
    PRIME("Prime"),
    /** Represents an Amazon Free download right */
    FREE("Free"),
    /** Represents a third-party subscription download right */
    THIRD_PARTY_SUBSCRIPTION("3PSub"),
    /** Represents an Amazon For Kids (A4K) download right */
    AMAZON_FOR_KIDS("A4K");

    /**
     * Stored and read back through fromPersistenceName, and reported to metrics. Renaming a value
     * makes stored entries with the old name come back as PURCHASE.
     */
    public final String mPersistenceName;

    // Maps the type strings returned by the detail page ATF service to their UserDownloadType.
    public static final ImmutableMap<String, UserDownloadType> DETAIL_PAGE_ATF_PARSED_TYPE_MAPPING;

    static {
        // Keys are the service's strings and differ from persistence names: "PRIME_SUBSCRIPTION"
        // maps to PRIME, whose persistence name is "Prime". A duplicate key would fail class
        // initialization.
        final ImmutableMap.Builder<String, UserDownloadType> detailPageDownloadTypes = ImmutableMap.builder();
        detailPageDownloadTypes.put("PURCHASE", UserDownloadType.PURCHASE);
        detailPageDownloadTypes.put("RENTAL", UserDownloadType.RENTAL);
        detailPageDownloadTypes.put("PRIME_SUBSCRIPTION", UserDownloadType.PRIME);
        detailPageDownloadTypes.put("FREE", UserDownloadType.FREE);
        detailPageDownloadTypes.put("THIRD_PARTY_SUBSCRIPTION", UserDownloadType.THIRD_PARTY_SUBSCRIPTION);
        detailPageDownloadTypes.put("A4K_SUBSCRIPTION", UserDownloadType.AMAZON_FOR_KIDS);

        DETAIL_PAGE_ATF_PARSED_TYPE_MAPPING = detailPageDownloadTypes.build();
    }

    /**
     * A null name fails class initialization.
     */
    UserDownloadType(final String downloadTypeString) {
        Preconditions.checkNotNull(downloadTypeString, "persistenceName");
        this.mPersistenceName = downloadTypeString;
    }

    /**
     * Constructs UserDownloadType from a type string returned from the AV Detail Page ATF service.
     * These strings together with their corresponding UserDownloadType are the keys to and values
     * in {@code DETAIL_PAGE_ATF_PARSED_TYPE_MAPPING}, respectively. Note that this method may throw a
     * DownloadActionException if a UserDownloadType can't be created from the argument string.
     *
     * @param type {@link String} type string from the AV Detail Page service you want to convert to
     *            an instance of type UserDownloadType.
     * @return the UserDownloadType mapped to type.
     * @throws DownloadActionException if type does not match any known type.
     */
    public static UserDownloadType fromDetailPageATFServiceResponse(final String type) throws DownloadActionException {
        Preconditions.checkNotNull(type, "type");

        // Exact, case-sensitive key match; any unmapped string throws the checked
        // DownloadActionException.
        if (DETAIL_PAGE_ATF_PARSED_TYPE_MAPPING.get(type) != null) {
            return DETAIL_PAGE_ATF_PARSED_TYPE_MAPPING.get(type);
        }

        throw new DownloadActionException("Requested UserDownloadType does not match any known types");
    }

    /**
     * Instantiates the UserDownloadType corresponding to the
     * specified persistence name value.  If the persistence
     * name is not found, then the UserDownloadType value of
     * PURCHASE will be returned by default.
     *
     * @param persistenceName - The name of the string to convert
     * to a UserDownloadType.
     *
     * @return
     *          The UserDownloadType whose persistence name
     *          matches persistenceName.
     */
    public static UserDownloadType fromPersistenceName(final String persistenceName) {
        Preconditions.checkNotNull(persistenceName, "persistenceName");

        // Case-sensitive match against each value's persistence name. An unknown name never
        // throws; it is logged and falls back to PURCHASE.
        for (final UserDownloadType downloadType : UserDownloadType.values()) {
            if (downloadType.mPersistenceName.equals(persistenceName)) {
                return downloadType;
            }
        }
        final UserDownloadType degradedDownloadType = PURCHASE;
        DLog.errorf("DownloadStatus corresponding to persistenceName %s was not found returning %s", persistenceName,
                degradedDownloadType);
        return degradedDownloadType;
    }

    @Override
    public String toReportableString() {
        // Metrics report the persistence name, not the enum constant name.
        return this.mPersistenceName;
    }
}
