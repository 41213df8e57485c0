package com.fenvalor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FenvalorSdkTest {

    @Test
    public void startSetsUpPreferencesRepositoryAndLifecycleCallbacks() {
        FenvalorSdk sdk = FenvalorSdk.init(RuntimeEnvironment.getApplication(), "33167", "564890637");

        HelpersPackage helpers = sdk.getHelpersPackage();
        assertNotNull(helpers.getSharedPrefsHelper());
        assertNotNull(helpers.getNetworkRepository().getReaderSegment("c1"));
        assertTrue(ActivityLifecycleCallbacks.isRegistered());
    }
}
