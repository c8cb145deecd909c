// Stand-in for the RPC client runtime (CoralAndroidClient), which no public registry serves.
package com.amazon.CoralAndroidClient.ClientBase;

import com.amazon.CoralAndroidClient.Connector.HttpURLConnectionFactory;
import com.amazon.CoralAndroidClient.Exception.CoralException;
import com.amazon.CoralAndroidClient.Exception.CoralUnknownException;
import com.amazon.CoralAndroidClient.Exception.NativeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the generated service clients. A call POSTs the marshalled JSON body to the endpoint,
 * naming the operation in the X-Amz-Target header, on a connection opened by the connection
 * factory (which may authorize it; by default a plain one). A 2xx reply goes through the
 * unmarshaller's output side; any other reply through its exception side, which is thrown.
 */
public class ClientBase {
    private static final ExecutorService ASYNC = Executors.newCachedThreadPool();
    private volatile String mEndpoint;
    private volatile HttpURLConnectionFactory mConnectionFactory =
            (url, proxy) -> (HttpURLConnection) url.openConnection();

    public String getEndpoint() {
        return mEndpoint;
    }

    public void setEndpoint(String endpoint) {
        mEndpoint = endpoint;
    }

    public void setHttpURLConnectionFactory(HttpURLConnectionFactory factory) {
        mConnectionFactory = factory;
    }

    /** The blocking call; the handler is unused (callers pass null). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public ClientOutput invoke(ClientInput input, Marshaller marshaller, Unmarshaller unmarshaller,
            ResultHandler handler) throws NativeException, CoralException {
        ClientRequest request = marshaller.marshal(input);
        if (mEndpoint == null || mEndpoint.isEmpty()) {
            throw new NativeException("no endpoint set");
        }
        HttpURLConnection connection = null;
        try {
            connection = mConnectionFactory.create(new URL(mEndpoint), null);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Content-Encoding", "amz-1.0");
            connection.setRequestProperty("X-Amz-Target", request.mOperation);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toJson().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            boolean success = code >= 200 && code < 300;
            String body = read(success ? connection.getInputStream() : connection.getErrorStream());
            if (success) {
                return unmarshaller == null || body.isEmpty() ? null : unmarshaller.UnmarshalOutput(body);
            }
            throw unmarshaller == null ? new CoralUnknownException(String.valueOf(code), body)
                    : unmarshaller.UnmarshalException(body);
        } catch (IOException e) {
            throw new NativeException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Runs the call on a background thread and reports the outcome to the handler. */
    @SuppressWarnings("rawtypes")
    public void invokeAsync(ClientInput input, Marshaller marshaller, Unmarshaller unmarshaller,
            ResultHandler handler) {
        ASYNC.execute(() -> {
            try {
                handler.onSuccess(invoke(input, marshaller, unmarshaller, null));
            } catch (NativeException | CoralException e) {
                handler.onException(e);
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }
}
