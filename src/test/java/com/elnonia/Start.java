/*
 * Launches the app from ActInit under Robolectric as the launcher would, then follows it from
 * screen to screen. Each started intent is built into the next activity, until nothing more is
 * started, an intent leaves the app, or the waiting ends with nothing new. It then prints the
 * final screen's class, visible texts and page title, and draws its window, plus any showing
 * dialog, into PNG files. Stub starts the server and idles the main looper, while settled,
 * showingDialog and pageOf decide when waiting stops.
 */
package com.elnonia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.elnonia.app.ActInit;
import com.elnonia.app.DlgProgress;
import com.elnonia.utility.ComFn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the stand-in server and the app from ActInit as the launcher does, with
 * Robolectric as the host; follows the screens it opens until the startup settles, prints what the screen
 * shows and saves target/start/*.png. Not part of the test run (surefire runs only *Test classes).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Stub.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup takes the activity through create, start and resume, so its first requests and
        // screen launches begin here.
        Activity activity = Robolectric.buildActivity(ActInit.class, launcher).setup().get();
        while (true) {
            final Activity current = activity;
            // waitFor idles the main looper until the condition holds, and throws AssertionError
            // after 20 seconds.
            Stub.waitFor(() -> shadowOf(current).peekNextStartedActivity() != null || settled(current));
            // getNextStartedActivity, unlike peek, consumes the intent; null means the screen
            // settled without starting another.
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null) break;
            // An intent with no component names no class of this app, such as a browser view
            // action, so it cannot be built here.
            if (next.getComponent() == null) {
                System.out.println("Opens outside the app: " + next.getAction() + " " + next.getData());
                break;
            }
            // The activity is built with the very intent that started it, so its extras, such as
            // ActDialogWebView's Url and Html, reach it.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }

        System.out.println("Screen: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.println("Texts: " + texts(activity.getWindow().getDecorView()));
        ShadowWebView.LoadDataWithBaseURL page = pageOf(activity);
        if (page != null) {
            // The title is taken the same way ActDialogWebView fills its title bar.
            System.out.println("Page: " + page.baseUrl + ", title: " + ComFn.stringMidSafe(page.data, "<title>", "</title>", true));
        }
        new File("target/start").mkdirs();
        save(activity.getWindow().getDecorView(), "target/start/screen.png");
        Dialog dialog = showingDialog();
        if (dialog != null) {
            System.out.println("Dialog: " + texts(dialog.getWindow().getDecorView()));
            save(dialog.getWindow().getDecorView(), "target/start/dialog.png");
        }
        System.out.println("Screenshot: target/start/screen.png" + (dialog != null ? " and target/start/dialog.png" : ""));
    }

    /** A dialog other than the progress one shows, or the page has loaded and nothing is loading. */
    private static boolean settled(Activity activity) {
        Dialog dialog = showingDialog();
        // A progress dialog means loading goes on, so it is not settled; any other dialog is.
        // Without a dialog, the screen is settled once its web view has received HTML.
        return dialog != null ? !(dialog instanceof DlgProgress) : pageOf(activity) != null;
    }

    private static Dialog showingDialog() {
        // Only the latest dialog is checked, and a dismissed one counts as none.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static ShadowWebView.LoadDataWithBaseURL pageOf(Activity activity) {
        WebView web = Stub.webView(activity.getWindow().getDecorView());
        // Null when the screen has no web view or nothing has loaded into it yet.
        return web == null ? null : shadowOf(web).getLastLoadDataWithBaseURL();
    }

    private static String texts(View view) {
        // Invisible and gone subtrees are skipped, for example a hidden close image.
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) {
            // Each non-empty text becomes one bracketed item on a single line, so TextViews
            // reading "Help" and "OK" give "[Help] [OK] ".
            String text = ((TextView) view).getText().toString().replace("\n", " ");
            return text.isEmpty() ? "" : "[" + text + "] ";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    private static void save(View view, String file) throws Exception {
        // Sizes are raised to at least 1, since createBitmap rejects zero; a view never laid out
        // (0x0) saves as a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // PNG is lossless, so the quality value of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
