/*
 * Drives the WebView bridge of the main screen through the Stub helpers: link handling,
 * notifications to the page, and the page calls that start scanning, locating, WeChat login and
 * dialog pages. Results meant for the page are queued while the screen is stopped and turned into
 * a javascript: URL once it restarts, which is why several tests pause, stop and restart the
 * controller before reading the last loaded URL. Dialog pages are checked as separate activities
 * built from the intent the main screen started.
 */
package com.elnonia.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.elnonia.Stub;
import com.elnonia.appbase.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VewWebClientTest {
    @Before
    public void setUp() throws Exception {
        Stub.start();
    }

    @Test
    public void followsLinksThroughTheWebApi() throws Exception {
        final ActMainWebView main = Stub.mainScreen();
        // The WebView is the first child of the c_vewRoot container.
        WebView web = (WebView) ((android.view.ViewGroup) main.findViewById(R.id.c_vewRoot)).getChildAt(0);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // A tel: link is not overridden and stays with the WebView, while an https page of the app
        // is overridden and fetched by the app itself.
        assertFalse(Stub.web(main).getWebViewClient().shouldOverrideUrlLoading(web, "tel:123"));
        assertTrue(Stub.web(main).getWebViewClient().shouldOverrideUrlLoading(web, "https://localhost/app/pages/shop.html"));
        Stub.waitFor(() -> Stub.page(main).contains("<title>Shop</title>"));
        // The text Stub.page returns starts with the page URL and a newline, then the HTML.
        assertTrue(Stub.page(main).startsWith("https://localhost/app/pages/shop.html\n"));

        // the server refuses a page when the session is gone: its error comes back as the local error page
        com.elnonia.appbase.AppConfig.setWebToken("unknown");
        // The return value is not checked here; only the page that appears afterwards is.
        Stub.web(main).getWebViewClient().shouldOverrideUrlLoading(web, "https://localhost/app/pages/me.html");
        Stub.waitFor(() -> Stub.page(main).contains("Your session has ended, please start the app again."));
    }

    @Test
    public void resultsWaitForTheScreenThatShowsThePage() throws Exception {
        // The controller is kept so the test can pause, stop and restart the screen itself.
        ActivityController<ActMainWebView> controller = Robolectric.buildActivity(ActMainWebView.class);
        App.setStartupFromInitActivity(true);
        ActMainWebView main = controller.setup().get();
        // A notification is sent while the screen is shown but not yet delivered.
        VewWebClient.sendNotification("scan", "{\"value\":\"A1\"}");
        controller.pause().stop();
        // While stopped nothing carrying the value has reached the page; String.valueOf guards
        // against a null last URL.
        assertFalse(String.valueOf(Stub.web(main).getLastLoadedUrl()).contains("A1"));
        controller.restart();
        String call = Stub.web(main).getLastLoadedUrl();
        // The key and the JSON are written as JavaScript string literals with escaped quotes; the
        // window check skips the call when the page defines no handler, and void(0) keeps the
        // result from replacing the page.
        assertEquals("javascript:if(window.onWebClientNotification)onWebClientNotification(\"scan\",\"{\\\"value\\\":\\\"A1\\\"}\");void(0);", call);
        // After delivery no global value keyed under "VewWebClient." is left, so the queued
        // notification is delivered once.
        assertTrue(App.getAllGlobalKeys("VewWebClient.").isEmpty());
        final ActMainWebView screen = main;
        // The page still loads once the queue is emptied.
        Stub.waitFor(() -> !Stub.page(screen).isEmpty());
    }

    @Test
    public void scanCallOpensTheScannerWhoseCodeReachesThePage() throws Exception {
        ActivityController<ActMainWebView> controller = Stub.mainController();
        ActMainWebView main = controller.get();
        // The page asks for a scan with a title and the key its answer will carry.
        Stub.pageCall(main, "scanQRCode", "Scan a coupon", "coupon");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActQRScan.class.getName(), intent.getComponent().getClassName());

        // Camera permission is granted before the scanner screen is built.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActQRScan scan = Robolectric.buildActivity(ActQRScan.class, intent).setup().get();
        assertEquals("Scan a coupon", ((TextView) scan.findViewById(R.id.c_txtDialogTitle)).getText().toString());
        // A decoded code ends the scanner at once.
        scan.handleResult(new com.google.zxing.Result("COUPON-42", null, null, null));
        assertTrue(scan.isFinishing());
        controller.pause().stop().restart();
        // The code reaches the page only after the main screen restarts, as {"value":"COUPON-42"}
        // under the key "coupon"; the URL is the failure message.
        assertTrue(Stub.web(main).getLastLoadedUrl(), Stub.web(main).getLastLoadedUrl().contains("(\"coupon\",\"{\\\"value\\\":\\\"COUPON-42\\\"}\")"));
    }

    @Test
    public void locateCallAsksForThePermissionThenAnswersThePage() throws Exception {
        ActMainWebView main = Stub.mainScreen();
        Stub.pageCall(main, "locate", "here");
        // Fine location is the first permission requested, and nothing is sent to the page before
        // the user answers.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(null, Stub.web(main).getLastLoadedUrl());

        // The grant is delivered by calling the screen's own result handler with the location
        // request code.
        main.onRequestPermissionsResult(VewGoogleLocation.MY_PERMISSIONS_REQUEST_LOCATION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // no Play services on this host: the coded failure is the answer
        String call = Stub.web(main).getLastLoadedUrl();
        // The answer under key "here" is JSON with code 2, the message and a null location.
        assertTrue(call, call.contains("(\"here\",\"{\\\"code\\\":2,\\\"message\\\":\\\"Google Play Services is not available.\\\",\\\"location\\\":null}\")"));
    }

    @Test
    public void weiXinCallWithoutWeChatShowsAToast() throws Exception {
        ActMainWebView main = Stub.mainScreen();
        Stub.pageCall(main, "weiXinLogin", "wx");
        // The notification key is stored on ActWeiXinLogin before the missing app is reported.
        assertEquals("wx", ActWeiXinLogin.mNotificationKey);
        assertEquals("WeChat not installed.", Stub.toast());
    }

    @Test
    public void dialogCallOpensTheDialogPage() throws Exception {
        final ActMainWebView main = Stub.mainScreen();
        Stub.pageCall(main, "openDialog", "pages/welcome.html", true);
        // The dialog activity is started later than the page call returns, so the test waits until
        // one is queued.
        Stub.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActDialogWebView.class.getName(), intent.getComponent().getClassName());

        ActDialogWebView dialog = Robolectric.buildActivity(ActDialogWebView.class, intent).setup().get();
        // The dialog loads the page given by the page call, resolved against the app base URL.
        assertTrue(Stub.page(dialog).startsWith("https://localhost/app/pages/welcome.html\n"));
        assertTrue(Stub.page(dialog).contains("<title>Welcome</title>"));
        // The dialog title is taken from the page's <title>.
        assertEquals("Welcome", ((TextView) dialog.findViewById(R.id.c_txtDialogTitle)).getText().toString());
        // The window fills the screen height (MATCH_PARENT is -1).
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().height);
        View close = dialog.findViewById(R.id.c_imgDialogCloseButton);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void firstScreenDialogPageHidesCloseAndRestartsWithoutActInit() throws Exception {
        Intent intent = new Intent();
        // The intent is filled through the static setters the dialog reads, with the HTML given
        // directly.
        ActDialogWebView.setUrl(intent, "https://localhost/app/pages/welcome.html");
        ActDialogWebView.setHtml(intent, "<html><title>Hi</title></html>");
        ActDialogWebView.setIsFirstScreen(intent, true);
        ActDialogWebView.setCloseButtonHidden(intent, true);
        ActDialogWebView dialog = Robolectric.buildActivity(ActDialogWebView.class, intent).setup().get();
        assertEquals(View.GONE, dialog.findViewById(R.id.c_imgDialogCloseButton).getVisibility());
        // Here the height is a positive pixel value rather than MATCH_PARENT.
        assertTrue(dialog.getWindow().getAttributes().height > 0);
        assertTrue(dialog.isFinishing());
        // Built as a first screen, the dialog finishes immediately and starts ActInit.
        assertEquals(ActInit.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
    }

}
