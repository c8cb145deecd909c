/*
 * Picks one concrete CardProducerClient and forwards every card operation to it. The choice is
 * made lazily by getAvailableClient on first use, so the first operation also pays for version
 * detection. It compares this producer's API version with the ServerInfo detected from the device.
 * Incompatible pairs get a NullProducerClient that logs and drops calls. Otherwise the CDA version
 * chooses between the service, provider and unsafe-provider transports.
 */
package com.amazon.firecard.producer;

import android.content.Context;
import android.util.Log;

import com.amazon.firecard.Card;
import com.amazon.firecard.producer.context.ProducerContext;
import com.amazon.firecard.utility.BrazilVersion;
import com.amazon.firecard.utility.FireLog;
import com.amazon.firecard.utility.NumericVersion;
import com.amazon.firecard.utility.RuntimeUtils;

import java.util.List;
import java.util.Locale;

/**
 * {@link CardProducerClient} that dispatches to a concrete delegate chosen from the version of the
 * connected CDA. The delegate is created lazily on first use.
 *
 * @see CardProducerClient for a description of the contract this class implements.
 */
public class ProducerClientCompatibilityWrapper extends CardProducerClient {
    /**
     * Fallback producer API version passed to RuntimeUtils.getBrazilVersion when it looks up
     * "FireCardProducerApi".
     */
    private static final BrazilVersion PRODUCER_VERSION = new BrazilVersion(1, 5);
    /**
     * Lower bound for the connected CDA version; getAvailableClient rejects any CDA that compares
     * below it.
     */
    private static final BrazilVersion MIN_CDA_VERSION = new BrazilVersion();
    private static final String TAG = FireLog.getTag(ProducerClientCompatibilityWrapper.class);

    private final ProducerContext context;
    private final String producerId;

    /**
     * Volatile so the unlocked first null check in getAvailableClient sees a delegate fully
     * assigned by another thread.
     */
    private volatile CardProducerClient cardProducerClient;
    /**
     * Static, so the version is resolved by the first wrapper that builds a delegate and reused by
     * every later instance.
     */
    private static volatile BrazilVersion producerVersion;
    /**
     * Filled in while the delegate is built and read only inside that block.
     */
    private ServerInfo serverInfo;

    public ProducerClientCompatibilityWrapper(ProducerContext context, String producerId) {
        this.context = context;
        this.producerId = producerId;
    }

    /**
     * True when the CDA is at or above SAFE_PROVIDER_VERSION. An older CDA also passes if its
     * major version reaches the safe major and it has no minor part. A lower minor under the same
     * major therefore fails.
     */
    private boolean isSafeOrLocalProvider(BrazilVersion cdaVersion) {
        if (cdaVersion.compareTo(ServerInfo.SAFE_PROVIDER_VERSION) >= 0) {
            return true;
        } else {
            // Older versions only count as safe with at least the safe major version and no minor version.
            NumericVersion majorVersion = ServerInfo.SAFE_PROVIDER_VERSION.getMajorVersion();
            // An empty minor string means the version was given as a major number only.
            return cdaVersion.getMajorVersion().compareTo(majorVersion) >= 0
                    && cdaVersion.getMinorVersion().length() < 1;
        }
    }

    @Override
    public void delete(List<String> cardIds) throws CardProducerClientException {
        // Each operation resolves the delegate first, so detection happens at most once per
        // instance and exceptions come straight from the delegate.
        getAvailableClient().delete(cardIds);
    }

    @Override
    public void deleteAll() throws CardProducerClientException {
        getAvailableClient().deleteAll();
    }

    @Override
    public void deleteAllFromTarget(String target) throws CardProducerClientException {
        getAvailableClient().deleteAllFromTarget(target);
    }

