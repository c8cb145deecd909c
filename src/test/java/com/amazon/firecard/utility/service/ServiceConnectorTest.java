/*
 * Checks that execute returns a result whose error is a TimeoutException when the service never
 * connects.
 */
package com.amazon.firecard.utility.service;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeoutException;

@RunWith(RobolectricTestRunner.class)
public class ServiceConnectorTest {

    /** Without timeout retry, a service that never connects ends the call with a timeout. */
    @Test(timeout = 20000)
    public void executeTimesOutWhenTheServiceNeverConnects() {
        // The bind function returns true but never calls the connection back, so no binder arrives
        // and execute can end only by timing out; the 20 s JUnit timeout stops the test if it
        // never does.
        final ServiceConnector<IBinder> connector = new ServiceConnector<>(RuntimeEnvironment.getApplication(),
                new Intent("com.example.CARDS"), 0, false, (context, intent, connection, flags) -> true, binder -> binder);
        final ServiceCall.Result<IBinder> result = connector.execute(service -> service);
        assertTrue(result.error instanceof TimeoutException);
    }
}
