// Stand-in for the RPC client runtime (CoralAndroidClient), which no public registry serves.
package com.amazon.CoralAndroidClient.ClientBase;

import com.amazon.CoralAndroidClient.Connector.HttpURLConnectionFactory;
import com.amazon.CoralAndroidClient.Exception.CoralException;
import com.amazon.CoralAndroidClient.Exception.CoralUnknownException;
import com.amazon.CoralAndroidClient.Exception.NativeException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Base of the generated service clients. A call POSTs the marshalled JSON body to the endpoint
 * with OkHttp, naming the operation in the X-Amz-Target header. A 2xx reply goes through the
 * unmarshaller's output side, any other reply through its exception side, which is thrown.
 * Headers that the connection factory (if one is set) puts on its connection, such as
 * authorization, are sent with the call.
 */
public class ClientBase {
    private static final MediaType JSON = MediaType.get("application/json; charset=UTF-8");
    private final OkHttpClient mHttpClient = new OkHttpClient();
    private volatile String mEndpoint;
    private volatile HttpURLConnectionFactory mConnectionFactory;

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
        try (Response response = newCall(marshaller.marshal(input)).execute()) {
            return read(response, unmarshaller);
        } catch (IOException e) {
            throw new NativeException(e);
        }
    }

    /** Sends the call on OkHttp's dispatcher and reports the outcome to the handler. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void invokeAsync(ClientInput input, Marshaller marshaller, final Unmarshaller unmarshaller,
            final ResultHandler handler) {
        try {
            newCall(marshaller.marshal(input)).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    handler.onException(new NativeException(e));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try (Response r = response) {
                        handler.onSuccess(read(r, unmarshaller));
                    } catch (NativeException | CoralException e) {
                        handler.onException(e);
                    }
                }
            });
        } catch (NativeException e) {
            handler.onException(e);
        }
    }

    private Call newCall(ClientRequest request) throws NativeException {
        if (mEndpoint == null || mEndpoint.isEmpty()) {
            throw new NativeException("no endpoint set");
        }
        Request.Builder builder = new Request.Builder().url(mEndpoint)
                .header("X-Amz-Target", request.mOperation)
                .header("Content-Encoding", "amz-1.0")
                .post(RequestBody.create(request.toJson(), JSON));
        HttpURLConnectionFactory factory = mConnectionFactory;
        if (factory != null) {
            try {
                HttpURLConnection connection = factory.create(new URL(mEndpoint), null);
                for (Map.Entry<String, List<String>> header : connection.getRequestProperties().entrySet()) {
                    for (String value : header.getValue()) {
                        builder.addHeader(header.getKey(), value);
                    }
                }
            } catch (IOException e) {
                throw new NativeException(e);
            }
        }
        return mHttpClient.newCall(builder.build());
    }

    private static ClientOutput read(Response response, Unmarshaller unmarshaller)
            throws NativeException, CoralException {
        String body;
        try {
            body = response.body() == null ? "" : response.body().string();
        } catch (IOException e) {
            throw new NativeException(e);
        }
        if (response.isSuccessful()) {
            return unmarshaller == null || body.isEmpty() ? null : unmarshaller.UnmarshalOutput(body);
        }
        throw unmarshaller == null ? new CoralUnknownException(String.valueOf(response.code()), body)
                : unmarshaller.UnmarshalException(body);
    }
}
