/*
 * Runs WeChat login for the app: login() records a notification key, registers the app with the
 * WeChat SDK and sends an authorization request with the userinfo scope. When WeChat returns, a
 * concrete subclass of this abstract activity is created, and onCreate passes its intent to the
 * SDK, which calls back onResp. A successful response exchanges the temporary code for an access
 * token and openid, then uses them to fetch the user's profile, starting the second GET from the
 * first one's callback. The profile JSON is sent to VewWebClient under the stored key. Each
 * failure branch shown shows a translated toast and finishes the activity.
 */
package com.elnonia.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;

import com.elnonia.appbase.AppConfig;
import com.elnonia.appbase.AppLanguage;
import com.elnonia.utility.JsonReader;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.utils.Log;

import org.json.JSONObject;

abstract public class ActWeiXinLogin extends Activity implements IWXAPIEventHandler {
    private static String CLASS_NAME = "ActWeiXinLogin";
    /**
     * Looks up the translation for an English key under this class's name, passing params through
     * for formatting.
     */
    private static String getLang(String key, Object... params) {
        return AppLanguage.translate(ActWeiXinLogin.CLASS_NAME, key, params);
    }

    private static final String TAG = "ActWeiXinLogin";
    /**
     * Created per activity instance and used only to decode the launching intent.
     */
    private IWXAPI mApi;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApi = WXAPIFactory.createWXAPI(this, AppConfig.getWeiXinAppId());
        // The SDK reads the intent that WeChat delivered and reports it back through onReq or
        // onResp on this object.
        mApi.handleIntent(this.getIntent(), this);
    }

    /**
     * Requests that start in WeChat are ignored; only responses to this app's own requests are
     * handled.
     */
    @Override
    public void onReq(BaseReq baseReq) {
    }

    /**
     * Response type that is treated as an authorization reply and cast to SendAuth.Resp.
     */
    private static final int RETURN_MSG_TYPE_LOGIN = 1;
    @Override
    public void onResp(BaseResp baseResp) {
        // Any errCode other than ERR_OK, such as a cancelled or denied authorization, takes the
        // default branch and closes the activity.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                switch (baseResp.getType()) {
                    case RETURN_MSG_TYPE_LOGIN:
                        // The cast holds only because the type matched RETURN_MSG_TYPE_LOGIN
                        // above.
                        SendAuth.Resp resp = (SendAuth.Resp) baseResp;
                        handleWeChatAccessToken(resp.code);
                        break;
                    default:
                        DlgToast.show(this, getLang("Failed to log in with WeChat. please use other way to login"));
                        finish();
                        break;
                }
                break;
            default:
                DlgToast.show(this, getLang("Failed to log in with WeChat. please use other way to login"));
                this.finish();
                break;
        }
    }

    /**
     * Makes two GETs in a fixed order: token first, then profile. Each call shows a progress
     * dialog, waits 5000 between attempts and tries 2 times. Every exit of both callbacks calls
     * finish().
     */
    private void handleWeChatAccessToken(String weChatTempCode) {
        // Inside the anonymous listeners, this refers to the listener, so the activity is kept as
        // me for toasts and finish().
        final Activity me = this;
        AppUIFn.readJson(this, true, "GET", "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + AppConfig.getWeiXinAppId()
                + "&secret=" + AppConfig.getWeiXinSecret() + "&code=" + weChatTempCode
                + "&grant_type=authorization_code", false, new ArrayMap<String, String>(), 5000, 2, new AppUIFn.ReadJsonListener() {
                @Override
            public void onComplete(JSONObject data) {
                // The response carries the access token, so it is not written to the log
                Log.i(ActWeiXinLogin.TAG, "access token response received");
                JsonReader jsonReader = new JsonReader(data);
                // The listener expects an envelope with a status that must equal "OK" and the
                // payload under "result"; any other status, including a missing one, ends the
                // login.
                String status = jsonReader.getString("status");
                if (!"OK".equals(status)) {
                    DlgToast.show(me, getLang("Failed to log in with WeChat. please use other way to login"));
                    me.finish();
                    return;
                }
                JsonReader result = jsonReader.getObjectReader("result");
                String access_token = result.getString("access_token");
                // Both values are required by the userinfo request below.
                String openid = result.getString("openid");

                // Nested inside the first callback, so it runs only after the token response has
                // arrived and passed the status check.
                AppUIFn.readJson(me, true, "GET", "https://api.weixin.qq.com/sns/userinfo?access_token="
                        + access_token + "&openid=" + openid, false, new ArrayMap<String, String>(),
                        5000, 2, new AppUIFn.ReadJsonListener() {
                    @Override
                    public void onComplete(JSONObject data) {
                        Log.i(ActWeiXinLogin.TAG, data.toString());
                        JsonReader jsonReader = new JsonReader(data);
                        String status = jsonReader.getString("status");
                        if (!"OK".equals(status)) {
                            DlgToast.show(me, getLang("Failed to get user information from WeChat. please use other way to login"));
                            me.finish();
                            return;
                        }
                        JsonReader result = jsonReader.getObjectReader("result");
                        // Passes the profile object as a JSON string to whichever receiver
                        // registered mNotificationKey in login().
                        VewWebClient.sendNotification(mNotificationKey, result.toJsonString());
                        me.finish();
                    }
                });
            }
        });
    }

    /**
     * Static, so it survives from login() in the caller's activity until the profile arrives in
     * the activity WeChat launches. A later login() call replaces it.
     */
    public static String mNotificationKey = "";

    /**
     * Returns right after sending the request; the outcome arrives later through onResp, not to
     * this caller.
     */
    public static void login(Activity activity, String notificationKey) {
        mNotificationKey = notificationKey;

        // The third argument is the SDK's signature-check flag, turned off here. registerApp must
        // run before sendReq.
        IWXAPI weChatApi = WXAPIFactory.createWXAPI(activity, AppConfig.getWeiXinAppId(), false);
        weChatApi.registerApp(AppConfig.getWeiXinAppId());

        // Without the WeChat app installed, only a toast is shown and no request is sent, but the
        // key set above stays stored.
        if (!weChatApi.isWXAppInstalled()) {
            DlgToast.show(activity, getLang("WeChat not installed."));
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        // The userinfo scope is what lets the later sns/userinfo call return the profile.
        req.scope = "snsapi_userinfo";
        req.state = "diandi_wx_login";

        weChatApi.sendReq(req);
    }
}
