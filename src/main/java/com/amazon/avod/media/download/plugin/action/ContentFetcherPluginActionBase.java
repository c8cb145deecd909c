package com.amazon.avod.media.download.plugin.action;

import com.amazon.avod.media.download.plugin.ContentFetcherPluginContext;

/**
 * Base class which implements {@link ContentFetcherPluginAction} interface functionality, for use by
 * implementers of more complex plugin functionality.
 */
public abstract class ContentFetcherPluginActionBase implements ContentFetcherPluginAction {

    /**
     * Plugin context.
     */
    public ContentFetcherPluginContext mPluginContext;

    /**
     * Action to execute after this action has completed.
     */
    public ContentFetcherPluginAction mNextAction;

    /**
     * Returns mNextAction as it stands, which is null when no next action was ever assigned.
     */
    @Override
    public ContentFetcherPluginAction next() {
        return mNextAction;
    }

    /**
     * Creates a result object to indicate action failure.
     *
     * @param failureMessage
     *            Message stating the reason for failure.
     * @return The failed result object.
     */
    public static ContentPluginActionResult createFailedResult(
            final String failureMessage) {
        // The message is passed through unchecked, so a null message still yields a Failure
        // result.
        return new ContentPluginActionResult(
                ContentPluginActionResult.ResultStatus.Failure, failureMessage);
    }

    /**
     * Creates a result object to indicate action success.
     *
     * @param successMsg
     *            Message indicating successful completion.
     * @return The successful result object.
     */
    public static ContentPluginActionResult createSuccessfulResult(
            final String successMsg) {
        return new ContentPluginActionResult(
                ContentPluginActionResult.ResultStatus.Success, successMsg);
    }
}
