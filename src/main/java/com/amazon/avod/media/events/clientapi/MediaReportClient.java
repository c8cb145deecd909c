package com.amazon.avod.media.events.clientapi;

/** The client-interface to the MediaReport (InsightsCore) service. */
public interface MediaReportClient {
    /**
     * Request the latest configuration for this service.
     *
     * @return configuration settings from the service
     * @throws InvalidRequestException thrown if there is a problem with the request
     * @throws ServerResponseException thrown if there is a problem when communicating with the server
     */
    BootstrapConfig bootstrap() throws InvalidRequestException, ServerResponseException;

    /**
     * Send a media report to the server.
     *
     * @param mediaReport report containing events
     * @return configuration settings from the service
     * @throws InvalidRequestException thrown if there is a problem with the request
     * @throws ServerResponseException thrown if there is a problem when communicating with the server
     */
    UpdateConfig submitReport(MediaReport mediaReport) throws InvalidRequestException, ServerResponseException;
}
