/*
 * Carries an IVA error code, a generic and a specific message, and an optional error URI alongside
 * the usual XmlPullParserException message, so handlers can report a failure both in detail and in
 * general terms.
 */
package com.amazon.avod.ads.parser.vast;

import com.amazon.avod.ads.IVAErrorCode;

import java.net.URI;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.xmlpull.v1.XmlPullParserException;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * {@link XmlPullParserException} implementation to add handle errors
 */
public class IVAVastException extends XmlPullParserException {
    /**
     * Error code of the failure
     */
    public final IVAErrorCode mIvaVastErrorCode;

    public final String mErrorMessage;

    public final String mGenericErrorMessage;

    public final URI mErrorUri;

    public IVAVastException(@Nonnull final IVAErrorCode ivaVastErrorCode,
            @Nonnull final String genericMessage, @Nonnull final String errorMessage,
            @Nullable final URI errorUri) {
        // The detailed message becomes the base exception's message; the null checks come after it
        // because Java requires the super call first.
        super(errorMessage);

        checkNotNull(ivaVastErrorCode, "errorCode");
        mIvaVastErrorCode = ivaVastErrorCode;

        checkNotNull(errorMessage, "errorMessage");
        mErrorMessage = errorMessage;

        checkNotNull(genericMessage, "genericMessage");
        mGenericErrorMessage = genericMessage;

        // Of all the constructor arguments, only the error URI may be null.
        mErrorUri = errorUri;
    }
}
