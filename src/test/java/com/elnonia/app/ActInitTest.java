/*
 * Drives the startup activity under Robolectric against Stub, whose settings each test changes
 * before launch, and checks which screen or alert comes next. startAndWait builds the activity and
 * polls until it has either started another activity or shown a DlgAlert. It then returns the
 * started intent, which is null when only a dialog appeared. dialog, message and click read and
 * press the latest showing DlgAlert, so they assume one is up. Stub.start runs before each test,
 * ahead of any Stub.set call.
 */
package com.elnonia.app;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.elnonia.Stub;
import com.elnonia.appbase.AppAutoUpgrade;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActInitTest {
    /**
     * Set only by startAndWait; the debug test builds its own activity and leaves this untouched.
     */
    private ActInit mActivity;

    @Before
    public void setUp() throws Exception {
        Stub.start();
    }

    private Intent startAndWait() throws Exception {
        mActivity = Robolectric.buildActivity(ActInit.class).setup().get();
        // Waiting for either outcome lets one helper serve tests that end in a new screen and
        // tests that end in an alert.
        Stub.waitFor(() -> shadowOf(mActivity).peekNextStartedActivity() != null || dialog() != null);
        // getNextStartedActivity removes the intent it returns from the shadow's queue, so a later
        // call sees the next one or null.
        return shadowOf(mActivity).getNextStartedActivity();
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a DlgAlert that is still showing counts, so a dismissed dialog, or a dialog of
        // another class, yields null and the wait keeps polling.
        return dialog instanceof DlgAlert && dialog.isShowing() ? dialog : null;
    }

    private static String message() {
        // Throws NullPointerException if no alert is showing, since dialog() returns null then.
        return ((TextView) dialog().findViewById(R.id.c_txtMessage)).getText().toString();
    }

    private static void click(int button) {
        dialog().findViewById(button).performClick();
        // Idling the main looper runs whatever the click posted, such as starting an activity or
        // finishing, before the test asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void startsTheMainScreenAfterTheFirstCall() throws Exception {
        Intent next = startAndWait();
        assertEquals(ActMainWebView.class.getName(), next.getComponent().getClassName());
        assertEquals("Copyright (c) Sample Shop", ((TextView) mActivity.findViewById(R.id.c_txtCopyRight)).getText().toString());
        // The build-type label stays invisible when no BUILD_TYPE meta value is set, in contrast
        // to the debug test at the end.
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.c_txtBuildType).getVisibility());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void dialogModeOpensTheFirstPageAsTheFirstScreen() throws Exception {
        // In Dialog mode, startup opens ActDialogWebView with inline Html instead of the main
        // screen. The boolean extras default to false here, so each assertTrue proves that extra
        // was set.
        Stub.set("firstPageMode", "Dialog");
        Stub.set("firstPageFullScreen", "Y");
        Intent next = startAndWait();
        assertEquals(ActDialogWebView.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("Html").contains("<title>Welcome</title>"));
        assertTrue(next.getBooleanExtra("IsFirstScreen", false));
        assertTrue(next.getBooleanExtra("IsFullScreen", false));
        assertTrue(next.getBooleanExtra("CloseButtonHidden", false));
    }

    @Test
    public void locationOpensTheLocationPage() throws Exception {
        // The location flag sends startup to the location page by Url rather than by inline Html.
        Stub.set("location", "Y");
        Intent next = startAndWait();
        assertEquals(ActDialogWebView.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("Url").startsWith("https://localhost/app/pages/location.html"));
    }

    @Test
    public void forcedUpdateOpensTheStoreOrItsFallback() throws Exception {
        // A minimum version of 99999 makes the update compulsory, as the message asserted below
        // shows.
        Stub.set("minVersion", "99999");
        // The download value holds two addresses separated by a semicolon: a market link, and an
        // https page used when nothing handles the first.
        Stub.set("downloadUrl", "market://details?id=shop;https://localhost/app/download.html");
        // the store app is missing here: only a browser answers, so the fallback opens
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/app/download.html"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(browse, browser);

        startAndWait();
        assertEquals("Please update this app to continue.", message());
        // Button3 is the positive button of the alert; pressing it starts the update.
        click(R.id.c_btnButton3);
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        // The started intent carries the fallback page, which shows the market link was passed
        // over.
        assertEquals(Uri.parse("https://localhost/app/download.html"), next.getData());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void forcedUpdateDownloadsAnyOtherUrl() throws Exception {
        Stub.set("minVersion", "99999");
        Stub.set("downloadUrl", "https://localhost/app/sampleshop.apk");
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // Robolectric numbers downloads from 0, which the app reads as none: a real manager starts at 1
        manager.enqueue(new DownloadManager.Request(Uri.parse("https://localhost/other")));
        startAndWait();
        click(R.id.c_btnButton3);
        // The two requests are the one enqueued above and the app's own download of the apk.
        assertEquals(2, shadowOf(manager).getRequestCount());
        assertEquals("The new version is downloading, please have a try after re-installed.", message());
        // The app's download is still pending in the shadow, so isDownloading reports false until
        // its status is set to running below.
        assertFalse(AppAutoUpgrade.isDownloading(mActivity));

        // a second start while that download runs asks before downloading again
        shadowOf(shadowOf(manager).getRequest(com.elnonia.appbase.AppCache.getLong("DownloadingId"))).setStatus(DownloadManager.STATUS_RUNNING);
        assertTrue(AppAutoUpgrade.isDownloading(mActivity));
        // Dismisses the info alert, so the second start's dialog becomes the latest one showing.
        click(R.id.c_btnButton3);
        startAndWait();
        assertEquals("The new version is downloading, do you want to download again?", message());
        // Button2 declines; the request count staying at two shows that no second download was
        // queued.
        click(R.id.c_btnButton2);
        assertEquals(2, shadowOf(manager).getRequestCount());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void skippingASuggestedUpdateRunsAgainAndStarts() throws Exception {
        // A latest version above the installed one only suggests an update, so declining it lets
        // startup continue.
        Stub.set("latestVersion", "99999");
        startAndWait();
        assertEquals("A new app version is available. Do you want to update?", message());
        click(R.id.c_btnButton2);
        // Startup runs on after the choice, so the test waits again instead of reading the intent
        // at once.
        Stub.waitFor(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        assertEquals(ActMainWebView.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverErrorOffersToTryAgain() throws Exception {
        // A minimum version that is not a number makes the version check fail, and the activity
        // reports this as an unavailable web service.
        Stub.set("minVersion", "not a number");
        startAndWait();
        assertTrue(message(), message().startsWith("Web service is not available."));
        // Retrying finishes this activity and starts a fresh ActInit rather than rerunning in
        // place.
        click(R.id.c_btnButton3);
        assertTrue(mActivity.isFinishing());
        assertEquals(ActInit.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noNetworkShowsTheConnectionDialog() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, startup stops at the connection alert.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        startAndWait();
        assertEquals("Can't connect to the internet!\nPlease check your network connection and try again.", message());
        click(R.id.c_btnButton2);
        assertTrue(mActivity.isFinishing());
        // Declining starts nothing, so the app simply closes.
        assertEquals(null, shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void debugBuildShowsItsLabelAndOpensTheTestScreen() throws Exception {
        // These meta values make the build-type label visible and send startup straight to
        // ActTest.
        Stub.meta("BUILD_TYPE", "DEBUG");
        Stub.meta("DEBUG_ENTER_TEST_ACTIVITY", "Y");
        // Built directly rather than through startAndWait, because the ActTest intent is read
        // straight after setup.
        ActInit activity = Robolectric.buildActivity(ActInit.class).setup().get();
        TextView label = (TextView) activity.findViewById(R.id.c_txtBuildType);
        assertEquals(View.VISIBLE, label.getVisibility());
        // The label begins with the device SDK level, followed by a comma and a space.
        assertTrue(label.getText().toString().startsWith(android.os.Build.VERSION.SDK_INT + ", "));
        assertEquals(ActTest.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
