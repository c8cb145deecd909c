/*
 * Returns one of two endpoint kinds, production or pre-production, as chosen by the
 * implementation.
 */
package com.amazon.client.metrics.nexus;

/**
 * Tells which event endpoint to upload to. An app can name its own implementation in its manifest
 * metadata; production is used otherwise.
 */
public interface EndpointTypeProvider {
    /** The kinds of event endpoint. */
    enum EndpointType {
        PROD,
        PREPROD
    }

    EndpointType getEndpointType();
}
