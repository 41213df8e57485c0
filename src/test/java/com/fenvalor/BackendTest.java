package com.fenvalor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.fenvalor.standin.CdpStandIn;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts a stand-in CDP back end on this machine for each test, points the SDK at it and starts the SDK as an
 * app's Application would
 */
public abstract class BackendTest {
    protected static final String PORTAL_ID = "33167";
    protected static final String PROPS_ID = "564890637";
    protected static CdpStandIn backend;
    protected FenvalorSdk sdk;

    @Before
    public void start() throws Exception {
        backend = new CdpStandIn();
        // Set before init so every SDK request goes to this test's back end.
        System.setProperty(RetrofitClientInstance.HOST_PROPERTY, backend.start());
        // each test has a new Application and files folder: let the SDK register its callbacks on it,
        // and the file provider find the folder
        ReflectionHelpers.setStaticField(ActivityLifecycleCallbacks.class, "instance", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // A fixed ANDROID_ID so every run sees the same device id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        sdk = FenvalorSdk.init(RuntimeEnvironment.getApplication(), PORTAL_ID, PROPS_ID);
        // Each test starts with no customer id and sets its own.
        sdk.setCustomerId(null);
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and idles the main looper each pass, so posted callbacks run before
        // the check. Fails after ten seconds.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }
}
