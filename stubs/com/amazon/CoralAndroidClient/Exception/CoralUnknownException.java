// Stand-in for the RPC client runtime (CoralAndroidClient), which no public registry serves.
package com.amazon.CoralAndroidClient.Exception;

/** An error reply whose type the unmarshaller does not know; it keeps the type and the raw reply. */
public class CoralUnknownException extends CoralException {
    public final String mType;
    public final String mBody;

    public CoralUnknownException(String type, String body) {
        super(type + ": " + body);
        mType = type;
        mBody = body;
    }
}
