package com.amazon.imdb.tv.network.api.okhttp

import com.amazon.imdb.tv.logging.piiAwareLogger

/**
 * Base class for method classes that use OkHttp; holds the logger shared by its subclasses.
 */
internal open class OkHttpAPIBase {
    /**
     * Each subclass instance gets its logger through the piiAwareLogger delegate.
     */
    protected val logger by piiAwareLogger()

    companion object
}
