/*
 * Runs the SDK's image cache and permission helper under Robolectric, with the backend supplied by
 * BackendTest. The image test downloads two served images and one URL that the backend refuses. It
 * then expects each stored image to read back as a bitmap and as a content URI named after the
 * SHA-256 of its URL, and the refused URL to read back as null. The permission test uses a proxy
 * listener to record which callback each checkPermission call triggers as the grant and the
 * rationale flag change.
 */
package com.fenvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.net.Uri;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImagesAndPermissionsTest extends BackendTest {

    @Test
    public void imagesDownloadInParallelAndReadBackAsBitmapAndContentUri() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String a = backend.getBaseUrl() + "images/a.png";
        String b = backend.getBaseUrl() + "images/b.png";
        String missing = backend.getBaseUrl() + "api/gamification/games"; // refused: 401

        // The returned count is the number of images saved: two of the three, because the third
        // URL is refused.
        assertEquals(2, ImageDownloader.downloadAndSaveImages(app, Arrays.asList(a, b, missing)));
        ImageManager images = new ImageManager(app);
        for (String url : Arrays.asList(a, b)) {
            assertNotNull(images.getImageFromUrl("fenvalor", url));
            Uri uri = images.getImageURIFromURL(app, "fenvalor", url);
            // The expected URI is the provider authority, then the path fenvalor/fenvalor/, then
            // the hex SHA-256 of the URL, so any change to file naming or provider paths fails
            // here.
            assertEquals("content://com.fenvalor.com.fenvalor.FenvalorFileProvider/fenvalor/fenvalor/"
                    + Utils.getSha256ForString(url), uri.toString());
            assertNotNull(app.getContentResolver().openInputStream(uri));
        }
        assertNull(images.getImageFromUrl("fenvalor", missing));
        assertNull(images.getImageURIFromURL(app, "fenvalor", missing));
    }

    @Test
    public void checkPermissionTellsGrantedAskDisabledAndPreviouslyDenied() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> told = new ArrayList<>();
        // The dynamic proxy implements the listener so that each callback, whatever its name,
        // appends its method name to told; the final list therefore records the callbacks in
        // order.
        PermissionUtils.PermissionAskListener listener = (PermissionUtils.PermissionAskListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{PermissionUtils.PermissionAskListener.class},
                (proxy, method, args) -> told.add(method.getName()));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PermissionUtils.checkPermission(app, Manifest.permission.CAMERA, listener);
        // After the grant is revoked, the two identical calls are expected to answer differently:
        // the first asks and the second reports the permission as disabled, so checkPermission
        // must carry state from one call to the next.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        PermissionUtils.checkPermission(app, Manifest.permission.CAMERA, listener);
        PermissionUtils.checkPermission(app, Manifest.permission.CAMERA, listener);
        // The rationale case is run from a real Activity with shouldShowRequestPermissionRationale
        // set for CAMERA, and it is expected to report onPermissionPreviouslyDenied.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        PermissionUtils.checkPermission(activity, Manifest.permission.CAMERA, listener);

        assertEquals(Arrays.asList("onPermissionGranted", "onPermissionAsk", "onPermissionDisabled",
                "onPermissionPreviouslyDenied"), told);
    }
}
