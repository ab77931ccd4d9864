package com.elnonia.app;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.elnonia.appbase.App;
import com.elnonia.appbase.AppWebApi;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * A WebView inside the given layout that shows the pages assembled by AppWebApi.readHtml. Links load through
 * readHtml too, and the page calls into the app through the JavaScript object "WebClient". Results go back to
 * the page through sendNotification, which keeps them until processNotification hands them to the page's
 * onWebClientNotification(key, json).
 */
public class VewWebClient {
    private static final String NOTIFICATION_PREFIX = "VewWebClient.Notification.";

    public interface SwitchTabListener { void onSwitchTab(String pKey); }
    public interface ChangeTabBubbleListener { void onChangeTabBubble(String pKey, String pText); }

    private VewWebClient me = this;
    private Activity mActivity;
    private WebView c_webMain;
    private SwitchTabListener mSwitchTabListener;
    private ChangeTabBubbleListener mChangeTabBubbleListener;
    /** The page's key of a locate call that waits for the permission answer. */
    private String mLocateKey = null;

    /**
     * pIsDialog is true for the web client of ActDialogWebView; both kinds behave alike.
     */
    public VewWebClient(Activity pActivity, LinearLayout pRoot, boolean pIsDialog) {
        mActivity = pActivity;
        c_webMain = new WebView(pActivity);
        c_webMain.getSettings().setJavaScriptEnabled(true);
        c_webMain.getSettings().setDomStorageEnabled(true);
        c_webMain.addJavascriptInterface(new PageCalls(), "WebClient");
        c_webMain.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView pView, String pUrl) {
                if(!pUrl.startsWith("http")) return false;
                readPage(pUrl);
                return true;
            }
        });
        pRoot.addView(c_webMain, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setSwitchTabListener(SwitchTabListener pListener) {mSwitchTabListener = pListener;}
    public void setChangeTabBubbleListener(ChangeTabBubbleListener pListener) {mChangeTabBubbleListener = pListener;}

    /**
     * A null URL shows the HTML without a base, as for the local error page.
     */
    public void loadHtml(String pUrl, String pHtml) {
        c_webMain.loadDataWithBaseURL(pUrl, pHtml, "text/html", "utf-8", pUrl);
    }

    public void destroy() {c_webMain.destroy();}

    /**
     * Shows what readHtml read from pUrl: on failure the local error page, or an error dialog when there is none.
     */
    public void showPage(String pUrl, AppWebApi.ReadHtmlData pData) {
        if(!pData.status.equals("OK")) {
            String errorHtml = AppWebApi.readLocalErrorHtml(pUrl, pData.error_message);
            if(errorHtml == null) {
                DlgAlert.showError(mActivity, pData.error_message, null);
            } else {
                loadHtml(null, errorHtml);
            }
        } else {
            loadHtml(pData.url, pData.html);
        }
    }

    /**
     * A link the page follows loads as ActMainWebView loads its routes.
     */
    private void readPage(final String pUrl) {
        AppUIFn.readHtml(mActivity, true, "POST", pUrl, true, new HashMap<String, String>(), 30000, 2, new AppUIFn.ReadHtmlListener() { public void onComplete(AppWebApi.ReadHtmlData pData) {
            showPage(pUrl, pData);
        }});
    }

    private void openDialog(String pUrl, final boolean pIsFullScreen) {
        if(!pUrl.startsWith("http")) pUrl = AppWebApi.joinUrl(pUrl);
        AppUIFn.readHtml(mActivity, true, "POST", pUrl, true, new HashMap<String, String>(), 30000, 2, new AppUIFn.ReadHtmlListener() { public void onComplete(AppWebApi.ReadHtmlData pData) {
            if(!pData.status.equals("OK")) {
                DlgAlert.showError(mActivity, pData.error_message, null);
                return;
            }
            Intent intent = new Intent(mActivity, ActDialogWebView.class);
            ActDialogWebView.setUrl(intent, pData.url);
            ActDialogWebView.setHtml(intent, pData.html);
            ActDialogWebView.setIsFullScreen(intent, pIsFullScreen);
            ActDialogWebView.setCloseButtonHidden(intent, false);
            mActivity.startActivity(intent);
        }});
    }

    private void locate(final String pKey) {
        new VewGoogleLocation().locate(mActivity, true, new VewGoogleLocation.CompleteListener() { public void onComplete(int pCode, String pMessage, JSONObject pObject) {
            JSONObject result = new JSONObject();
            try {
                result.put("code", pCode);
                result.put("message", pMessage);
                result.put("location", pObject == null ? JSONObject.NULL : pObject);
            } catch (Exception e) {}
            sendNotification(pKey, result.toString());
            processNotification();
        }});
    }

    /**
     * A locate that had to ask for the permission runs again once the answer comes; a refusal then ends in
     * VewGoogleLocation's own coded failure.
     */
    public void onRequestPermissionsResult(int pRequestCode, String[] pPermissions, int[] pGrantResults) {
        if(pRequestCode == VewGoogleLocation.MY_PERMISSIONS_REQUEST_LOCATION && mLocateKey != null) {
            String key = mLocateKey;
            mLocateKey = null;
            locate(key);
        }
    }

    /**
     * Keeps the result in App's global store until a web client hands it to its page.
     */
    public static void sendNotification(String pKey, String pJson) {
        App.setGlobalValue(NOTIFICATION_PREFIX + App.getGlobalKey(), new String[]{pKey, pJson});
    }

    /**
     * Hands every kept result to the page, oldest first, and removes it.
     */
    public void processNotification() {
        List<String> keys = App.getAllGlobalKeys(NOTIFICATION_PREFIX);
        Collections.sort(keys, new Comparator<String>() { public int compare(String pA, String pB) {
            return Integer.valueOf(pA.substring(NOTIFICATION_PREFIX.length())).compareTo(Integer.valueOf(pB.substring(NOTIFICATION_PREFIX.length())));
        }});
        for(String key : keys) {
            String[] data = (String[]) App.getGlobalValue(key);
            App.removeGlobalValue(key);
            c_webMain.loadUrl("javascript:if(window.onWebClientNotification)onWebClientNotification(" + JSONObject.quote(data[0]) + "," + JSONObject.quote(data[1]) + ");void(0);");
        }
    }

    /**
     * The page's calls. They come on the WebView's own thread, so each runs on the UI thread.
     */
    private class PageCalls {
        @JavascriptInterface
        public void switchTab(final String pKey) {mActivity.runOnUiThread(new Runnable() { public void run() {
            if(mSwitchTabListener != null) mSwitchTabListener.onSwitchTab(pKey);
        }});}

        @JavascriptInterface
        public void setTabBubble(final String pKey, final String pText) {mActivity.runOnUiThread(new Runnable() { public void run() {
            if(mChangeTabBubbleListener != null) mChangeTabBubbleListener.onChangeTabBubble(pKey, pText);
        }});}

        @JavascriptInterface
        public void scanQRCode(final String pTitle, final String pKey) {mActivity.runOnUiThread(new Runnable() { public void run() {
            Intent intent = new Intent(mActivity, ActQRScan.class);
            ActQRScan.setActivityTitle(intent, pTitle);
            ActQRScan.setNotificationKey(intent, pKey);
            mActivity.startActivity(intent);
        }});}

        @JavascriptInterface
        public void weiXinLogin(final String pKey) {mActivity.runOnUiThread(new Runnable() { public void run() {
            ActWeiXinLogin.login(mActivity, pKey);
        }});}

        @JavascriptInterface
        public void locate(final String pKey) {mActivity.runOnUiThread(new Runnable() { public void run() {
            if(VewGoogleLocation.checkPermission(mActivity)) me.locate(pKey);
            else mLocateKey = pKey;
        }});}

        @JavascriptInterface
        public void openDialog(final String pUrl, final boolean pIsFullScreen) {mActivity.runOnUiThread(new Runnable() { public void run() {
            me.openDialog(pUrl, pIsFullScreen);
        }});}
    }
}
