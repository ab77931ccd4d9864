/*
 * Shows a web content view (VewWebClient) under a toolbar of up to four buttons. Each button is
 * bound by position to one route from AppConfig.getWebRoutes, and buttons with no route are
 * hidden. A button click, or a tab-switch request from the web view by route key, goes through
 * switchToolBarFn. That method loads the route's URL with AppUIFn.readHtml and, only when the load
 * completes, moves the highlight to that button and passes the URL and result to the web view. The
 * web view can also set a badge text on a button by key, and BACK must be pressed twice within two
 * seconds to leave.
 */
package com.elnonia.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnonia.appbase.App;
import com.elnonia.appbase.AppConfig;
import com.elnonia.appbase.AppLanguage;
import com.elnonia.appbase.AppWebApi;
import com.elnonia.utility.ArdFn;
import com.elnonia.utility.ComFn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActMainWebView extends Activity {
    private static String CLASS_NAME = "ActMainWebView";
    /**
     * Looks up display text under this class's name, handing pParams on to AppLanguage.translate
     * unchanged.
     */
    private static String getLang(String pTag, Object... pParams) { return AppLanguage.translate(CLASS_NAME, pTag, pParams); }

    private ActMainWebView me = this;

    private VewWebClient c_vewMain;

    private ToolbarButton c_btnFirst;
    private ToolbarButton c_btnSecond;
    private ToolbarButton c_btnThird;
    private ToolbarButton c_btnForth;

    /**
     * Set by the first BACK press and cleared 2000 ms later by the posted Runnable; while it is
     * true, the next BACK press closes the activity.
     */
    private boolean mDoubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main_web_view_layout);
        // Window.setStatusBarColor exists only from API 21, so older devices keep the theme's
        // status bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().setStatusBarColor(AppColor.getPrimaryDarkColor(this));
        }
        this.findViewById(R.id.c_lnrNavigationBar).setBackgroundColor(AppColor.getPrimaryColor(this));
        // The border under the bar uses the primary colour passed through changeColorBrightness
        // with -0.20, so it follows the primary colour instead of a fixed resource.
        this.findViewById(R.id.c_lnrNavigationBarBorder).setBackgroundColor(ArdFn.changeColorBrightness(AppColor.getPrimaryColor(this), -0.20f));

        // When the app was not started through ActInit, this activity finishes and ActInit is
        // launched with NEW_TASK and CLEAR_TASK, which together empty the current task before
        // ActInit becomes its root.
        if(!App.isStartupFromInitActivity()) {
            this.finish();
            Intent intent = new Intent(getApplicationContext(), ActInit.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        c_vewMain = new VewWebClient(this, findViewById(R.id.c_vewRoot), false);
        // Pages can ask for a tab by route key; c_vewMain_SwitchTab matches that key against the
        // buttons' keys.
        c_vewMain.setSwitchTabListener(new VewWebClient.SwitchTabListener() { public void onSwitchTab(String pKey) {
            c_vewMain_SwitchTab(pKey);
        }});
        c_vewMain.setChangeTabBubbleListener(new VewWebClient.ChangeTabBubbleListener() { public void onChangeTabBubble(String pKey, String pText) {
            c_vewMain_SetTabBubble(pKey, pText);
        }});


        // Each toolbar slot is a LinearLayout wrapped by ToolbarButton; its key, URL and icon are
        // filled in later by initView.
        c_btnFirst = new ToolbarButton(findViewById(R.id.c_lnrFirstButton));
        c_btnFirst.setOnClickListener(new View.OnClickListener() { public void onClick(View pView) {
            c_btnFirst_Click(pView);
        }});
        c_btnSecond = new ToolbarButton(findViewById(R.id.c_lnrSecondButton));
        c_btnSecond.setOnClickListener(new View.OnClickListener() { public void onClick(View pView) {
            c_btnSecond_Click(pView);
        }});
        c_btnThird = new ToolbarButton(findViewById(R.id.c_lnrThirdButton));
        c_btnThird.setOnClickListener(new View.OnClickListener() { public void onClick(View pView) {
            c_btnThird_Click(pView);
        }});
        c_btnForth = new ToolbarButton(findViewById(R.id.c_lnrForthButton));
        c_btnForth.setOnClickListener(new View.OnClickListener() { public void onClick(View pView) {
            c_btnForth_Click(pView);
        }});

        // initView reads all four buttons, so it has to run after they are built above.
        initView();
    }

    @Override
    public void onBackPressed() {
        // A second press while the flag is still set falls through to the default BACK handling,
        // which finishes the activity.
        if (mDoubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }
        mDoubleBackToExitPressedOnce = true;
        DlgToast.show(this, getLang("Please click BACK again to exit"));

        // a second BACK within two seconds exits
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {mDoubleBackToExitPressedOnce = false;}
        }, 2000);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Calls processNotification each time the activity becomes visible, not only at creation;
        // any exception it throws is dropped.
        try {c_vewMain.processNotification();} catch (Exception e) {}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The web view is released after the activity is destroyed, and exceptions are ignored so
        // they cannot escape onDestroy.
        try {c_vewMain.destroy();} catch (Exception e) {}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {c_vewMain.onRequestPermissionsResult(requestCode, permissions, grantResults);}

    /**
     * The four click handlers differ only in the slot they pass; any exception from starting the
     * load is shown in an error dialog instead of propagating.
     */
    private void c_btnFirst_Click(View pView) {
        try {
            switchToolBarFn(ToolBarFnEnum.First, false);
        } catch (Exception e) {DlgAlert.showError(this, e, null);}
    }

    private void c_btnSecond_Click(View pView) {
        try {
            switchToolBarFn(ToolBarFnEnum.Second, false);
        } catch (Exception e) {DlgAlert.showError(this, e, null);}
    }

    private void c_btnThird_Click(View pView) {
        try {
            switchToolBarFn(ToolBarFnEnum.Third, false);
        } catch (Exception e) {DlgAlert.showError(this, e, null);}
    }

    private void c_btnForth_Click(View pView) {
        try {
            switchToolBarFn(ToolBarFnEnum.Forth, false);
        } catch (Exception e) {DlgAlert.showError(this, e, null);}
    }

    /**
     * Maps a route key from the web view to a slot by comparing it with each button's key in
     * order; the first match wins and an unknown key does nothing. A null pKey throws inside the
     * try and ends in the error dialog.
     */
    private void c_vewMain_SwitchTab(String pKey) {
        try {
            if(pKey.equals(c_btnFirst.getKey())) switchToolBarFn(ToolBarFnEnum.First, false);
            else if(pKey.equals(c_btnSecond.getKey())) switchToolBarFn(ToolBarFnEnum.Second, false);
            else if(pKey.equals(c_btnThird.getKey())) switchToolBarFn(ToolBarFnEnum.Third, false);
            else if(pKey.equals(c_btnForth.getKey())) switchToolBarFn(ToolBarFnEnum.Forth, false);
        } catch (Exception e) {DlgAlert.showError(this, e, null);}
    }

    /**
     * Uses the same key matching as c_vewMain_SwitchTab; the badge is then shown or hidden by
     * setBubbleText.
     */
    private void c_vewMain_SetTabBubble(String pKey, String pText) {
        try {
            if(pKey.equals(c_btnFirst.getKey())) c_btnFirst.setBubbleText(pText);
            else if(pKey.equals(c_btnSecond.getKey())) c_btnSecond.setBubbleText(pText);
            else if(pKey.equals(c_btnThird.getKey())) c_btnThird.setBubbleText(pText);
            else if(pKey.equals(c_btnForth.getKey())) c_btnForth.setBubbleText(pText);
        } catch (Exception e) {DlgAlert.showError(this, e, null);}
    }

    /**
     * Binds routes to slots by index: route 0 goes to c_btnFirst, route 1 to c_btnSecond, and so
     * on. With two routes, for example, i=2 and i=3 fail i<fnList.size(), so c_btnThird and
     * c_btnForth are hidden; routes past the fourth are never shown.
     */
    private void initView() {
        List<ToolbarButton> btnList = new ArrayList<>();
        btnList.add(c_btnFirst);
        btnList.add(c_btnSecond);
        btnList.add(c_btnThird);
        btnList.add(c_btnForth);
        List<AppConfig.WebRouteData> fnList = AppConfig.getWebRoutes();
        for(int i=0;i<btnList.size();i++) {
            ToolbarButton fnBtn = btnList.get(i);
            if(i<fnList.size()) {
                AppConfig.WebRouteData data = fnList.get(i);
                // init stores the key and URL that switchToolBarFn and the key matching rely on;
                // the icon is decoded from the route's base64 text.
                fnBtn.init(data.getKey(), data.getName(), data.getUrl(), ArdFn.base64DecodeToBitmapSafe(data.getIconBase64(), true));
            } else {
                fnBtn.setVisibility(View.GONE);
            }
        }
        // Highlights the first slot at once so the toolbar looks right before the first load
        // finishes; the completion callback later sets the same state again.
        c_btnFirst.setSelected(true); c_btnSecond.setSelected(false); c_btnThird.setSelected(false); c_btnForth.setSelected(false);

        // The initial load passes true, so only this request carries wcIsFirst=Y; all the click
        // and tab-switch paths pass false.
        switchToolBarFn(ToolBarFnEnum.First, true);
    }

    /**
     * Slot order matches the toolbar order First, Second, Third, Forth.
     */
    private static enum ToolBarFnEnum {First, Second, Third, Forth};
    private void switchToolBarFn(final ToolBarFnEnum pFn, boolean pIsFirst) {
        // The button's stored URL is joined by AppWebApi.joinUrl and then gets wcIsFirst added;
        // for example, pIsFirst false gives param "N", so the request carries wcIsFirst=N.
        String url = ""; String param = "";
        if(pFn == ToolBarFnEnum.First) url = AppWebApi.joinUrl(c_btnFirst.getUrl());
        else if(pFn == ToolBarFnEnum.Second) url = AppWebApi.joinUrl(c_btnSecond.getUrl());
        else if(pFn == ToolBarFnEnum.Third) url = AppWebApi.joinUrl(c_btnThird.getUrl());
        else if(pFn == ToolBarFnEnum.Forth) url = AppWebApi.joinUrl(c_btnForth.getUrl());
        param = pIsFirst ? "Y" : "N";
        final String fullUrl = ComFn.urlAddParam(url, "wcIsFirst", param);

        // The page is fetched with POST and an empty map. The selection stays as it was until
        // onComplete runs, so a load that never completes does not move the highlight.
        AppUIFn.readHtml(this, true, "POST", fullUrl, true, new HashMap<String, String>(), 30000, 2, new AppUIFn.ReadHtmlListener() { public void onComplete(AppWebApi.ReadHtmlData pData) {
            // Clearing all four before setting one keeps exactly one button highlighted.
            c_btnFirst.setSelected(false); c_btnSecond.setSelected(false); c_btnThird.setSelected(false); c_btnForth.setSelected(false);
            if(pFn == ToolBarFnEnum.First) c_btnFirst.setSelected(true);
            else if(pFn == ToolBarFnEnum.Second) c_btnSecond.setSelected(true);
            else if(pFn == ToolBarFnEnum.Third) c_btnThird.setSelected(true);
            else if(pFn == ToolBarFnEnum.Forth) c_btnForth.setSelected(true);

            // The web view gets the same fullUrl that was requested, wcIsFirst included, together
            // with the fetched data.
            c_vewMain.showPage(fullUrl, pData);
        }});
    }

    /**
     * Wraps one toolbar slot (icon background, icon, caption and badge) together with the route
     * key and URL it stands for.
     */
    private static class ToolbarButton {
        private LinearLayout mView;
        private LinearLayout c_lnrIconBg;
        private ImageView c_imgIcon;
        private TextView c_txtCaption;
        private TextView c_txtBubble;

        private View.OnClickListener mOnClickListener;
        private View.OnLongClickListener mOnLongClickListener;
        /**
         * Filled in by init; a slot that initView hides never gets init, so both stay 0 and
         * setSelected paints with colour 0.
         */
        private int mSelectedColor;
        private int mUnselectedColor;

        private String mKey = "";
        private String mUrl = "";
        /**
         * Starts true so init paints a new button as selected; initView then sets each slot's real
         * state.
         */
        private boolean mSelected = true;

        public ToolbarButton(LinearLayout pView) {
            mView = pView;
            c_lnrIconBg = mView.findViewById(R.id.c_lnrIconBg);
            c_imgIcon = mView.findViewById(R.id.c_imgIcon);
            c_txtBubble = mView.findViewById(R.id.c_txtBubble);
            c_txtCaption = mView.findViewById(R.id.c_txtCaption);
            mSelected = true;
        }

        /**
         * Colours are read here rather than in the constructor, and the current mSelected state is
         * applied at the end so the new colours show at once.
         */
        public void init(String pKey, String pCaption, String pURL, Bitmap pIcon) {
            mKey = pKey;
            mUrl = pURL;
            c_imgIcon.setImageBitmap(pIcon);
            mSelectedColor = AppColor.getPrimaryColor(mView.getContext());
            mUnselectedColor = ContextCompat.getColor(mView.getContext(), R.color.tabBarForeColor2);
            // A freshly initialised button starts with no badge.
            c_txtBubble.setText(""); c_txtBubble.setVisibility(View.GONE);
            c_txtCaption.setText(pCaption);
            setSelected(mSelected);
        }

        public String getKey() {return mKey;}
        public String getUrl() {return mUrl;}

        public boolean isSelected() {return mSelected;}
        public void setSelected(boolean pSelected) {
            mSelected = pSelected;
            if(mSelected) {
                c_lnrIconBg.setBackgroundColor(mSelectedColor);
                c_txtCaption.setTextColor(mSelectedColor);
            } else {
                c_lnrIconBg.setBackgroundColor(mUnselectedColor);
                c_txtCaption.setTextColor(mUnselectedColor);
            }
        }

        /**
         * The layout's listener forwards to whatever mOnClickListener holds at click time, so
         * calling this again replaces the handler.
         */
        public void setOnClickListener(View.OnClickListener pOnClickListener) {
            mOnClickListener = pOnClickListener;
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {mOnClickListener.onClick(v);}
            });
        }

        public void setBubbleText(String pText) {
            // Null or empty text clears and hides the badge; any other text is shown.
            if(pText==null || "".equals(pText)) {c_txtBubble.setText(""); c_txtBubble.setVisibility(View.GONE);}
            else {c_txtBubble.setText(pText); c_txtBubble.setVisibility(View.VISIBLE);}
        }

        /**
         * Takes View.VISIBLE, INVISIBLE or GONE and applies it to the whole slot.
         */
        public void setVisibility(int pVisibility) {mView.setVisibility(pVisibility);}
    }
}
