/*
 * A single callback interface for issuing an HTTP request.
 */
package com.valvovik.sye.syeClient.upstream;

public interface HttpClient {
    void execute(String url, String method, String dataText, String callback, long timeout, int version);
}
