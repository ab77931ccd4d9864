/*
 * Displays an HTML page passed in its starting intent inside a VewWebClient, under a coloured bar
 * that holds a close image and the text of the page's title element. Callers fill the intent
 * through the static setters before starting the activity, and onCreate reads the same extras back
 * through the matching getters. onStart, onDestroy and the permission callback forward to the web
 * client, so they rely on onCreate having built it.
 */
package com.elnonia.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnonia.appbase.App;
import com.elnonia.autolayout.AutoLayout;
import com.elnonia.utility.ArdFn;
import com.elnonia.utility.ComFn;

/**
 * Shows one page (its URL and assembled HTML come in the starting intent) in a VewWebClient under a bar with
 * a close image and the page's title. It shows as a dialog over the screen below, or fills the screen.
 */
public class ActDialogWebView extends AppCompatActivity {
    /**
     * Kept so the anonymous click listener can reach the activity, where a plain this would mean
     * the listener.
     */
    private ActDialogWebView me = this;
    private VewWebClient c_vewMain;

    public static void setUrl(Intent pIntent, String pUrl) {pIntent.putExtra("Url", pUrl);}
    public String getUrl() {return getIntent().getStringExtra("Url");}

    public static void setHtml(Intent pIntent, String pHtml) {pIntent.putExtra("Html", pHtml);}
    public String getHtml() {return getIntent().getStringExtra("Html");}

    public static void setIsFirstScreen(Intent pIntent, boolean pValue) {pIntent.putExtra("IsFirstScreen", pValue);}
    /**
     * Extras that were never set read as false, so a plain intent gives a dialog-sized window with
     * a visible close image that is not the first screen.
     */
    public boolean isFirstScreen() {return getIntent().getBooleanExtra("IsFirstScreen", false);}

    public static void setIsFullScreen(Intent pIntent, boolean pValue) {pIntent.putExtra("IsFullScreen", pValue);}
    public boolean isFullScreen() {return getIntent().getBooleanExtra("IsFullScreen", false);}

    public static void setCloseButtonHidden(Intent pIntent, boolean pValue) {pIntent.putExtra("CloseButtonHidden", pValue);}
    public boolean isCloseButtonHidden() {return getIntent().getBooleanExtra("CloseButtonHidden", false);}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AutoLayout.setContentView(this, R.layout.act_dialog_web_view_layout);
        // The theme makes it a floating dialog: it fills the screen, or takes 1000 of the 1280 design rows.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, isFullScreen() ? WindowManager.LayoutParams.MATCH_PARENT : AutoLayout.getBestHeight(getResources(), 1000));
        // setStatusBarColor exists only from API 21, so older devices keep the theme's status bar
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().setStatusBarColor(AppColor.getPrimaryDarkColor(this));
        }
        this.findViewById(R.id.c_lnrNavigationBar).setBackgroundColor(AppColor.getPrimaryColor(this));
        // The border uses the primary colour with its brightness changed by -0.20, so it stands
        // apart from the bar it edges.
        this.findViewById(R.id.c_lnrNavigationBarBorder).setBackgroundColor(ArdFn.changeColorBrightness(AppColor.getPrimaryColor(this), -0.20f));

        // As the first screen, it restarts through ActInit when the app was not started there, as
        // ActMainWebView does.
        if(isFirstScreen() && !App.isStartupFromInitActivity()) {
            // finish only marks the activity to close, so the rest of onCreate still runs and
            // builds the view on this path too. The flags start ActInit as a fresh task and drop
            // this one.
            this.finish();
            Intent intent = new Intent(getApplicationContext(), ActInit.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        ImageView c_imgDialogCloseButton = findViewById(R.id.c_imgDialogCloseButton);
        // GONE rather than INVISIBLE, so a hidden close image leaves no empty space in the bar.
        c_imgDialogCloseButton.setVisibility(isCloseButtonHidden() ? View.GONE : View.VISIBLE);
        c_imgDialogCloseButton.setOnClickListener(new View.OnClickListener() { public void onClick(View pView) {
            me.finish();
        }});

        TextView c_txtDialogTitle = findViewById(R.id.c_txtDialogTitle);
        // The title is the text between the title tags, so "<title>Help</title>" shows "Help".
        c_txtDialogTitle.setText(ComFn.stringMidSafe(getHtml(), "<title>", "</title>", true));

        // The web view is added to c_lnrContainer to fill it.
        c_vewMain = new VewWebClient(this, findViewById(R.id.c_lnrContainer), true);
        // The URL is the base that relative links and resources in the HTML resolve against.
        c_vewMain.loadHtml(getUrl(), getHtml());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Results queued by sendNotification while another screen, such as a login or QR scan, was
        // on top reach the page here. Exceptions are swallowed so they cannot stop the activity
        // from starting.
        try {c_vewMain.processNotification();} catch (Exception e) {}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {c_vewMain.destroy();} catch (Exception e) {}
    }

    /**
     * Lets a locate call that waited on the location permission go on once the user answers.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {c_vewMain.onRequestPermissionsResult(requestCode, permissions, grantResults);}
}
