/*
 * Turns licence-acquisition reports into event objects and posts each one to the EventDispatcher
 * supplied at construction. Each report method builds exactly one event and passes it to
 * postEvent; nothing is stored or returned. Null notes or error messages throw
 * NullPointerException before anything is posted.
 */
package com.amazon.avod.drm.event;

import com.amazon.avod.content.event.DrmLicenseDownloadEvent;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.google.common.base.Preconditions;

import java.net.URL;

public class EventDispatchingLicenseAcquisitionEventReporter implements LicenseAcquisitionEventReporter {
    public static Factory FACTORY = new Factory();
    public final EventDispatcher mEventTransport;

    /**
     * A null dispatcher fails here rather than on the first report, since every method posts
     * through this field.
     */
    public EventDispatchingLicenseAcquisitionEventReporter(EventDispatcher eventDispatcher) {
        Preconditions.checkNotNull(eventDispatcher, "dispatcher");
        this.mEventTransport = eventDispatcher;
    }

    @Override
    public void reportLicensingError(String notes, String errorMessage) {
        Preconditions.checkNotNull(notes, "notes");
        Preconditions.checkNotNull(errorMessage, "errorMessage");
        // The two-argument form posts an error with a null server URL; the three-argument form
        // passes the caller's URL, which may also be null.
        this.mEventTransport.postEvent(new LicenseAcquisitionErrorEvent(notes, errorMessage, null));
    }

    @Override
    public void reportLicensingError(String notes, String errorMessage, URL licensingServerUrl) {
        Preconditions.checkNotNull(notes, "notes");
        Preconditions.checkNotNull(errorMessage, "errorMessage");
        this.mEventTransport.postEvent(new LicenseAcquisitionErrorEvent(notes, errorMessage, licensingServerUrl));
    }

    @Override
    public void reportLicensingStart(boolean moveToDecrypting, String streamFormat) {
        this.mEventTransport.postEvent(new LicenseAcquisitionStartEvent(moveToDecrypting, streamFormat));
    }

    @Override
    public void reportLicensingSuccess(String notes) {
        Preconditions.checkNotNull(notes, "notes");
        this.mEventTransport.postEvent(new LicenseAcquisitionEndEvent(notes));
    }

    @Override
    public void reportQOS2LicenseAcquisition(boolean isOffline, DownloadStatistics data, int statusCode, boolean success, String marketplaceId, String statusText) {
        // The event constructor takes statusText before success, so the argument order differs
        // from this method's parameters.
        this.mEventTransport.postEvent(new DrmLicenseDownloadEvent(isOffline, data, statusCode, statusText, success, marketplaceId));
    }

    public static class Factory {
        private Factory() {
        }
    }
}
