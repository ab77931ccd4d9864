/*
 * Checks the main tab screen, built and loaded by Stub.mainScreen, against routes served by Stub.
 * Stub.page returns the current page as a URL line followed by the page content, and the tests
 * match it with contains or startsWith. clickAndWait presses a tab and polls until a given
 * fragment appears. The tests cover captions and selection colors, load failures, calls from the
 * page into the screen, route counts, back handling, and restarting through ActInit.
 */
package com.elnonia.app;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elnonia.Stub;
import com.elnonia.appbase.App;
import com.elnonia.appbase.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActMainWebViewTest {
    @Before
    public void setUp() throws Exception {
        Stub.start();
    }

    /**
     * Each tab button is a container whose caption TextView shares the id c_txtCaption, so the
     * lookup starts from that button's view.
     */
    private static TextView caption(ActMainWebView main, int button) {
        return (TextView) main.findViewById(button).findViewById(R.id.c_txtCaption);
    }

    private static void clickAndWait(final ActMainWebView main, int button, final String page) throws Exception {
        main.findViewById(button).performClick();
        // Polls rather than asserting at once, because the click alone does not put the new page
        // in place.
        Stub.waitFor(() -> Stub.page(main).contains(page));
    }

    @Test
    public void showsTheRoutesAndTheirPages() throws Exception {
        ActMainWebView main = Stub.mainScreen();
        assertEquals("Home", caption(main, R.id.c_lnrFirstButton).getText().toString());
        assertEquals("Me", caption(main, R.id.c_lnrForthButton).getText().toString());
        String page = Stub.page(main);
        // The first page opened carries wcIsFirst=Y; pages reached by pressing a tab carry N, as
        // the next click shows.
        assertTrue(page, page.startsWith("https://localhost/app/pages/home.html?wcIsFirst=Y\n"));
        // the page is assembled from the markers, with the style sheet and script inlined
        assertTrue(page.contains("<title>Home</title>"));
        // The relative image path keeps its css/ prefix, so the inlined style still resolves from
        // the style sheet's folder.
        assertTrue(page.contains("url(css/../img/banner.png)"));
        assertTrue(page.contains("function onWebClientNotification"));
        assertTrue(page.contains("<meta name=\"wc-first\" content=\"Y\">"));

        int selected = AppColor.getPrimaryColor(main);
        // The selected caption is drawn in this primary color, and an unselected caption is not,
        // as the two checks after the click show.
        assertEquals(0xFF2E7D32, selected);
        clickAndWait(main, R.id.c_lnrSecondButton, "pages/shop.html?wcIsFirst=N");
        assertEquals(selected, caption(main, R.id.c_lnrSecondButton).getCurrentTextColor());
        assertFalse(selected == caption(main, R.id.c_lnrFirstButton).getCurrentTextColor());
    }

    @Test
    public void failedLoadShowsTheLocalErrorPage() throws Exception {
        // Points the shop route at a page the server lacks; a route value holds caption, page and
        // icon, separated by bars.
        Stub.set("route.shop", "Shop|pages/missing.html|icons/shop.png");
        ActMainWebView main = Stub.mainScreen();
        clickAndWait(main, R.id.c_lnrSecondButton, "Please touch screen to try again");
        String page = Stub.page(main);
        // The URL line reads null because the error page is loaded as content rather than from an
        // address.
        assertTrue(page, page.startsWith("null\n"));
        assertTrue(page.contains("Web service is not available."));
        // The error page links back to the failed address, so touching it retries that address.
        assertTrue(page.contains("href=\"https://localhost/app/pages/missing.html?wcIsFirst=N\""));
        // the selection follows the finished load, failed or not
        assertEquals(AppColor.getPrimaryColor(main), caption(main, R.id.c_lnrSecondButton).getCurrentTextColor());
    }

    @Test
    public void pageSwitchesTabsAndSetsBubbles() throws Exception {
        final ActMainWebView main = Stub.mainScreen();
        // setTabBubble takes a route name and a count; an empty count hides the bubble with GONE.
        Stub.pageCall(main, "setTabBubble", "cart", "3");
        TextView bubble = (TextView) main.findViewById(R.id.c_lnrThirdButton).findViewById(R.id.c_txtBubble);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals("3", bubble.getText().toString());
        Stub.pageCall(main, "setTabBubble", "cart", "");
        assertEquals(View.GONE, bubble.getVisibility());

        Stub.pageCall(main, "switchTab", "cart");
        Stub.waitFor(() -> Stub.page(main).contains("pages/cart.html?wcIsFirst=N"));
        // An unknown route leaves the current page in place, which the idle and the title check
        // confirm.
        Stub.pageCall(main, "switchTab", "nothing");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Stub.page(main).contains("<title>Cart</title>"));
    }

    @Test
    public void routesPastFourAreNotShownAndMissingOnesHide() throws Exception {
        // With only two routes, the third and fourth buttons are hidden.
        Stub.set("routes", "home,shop");
        ActMainWebView main = Stub.mainScreen();
        assertEquals(View.VISIBLE, main.findViewById(R.id.c_lnrSecondButton).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.c_lnrThirdButton).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.c_lnrForthButton).getVisibility());

        // All five routes, including the repeated one, are kept in the config, while the fourth
        // button still shows the fourth route.
        Stub.set("routes", "home,shop,cart,me,shop");
        main = Stub.mainScreen();
        assertEquals(5, AppConfig.getWebRoutes().size());
        assertEquals("Me", caption(main, R.id.c_lnrForthButton).getText().toString());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        ActMainWebView main = Stub.mainScreen();
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals("Please click BACK again to exit", Stub.toast());
        // Waiting past two seconds expires the first press, so the next press only prompts again;
        // the third press comes within the window and finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void openedWithoutActInitRestartsThroughIt() throws Exception {
        // Marks the app as not started through ActInit, so the main screen finishes and restarts
        // the task with ActInit.
        App.setStartupFromInitActivity(false);
        ActMainWebView main = Robolectric.buildActivity(ActMainWebView.class).setup().get();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActInit.class.getName(), next.getComponent().getClassName());
        // Masks the flags so that only the new-task and clear-task bits are compared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // The test still waits for a page to load, even though the activity is finishing.
        Stub.waitFor(() -> !Stub.page(main).isEmpty());
    }
}
