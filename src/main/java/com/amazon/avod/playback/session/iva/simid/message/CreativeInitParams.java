/*
 * Builds and carries the data that initializes a SIMID creative. fromIVAVastExtension reads the
 * actionable ad of a parsed VAST extension. It returns null when the extension is null, or when
 * the device type id is on the ad's blocklist, after reporting a blocked-device event. It also
 * returns null when the ad parameters or the interactive creative file is missing. Otherwise it
 * escapes the parameters and assembles an instance with default environment data, which
 * setEnvironmentData later replaces. Jackson writes environmentData and creativeData through
 * @JsonProperty. The remaining values are for Java callers.
 */
package com.amazon.avod.playback.session.iva.simid.message;

import com.amazon.avod.ads.parser.vast.IVAVastActionableAd;
import com.amazon.avod.ads.parser.vast.IVAVastAdParameters;
import com.amazon.avod.ads.parser.vast.IVAVastBlockList;
import com.amazon.avod.ads.parser.vast.IVAVastExtension;
import com.amazon.avod.ads.parser.vast.IVAVastIdentifiers;
import com.amazon.avod.ads.parser.vast.IVAVastInteractiveCreativeFile;
import com.amazon.avod.media.events.AloysiusReportingExtensions;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.playback.session.iva.simid.IVAAloysiusMetric;
import com.amazon.avod.playback.session.iva.simid.IVAEventReporter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Data structure used to initialize the SIMID Creative.
 * Use setEnvironmentData() to set an environmentData that contains
 * accurate information about the context in which the SIMID creative
 * is loaded.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CreativeInitParams
{
   /**
    * Not final: setEnvironmentData swaps it after construction. Both paths reject null, so it is
    * never null.
    */
   @JsonProperty("environmentData")
   private EnvironmentData mEnvironmentData;
   @JsonProperty("creativeData")
   private final CreativeData mCreativeData;
   public final String mCreativeUrl;
   public final URI mErrorUri;
   public final String mImpressionId;
   public final IVAVastIdentifiers mIdentifiers;

   /**
    * Environment data, creative data, creative URL and impression id are required. The error URI
    * and identifiers may be null.
    */
   public CreativeInitParams(@Nonnull final EnvironmentData environmentData, @Nonnull final CreativeData creativeData,
                              @Nonnull final String creativeUrl, final URI errorUri, @Nonnull final String impressionId,
                             final IVAVastIdentifiers identifiers) {
      mEnvironmentData = Preconditions.checkNotNull(environmentData, "environmentData");
      mCreativeData = Preconditions.checkNotNull(creativeData, "creativeData");
      mCreativeUrl = Preconditions.checkNotNull(creativeUrl, "creativeUrl");
      mErrorUri = errorUri;
      mImpressionId = Preconditions.checkNotNull(impressionId, "impressionId");
      mIdentifiers = identifiers;
   }

   public static CreativeInitParams fromIVAVastExtension(final IVAVastExtension ivaVastExtension,
                                                         final IVAEventReporter ivaEventReporter) {

      // Checked before anything else, so a null reporter throws even when the extension is null.
      Preconditions.checkNotNull(ivaEventReporter, "ivaEventReporter can't be null");
      if (ivaVastExtension != null) {
         final IVAVastActionableAd actionableAd = ivaVastExtension.mActionableAd;
         final IVAVastAdParameters adParameters = actionableAd.mAdParameters;
         final IVAVastInteractiveCreativeFile adInteractiveCreativeFile =
                 actionableAd.mInteractiveCreativeFile;
         final String impressionId = actionableAd.mImpressionId;
         final IVAVastIdentifiers clientIdentifiers = actionableAd.mIdentifiers;

         // Check if device is blocked by IVA for the given device type id
         final IVAVastBlockList blocklist = actionableAd.mBlocklist;
         final String deviceTypeId = MediaSystemSharedDependencies.SingletonHolder.sInstance.getDeviceIdentity().getDeviceTypeId();
         // Each level is null-checked. A missing blocklist or id list means the device is not
         // blocked.
         if (blocklist != null && blocklist.mblocklistedDeviceIds != null && blocklist.mblocklistedDeviceIds.contains(deviceTypeId)) {
            ivaEventReporter.reportVastEvent(IVAAloysiusMetric.IVACounterMetric.IVA_DEVICE_BLOCKED);
            // Reached only after the counter metric has been reported. A null id throws here,
            // before the REX report.
            Preconditions.checkNotNull(deviceTypeId, "IVA_DEVICE_BLOCKED device type id");
            // The REX report is sent only when the reporter's flag allows it.
            if (ivaEventReporter.mReportIVAEventsToREX) {
               ivaEventReporter.mREX.report(AloysiusReportingExtensions.REXType.IVA_DEVICE_BLOCKED, deviceTypeId);
            }
            // A blocked device returns null just as missing data does. Only the reported metric
            // tells the two cases apart.
            return null;
         }

         // Both pieces are required. If either is missing, control falls through to null and
         // nothing is reported.
         if (adParameters != null && adInteractiveCreativeFile != null) {

            // Sanity escape the double quotes
            final String sanitizedParameters = adParameters.mAdParameters.replace("\"", "\\\"");

            // Placeholder environment with -1 dimensions and empty app and device ids. Callers are
            // expected to replace it through setEnvironmentData.
            final EnvironmentData environmentData = new EnvironmentData();
            // The escaped string puts a backslash before every double quote, for example {"a":1}
            // becomes {\"a\":1}. The click-through URI is passed as null.
            final CreativeData creativeData = new CreativeData(sanitizedParameters, null);
            final String creativeUrl = adInteractiveCreativeFile.mCreativeUrl;
            // Read through the extension again. This is the same actionable ad as above, and the
            // value may be null.
            final URI errorUri = ivaVastExtension.mActionableAd.mErrorUrl;

            return new CreativeInitParams(environmentData, creativeData, creativeUrl, errorUri, impressionId, clientIdentifiers);
         }
      }
      return null;
   }

   /** Get the Creative Data information. */
   public CreativeData getCreativeData() {
      return mCreativeData;
   }

   @JsonIgnore
   public String getCreativeUrl()
   {
      return mCreativeUrl;
   }

   @JsonIgnore
   public URI getErrorUri() {
      return mErrorUri;
   }

   @JsonIgnore
   public IVAVastIdentifiers getIdentifiers() {
      return mIdentifiers;
   }

   @JsonIgnore
   public String getImpressionId()
   {
      return mImpressionId;
   }

   /**
    * Replaces the placeholder environment built by the factory. Passing null throws, which keeps
    * the field non-null.
    */
   public void setEnvironmentData(final EnvironmentData environmentData) {
      mEnvironmentData = Objects.requireNonNull(environmentData);
   }

   /**
    * Lists only environment data, creative data and creative URL. It omits the error URI,
    * impression id and identifiers.
    */
   public String toString() {
      final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
      helper.add("environmentData", mEnvironmentData.toString());
      helper.add("creativeData", mCreativeData.toString());
      helper.add("creativeUrl", mCreativeUrl);
      return helper.toString();
   }
}
