// Stand-in for the sign-in service API (MAP), which the tree lacks and which needs the on-device
// identity component and the sign-in service. Plain: keeps the accounts it registers, on this device.
package com.amazon.identity.auth.device.api;

import android.os.Bundle;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

/** Result of a sign-in API call; also passes the result to the caller's callback. */
public class MAPFuture<T> implements Callback {
    static final String KEY_ERROR_CODE = "com.amazon.dcp.sso.ErrorCode";
    static final String KEY_ERROR_MESSAGE = "com.amazon.dcp.sso.ErrorMessage";
    private final CountDownLatch mDone = new CountDownLatch(1);
    private final Callback mCallback;
    private Bundle mResult;
    private boolean mError;

    MAPFuture(Callback callback) {
        mCallback = callback;
    }

    static MAPFuture<Bundle> error(Callback callback, int code, String message) {
        final Bundle error = new Bundle();
        error.putInt(KEY_ERROR_CODE, code);
        error.putString(KEY_ERROR_MESSAGE, message);
        final MAPFuture<Bundle> future = new MAPFuture<>(callback);
        future.onError(error);
        return future;
    }

    static MAPFuture<Bundle> value(Callback callback, String key, String value) {
        final Bundle result = new Bundle();
        result.putString(key, value);
        final MAPFuture<Bundle> future = new MAPFuture<>(callback);
        future.onSuccess(result);
        return future;
    }

    @Override
    public void onSuccess(Bundle result) {
        complete(result, false);
    }

    @Override
    public void onError(Bundle errorBundle) {
        complete(errorBundle, true);
    }

    private void complete(Bundle result, boolean error) {
        mResult = result;
        mError = error;
        mDone.countDown();
        if (mCallback != null) {
            if (error) {
                mCallback.onError(result);
            } else {
                mCallback.onSuccess(result);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public T get() throws MAPCallbackErrorException, InterruptedException, ExecutionException {
        mDone.await();
        if (mError) {
            throw new MAPCallbackErrorException(mResult);
        }
        return (T) mResult;
    }
}
