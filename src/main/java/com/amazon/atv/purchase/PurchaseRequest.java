/*
 * Holds the optional fields of a purchase request as an immutable value, filled in from a mutable
 * Builder whose null strings become absent Optionals. Equality, hashing and the text form all
 * cover the same nine fields, so a field added to the class must also be added to each of them and
 * to the Builder.
 */
package com.amazon.atv.purchase;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * PurchaseRequest model class.
 */
public class PurchaseRequest {
    public final Optional<String> purchaseChannel;
    public final Optional<String> clientIP;
    public final Optional<String> ubid;
    public final Optional<String> authSupportedModel;
    public final Optional<String> firmware;
    public final boolean multiFactorAuthSupportedInApp;
    public final Optional<String> associateTag;
    public final Optional<String> testAuthorization;
    public final Optional<String> clientAppVersion;

    /**
     * Reads the builder once, so later reassignments of its fields do not reach this instance. A
     * boolean flag never set on the builder arrives as false, since it has no null state.
     */
    public PurchaseRequest(@Nonnull final Builder builder) {
        purchaseChannel = Optional.fromNullable(builder.purchaseChannel);
        clientIP = Optional.fromNullable(builder.clientIP);
        ubid = Optional.fromNullable(builder.ubid);
        authSupportedModel = Optional.fromNullable(builder.authSupportedModel);
        firmware = Optional.fromNullable(builder.firmware);
        multiFactorAuthSupportedInApp = builder.multiFactorAuthSupportedInApp;
        associateTag = Optional.fromNullable(builder.associateTag);
        testAuthorization = Optional.fromNullable(builder.testAuthorization);
        clientAppVersion = Optional.fromNullable(builder.clientAppVersion);
    }

    
    @Override
    public boolean equals(@Nullable final Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof PurchaseRequest)) {
            return false;
        }
        final PurchaseRequest other = (PurchaseRequest) object;
        // Optional equality compares the wrapped values, so two requests with a field absent in
        // both still match; the boolean is autoboxed for Objects.equal.
        return (Objects.equal(purchaseChannel, other.purchaseChannel)
                && Objects.equal(clientIP, other.clientIP)
                && Objects.equal(ubid, other.ubid)
                && Objects.equal(authSupportedModel, other.authSupportedModel)
                && Objects.equal(firmware, other.firmware)
                && Objects.equal(multiFactorAuthSupportedInApp, other.multiFactorAuthSupportedInApp)
                && Objects.equal(associateTag, other.associateTag)
                && Objects.equal(testAuthorization, other.testAuthorization)
                && Objects.equal(clientAppVersion, other.clientAppVersion));
    }

    @Override
    public int hashCode() {
        // Hashes the same fields, in the same order, that equals compares, which keeps equal
        // requests hashing alike.
        return Arrays.hashCode(new Object [] {purchaseChannel, clientIP, ubid, authSupportedModel, firmware,
                multiFactorAuthSupportedInApp, associateTag, testAuthorization, clientAppVersion});
    }

    @Override
    public String toString() {
        // Absent fields print as Optional.absent() rather than being left out.
        return MoreObjects.toStringHelper(this)
                .add("purchaseChannel", purchaseChannel)
                .add("clientIP", clientIP)
                .add("ubid", ubid)
                .add("authSupportedModel", authSupportedModel)
                .add("firmware", firmware)
                .add("multiFactorAuthSupportedInApp", multiFactorAuthSupportedInApp)
                .add("associateTag", associateTag)
                .add("testAuthorization", testAuthorization)
                .add("clientAppVersion", clientAppVersion)
                .toString();
    }

    /**
     * Mutable holder with public fields; any string left unset stays null and turns into an absent
     * field of the built request.
     */
    public static class Builder {
        @Nullable
        public String purchaseChannel;
        @Nullable
        public String clientIP;
        @Nullable
        public String ubid;
        @Nullable
        public String authSupportedModel;
        @Nullable
        public String firmware;
        public boolean multiFactorAuthSupportedInApp;
        @Nullable
        public String associateTag;
        @Nullable
        public String testAuthorization;
        @Nullable
        public String clientAppVersion;

    }
}
