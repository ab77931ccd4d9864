/*
 * Tests the QR scanning screen: its camera permission handling, its camera across pause and
 * resume, and its guard against being opened without ActInit. setUp marks the app as started
 * through ActInit so the screen goes on to ask for the camera; the last test clears that flag.
 * cameraOpens polls the scanner view's mCameraWrapper field by reflection and idles the main
 * looper between checks.
 */
package com.elnonia.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnonia.Stub;
import com.elnonia.appbase.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActQRScanTest {
    @Before
    public void setUp() throws Exception {
        Stub.start();
        App.setStartupFromInitActivity(true);
    }

    @Test
    public void refusedCameraOffersTheSettings() {
        ActQRScan scan = Robolectric.buildActivity(ActQRScan.class).setup().get();
        // Without a grant, the screen requests the camera permission on creation; the result is
        // then fed back by hand with request code 1.
        assertEquals(Manifest.permission.CAMERA, shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
        scan.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        DlgAlert dialog = (DlgAlert) ShadowDialog.getLatestDialog();
        assertEquals("Permission Required", ((TextView) dialog.findViewById(R.id.c_txtTitle)).getText().toString());
        // The message names the app within the settings path the user should follow.
        assertTrue(((TextView) dialog.findViewById(R.id.c_txtMessage)).getText().toString().contains("> Sample Shop >"));

        dialog.findViewById(R.id.c_btnButton3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(scan).getNextStartedActivity();
        // This action string is the value of Settings.ACTION_APPLICATION_DETAILS_SETTINGS, and the
        // data names this package.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals(Uri.fromParts("package", scan.getPackageName(), null), settings.getData());
        assertTrue(scan.isFinishing());
    }

    @Test
    public void cameraStartsAgainWhenTheScreenReturns() throws Exception {
        // Granting the permission up front means no request is made, so the scanner opens the
        // camera during setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<ActQRScan> controller = Robolectric.buildActivity(ActQRScan.class).setup();
        // The scanner is the first child of the container the screen fills.
        View scanner = ((ViewGroup) controller.get().findViewById(R.id.c_lnrContainer)).getChildAt(0);
        assertTrue(cameraOpens(scanner));
        controller.pause();
        // Pausing releases the camera, leaving the field null until resume opens it again.
        assertNull(ReflectionHelpers.getField(scanner, "mCameraWrapper"));
        controller.resume();
        assertTrue(cameraOpens(scanner));
    }

    // the scanner opens the camera on its own thread and hands it to the main thread
    private static boolean cameraOpens(View scanner) throws InterruptedException {
        // Makes up to 500 checks 10 ms apart, about five seconds, before giving up.
        for (int i = 0; i < 500 && ReflectionHelpers.getField(scanner, "mCameraWrapper") == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ReflectionHelpers.getField(scanner, "mCameraWrapper") != null;
    }

    @Test
    public void openedWithoutActInitRestartsThroughIt() {
        App.setStartupFromInitActivity(false);
        ActQRScan scan = Robolectric.buildActivity(ActQRScan.class).setup().get();
        assertTrue(scan.isFinishing());
        // No permission request was made, so the guard runs before the camera check.
        assertNull(shadowOf(scan).getLastRequestedPermission());
        assertEquals(ActInit.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
    }
}
