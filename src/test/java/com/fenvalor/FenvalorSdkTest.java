/*
 * Checks that SDK start-up, run before each test by the base class, leaves working preferences, a
 * network repository that reaches the test back end, and registered activity lifecycle callbacks.
 */
package com.fenvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FenvalorSdkTest extends BackendTest {

    @Test
    public void startSetsUpPreferencesRepositoryAndLifecycleCallbacks() throws Exception {
        HelpersPackage helpers = sdk.getHelpersPackage();
        helpers.getSharedPrefsHelper().saveData(SharedPrefsHelper.KEY_CUSTOMER_ID, "customer-1");
        // Reading back through the context-based static helper shows that it shares storage with
        // the helpers package's preferences.
        assertEquals("customer-1", FenvalorSdk.getSharedPrefsHelper(sdk.getContext()).getString(SharedPrefsHelper.KEY_CUSTOMER_ID));
        assertEquals(200, helpers.getNetworkRepository().getReaderSegment("customer-1").execute().code());
        assertTrue(ActivityLifecycleCallbacks.isRegistered());
    }
}
