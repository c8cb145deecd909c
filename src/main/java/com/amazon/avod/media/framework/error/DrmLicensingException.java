package com.amazon.avod.media.framework.error;

import com.amazon.avod.playback.drm.DrmScheme;
import com.google.common.base.Strings;

import java.net.URL;
import java.util.Locale;

/**
 * An Exception class for DRM licensing failures.
 */
public class DrmLicensingException extends MediaException {

    private static final long serialVersionUID = 5313725342780500186L;

    private final String mNote;

    /**
     * Constructs a new MediaException with the specified detail message, cause, 
     * and the side note for this error which provides more information to caller.
     * 
     * @param detailMessage the detail message for this exception.
     * @param cause the cause (A null value is permitted, and indicates that the cause is nonexistent or unknown)
     * @param note the side note for this error.
     * @param scheme the DrmScheme
     * @param url the Url of the error, if applicable
     */
    public DrmLicensingException(final LicenseError errorCode, 
                                 final String detailMessage, 
                                 final Throwable cause,
                                 final String note,
                                 final DrmScheme scheme,
                                 final URL url) {
        // With a scheme the message gets a prefix, e.g. scheme X and detail "timeout" give
        // "DrmScheme: X, timeout". A null detail with a scheme yields the literal text "null"
        // after the comma.
        super(errorCode, scheme != null ? String.format(Locale.US, "DrmScheme: %s, %s", scheme, detailMessage) : detailMessage, cause, url);
        // The note is never null; a null note is stored as "", so the copy constructor's
        // concatenation cannot produce the text "null".
        this.mNote = Strings.nullToEmpty(note);
    }

    /**
     * Creates a <code>MediaException</code> using the supplied error and message.
     */
    public DrmLicensingException(final LicenseError errorCode, final String detailMessage, final Throwable cause) {
        this(errorCode, detailMessage, cause, null, null, null);
    }

    /**
     * Creates a <code>MediaException</code> using the supplied error and message.
     */
    public DrmLicensingException(final LicenseError errorCode, final String detailMessage, final Throwable cause,
            final DrmScheme scheme) {
        this(errorCode, detailMessage, cause, null, scheme, null);
    }

    /**
     * Creates a <code>MediaException</code> using the supplied error and message.
     */
    public DrmLicensingException(final LicenseError errorCode, final String detailMessage, final Throwable cause,
                                 final DrmScheme scheme, final URL drmServerUrl) {
        this(errorCode, detailMessage, cause, null, scheme, drmServerUrl);
    }

    /**
     * Creates a <code>MediaException</code> using the supplied error and message.
     */
    public DrmLicensingException(final String detailMessage) {
        // With no error code given, the code defaults to UNKNOWN_PLAYREADY_ERROR.
        this(LicenseError.UNKNOWN_PLAYREADY_ERROR, detailMessage, null, null, null, null);
    }

    /**
     * Creates a <code>MediaException</code> using just the cause.
     */
    public DrmLicensingException(final Throwable cause) {
        this(LicenseError.UNKNOWN_PLAYREADY_ERROR, null, cause, null, null, null);
    }

    /**
     * Creates a <code>MediaException</code> using just the error code.
     *
     * @param errorCode The <code>MediaErrorCode</code> representing this <code>MediaException</code>.
     */
    public DrmLicensingException(final LicenseError errorCode) {
        this(errorCode, null, null, null, null, null);
    }

    /**
     * Creates a <code>MediaException</code> using just the cause and error code with the default description.
     *
     * @param errorCode The <code>MediaErrorCode</code> representing this <code>MediaException</code>.
     * @param cause Optional <code>Throwable</code> which resulted in this <code>MediaException</code>.
     */
    public DrmLicensingException(final LicenseError errorCode, final Throwable cause) {
        this(errorCode, null, cause, null, null, null);
    }

    /**
     * Creates a <code>MediaException</code> using the error code and a detail message.
     *
     * @param errorCode        The <code>MediaErrorCode</code> representing this <code>MediaException</code>.
     * @param detailMessage A message describing the error
     */
    public DrmLicensingException(final LicenseError errorCode, final String detailMessage) {
        this(errorCode, detailMessage, null, null, null, null);
    }

    /**
     * Creates a <code>MediaException</code> using the supplied error and message including the drm scheme.
     */
    public DrmLicensingException(final LicenseError errorCode, final String detailMessage, DrmScheme scheme) {
        this(errorCode, detailMessage, null, null, scheme, null);
    }

    /**
     * Creates a <code>MediaException</code> using the supplied error, cause, and note.
     */
    public DrmLicensingException(final LicenseError errorCode, 
            final Throwable cause, 
            final String note) {
        this(errorCode, null, cause, note, null, null);
    }

    /**
     * Creates a <code>MediaException</code> using just the cause and error code with the default description, but also includes an url object.
     *
     * @param errorCode The <code>MediaErrorCode</code> representing this <code>MediaException</code>.
     * @param cause Optional <code>Throwable</code> which resulted in this <code>MediaException</code>.
     * @param url Optional <code>URL</code> which resulted in this <code>MediaException</code>.
     */
    public DrmLicensingException(final LicenseError errorCode, final Throwable cause, final URL url) {
        this(errorCode, null, cause, null, null, url);
    }

    /**
     * Creates a <code>MediaException</code> using a prior MediaException and side error note.
     */
    public DrmLicensingException(final DrmLicensingException exception, 
            final String note) {
        // The copied message already carries any "DrmScheme:" prefix, so the scheme is passed as
        // null to avoid prefixing it twice. The URL is not carried over. Notes are joined with no
        // separator, e.g. "a" and "b" give "ab".
        this(exception.getErrorCode(), 
                exception.getMessage(), 
                exception.getCause(), 
                exception.getNote() + Strings.nullToEmpty(note), 
                null, 
                null);
    }

    public String getNote() {
        return mNote;
    }

    @Override
    public int getIntegerErrorCode() {
        // Overrides the base value of -1 with the LicenseError's own integer code.
        return getErrorCode().getIntegerErrorCode();
    }
    /**
     * Return a LicenseQueryException presentation of the current DrmLicensingException.
     *
     * @param errorDescription Externalized error description to be set.
     * @return The corresponding LicenseQueryException of the DrmLicensingException.
     */
    public LicenseQueryException toLicenseQueryException(final String errorDescription) {
        // A null description falls back to this exception's message, which may include the scheme
        // prefix. This exception is attached as the cause.
        final String description = (errorDescription == null) ? this.getMessage() : errorDescription;
        return new LicenseQueryException(this.getErrorCode().getExternalCode(), description, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LicenseError getErrorCode() {
        // Every constructor here hands a LicenseError to super, so this cast holds for instances
        // of this class.
        return (LicenseError) super.getErrorCode();
    }
}
