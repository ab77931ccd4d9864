/*
 * Checks the two entry points of VewGoogleLocation without Play services: checkPermission, which
 * asks the activity for the location permission until fine or coarse is granted, and the fix
 * callback, which closes the progress dialog, saves the position through AppConfig and answers the
 * callback given to locate. The fix is delivered by calling the private handler through
 * reflection, after the fields a real locate would have filled are set by hand.
 */
package com.elnonia.app;

import android.Manifest;
import android.app.Activity;
import android.location.Location;

import com.elnonia.Stub;
import com.elnonia.appbase.AppConfig;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VewGoogleLocationTest {
    /**
     * Plain activity, rebuilt before each test, that receives permission requests and hosts the
     * progress dialog.
     */
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        // Stub.start() runs before the activity is built, so every test begins from the state it
        // prepares.
        Stub.start();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void permissionIsAskedUnlessFineOrCoarseIsGranted() {
        // With nothing granted the check fails and also fires a permission request carrying
        // MY_PERMISSIONS_REQUEST_LOCATION as its request code.
        assertFalse(VewGoogleLocation.checkPermission(mActivity));
        assertEquals(VewGoogleLocation.MY_PERMISSIONS_REQUEST_LOCATION, shadowOf(mActivity).getLastRequestedPermission().requestCode);
        // Coarse location alone is enough for the check to pass.
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(VewGoogleLocation.checkPermission(mActivity));
    }

    @Test
    public void firstFixIsSavedAndReturned() throws Exception {
        // Each answer is stored as {code, message, object}, so answers.get(n)[0] is the status and
        // [2] the payload of the nth answer.
        final List<Object[]> answers = new ArrayList<>();
        VewGoogleLocation location = new VewGoogleLocation();
        location.locate(mActivity, false, (code, message, object) -> answers.add(new Object[]{code, message, object}));
        // The first answer arrives before locate returns: STATUS_CONFIG_INVALID with no payload.
        assertEquals(VewGoogleLocation.STATUS_CONFIG_INVALID, answers.get(0)[0]);
        assertNull(answers.get(0)[2]);

        // what Play services hands over with a fix
        Method changed = VewGoogleLocation.class.getDeclaredMethod("GoogleApiClient_onLocationChanged", Location.class, LocationListener.class);
        // setAccessible lets the test call the handler whatever its access modifier.
        changed.setAccessible(true);
        Location fix = new Location("fused");
        fix.setLatitude(43.65);
        fix.setLongitude(-79.38);
        // as a locate that reached Play services with the progress shown
        DlgProgress progress = DlgProgress.show(mActivity);
        // The dialog and client are set as a locate that got as far as Play services would have
        // left them; the dialog is what the handler must dismiss.
        ReflectionHelpers.setField(location, "mDlgProgress", progress);
        ReflectionHelpers.setField(location, "mGoogleApiClient", new GoogleApiClient.Builder(mActivity).addApi(LocationServices.API).build());
        // The listener argument is null; the fix alone drives the handler.
        changed.invoke(location, fix, null);
        assertTrue(shadowOf(progress).hasBeenDismissed());
        assertEquals(VewGoogleLocation.STATUS_OK, answers.get(1)[0]);
        // The saved location is JSON whose latitude and longitude are strings, so 43.65 reads back
        // as "43.65".
        JSONObject saved = new JSONObject(AppConfig.getLocation());
        assertEquals("43.65", saved.getString("latitude"));
        assertEquals("-79.38", saved.getString("longitude"));
        // The second answer's payload is the same JSON that was saved.
        assertEquals(saved.toString(), answers.get(1)[2].toString());
    }
}