    /**
     * Gets a concrete API delegate, creating it on first use based on the detected CDA version.
     *
     * @return a concrete api delegate, not <code>null</code>.
     */
    public CardProducerClient getAvailableClient() {
        // Double-checked locking: the common path returns the cached delegate without taking the
        // lock.
        if (cardProducerClient == null) {
            synchronized (this) {
                if (cardProducerClient == null) {
                    Context androidContext = this.context.getAndroidContext();
                    // Checked again under the lock, but the lock is per instance, so two wrappers
                    // may both resolve this value; both store the same lookup.
                    if (producerVersion == null) {
                        producerVersion = RuntimeUtils.getBrazilVersion(
                                androidContext, "FireCardProducerApi", PRODUCER_VERSION);
                    }
                    // The volatile field is read once so the log, the comparison and the
                    // NullProducerClient all use the same value.
                    BrazilVersion producerVersionCache = producerVersion;
                    if (FireLog.isLoggable(TAG, Log.INFO)) {
                        FireLog.i(TAG, String.format(Locale.US,
                                "Producer %s at API version %s.", this.producerId, producerVersionCache));
                    }
                    this.serverInfo = ServerInfo.detect(this.context.getAndroidContext());
                    if (FireLog.isLoggable(TAG, Log.INFO)) {
                        FireLog.i(TAG, "Connected to " + this.serverInfo);
                    }
                    // The order matters. A producer that is too old is rejected first, then a CDA
                    // that is too old, and only a compatible pair reaches transport selection.
                    if (this.serverInfo.minSupportedProducer.compareTo(producerVersionCache) > 0) {
                        RuntimeUtils.warnOrDie(
                                TAG, "Connected to an incompatible version of CDA: producer version too low "
                                        + "(" + producerVersionCache + " < " + this.serverInfo.minSupportedProducer + ").");
                        // If warnOrDie returns, calls are not left failing: every operation is
                        // routed to a client that only logs.
                        this.cardProducerClient = new NullProducerClient(this.producerId,
                                producerVersionCache, this.serverInfo.cdaVersion);
                    } else if (this.serverInfo.cdaVersion.compareTo(MIN_CDA_VERSION) < 0) {
                        RuntimeUtils.warnOrDie(
                                TAG, "Connected to an incompatible version of CDA: CDA version too low "
                                        + "(" + this.serverInfo.cdaVersion + " < " + MIN_CDA_VERSION + ").");
                        this.cardProducerClient = new NullProducerClient(this.producerId,
                                producerVersionCache, this.serverInfo.cdaVersion);
                    } else if (this.serverInfo.cdaVersion.compareTo(ServerInfo.PROVIDER_VERSION) < 0) {
                        this.cardProducerClient = new ServiceProducerClient(
                                this.context.getAndroidContext(), this.producerId);
                    } else if (isSafeOrLocalProvider(this.serverInfo.cdaVersion)) {
                        this.cardProducerClient = new ProviderProducerClient(this.context, this.producerId);
                    } else {
                        this.cardProducerClient = new UnsafeProviderProducerClient(
                                this.context.getAndroidContext(), this.producerId);
                    }
                }
            }
        }
        // Every branch above assigns a delegate, so the result is non-null once the block has run.
        return this.cardProducerClient;
    }

    @Override
    public String getProducerId() {
        return this.producerId;
    }

    @Override
    public boolean isFeatureSupported(String feature) throws CardProducerClientException {
        return getAvailableClient().isFeatureSupported(feature);
    }

    @Override
    public void push(List<Card> cards) throws CardProducerClientException {
        getAvailableClient().push(cards);
    }

    @Override
    public void replaceAll(List<Card> cards) throws CardProducerClientException {
        getAvailableClient().replaceAll(cards);
    }

    @Override
    public void replaceAllForTarget(String target, List<Card> cards) throws CardProducerClientException {
        getAvailableClient().replaceAllForTarget(target, cards);
    }

    /** Converts methods into no-op calls that drop and log every message. */
    public static class NullProducerClient extends CardProducerClient {
        /**
         * Kept public and final so the versions that caused the rejection are available and appear
         * in every dropped-call log.
         */
        public final String producerId;
        public final BrazilVersion producerVersion;
        public final BrazilVersion cdaVersion;

        public NullProducerClient(
                String producerId,
                BrazilVersion producerVersion,
                BrazilVersion cdaVersion) {
            this.producerId = producerId;
            this.producerVersion = producerVersion;
            this.cdaVersion = cdaVersion;
        }

        /**
         * Writes one error line naming the dropped operation, the producer, and both versions.
         */
        private void dropAndLog(String messageType) {
            if (FireLog.isLoggable(TAG, Log.ERROR)) {
                FireLog.e(TAG, "Dropping " + messageType + " from " + this.producerId
                        + " because API " + this.producerVersion
                        + " not supported by CDA " + this.cdaVersion);
            }
        }

        @Override
        public void delete(List<String> cardIds) {
            dropAndLog("delete");
        }

        @Override
        public void deleteAll() {
            dropAndLog("deleteAll");
        }

        @Override
        public void deleteAllFromTarget(String target) {
            dropAndLog("deleteAllFromTarget");
        }

        @Override
        public String getProducerId() {
            return this.producerId;
        }

        @Override
        public boolean isFeatureSupported(String feature) {
            // Reports no features, so callers that check first skip the optional operations.
            return false;
        }

        @Override
        public void push(List<Card> cards) {
            dropAndLog("push");
        }

        @Override
        public void replaceAll(List<Card> cards) {
            dropAndLog("replaceAll");
        }

        @Override
        public void replaceAllForTarget(String target, List<Card> cards) throws CardProducerClientException {
            dropAndLog("replaceAllForTarget");
        }
    }
}
