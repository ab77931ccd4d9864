/*
 * Runs a Facebook login in a screen with no layout of its own and passes the outcome back through
 * VewWebClient's notification store. login saves the page's notification key in a static field and
 * starts the activity. onCreate registers a callback and asks for public_profile and email, and
 * the SDK's answer returns through onActivityResult to the callback manager. On success a Graph
 * request fetches id, name and email, which are sent as one JSON object under the saved key;
 * cancel, error or an empty user shows a toast instead, and each outcome finishes the activity.
 */
package com.elnonia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elnonia.appbase.AppLanguage;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Signs in with Facebook Login and hands the user's id, name and e-mail to the page.
 */
public class ActFacebookLogin extends Activity {
    private static String CLASS_NAME = "ActFacebookLogin";
    /**
     * Translates a message key looked up under this class's name.
     */
    private static String getLang(String key, Object... params) {
        return AppLanguage.translate(ActFacebookLogin.CLASS_NAME, key, params);
    }

    /**
     * Static so the key set by login is still there in the new activity instance; a second login
     * call before the first ends replaces it.
     */
    public static String mNotificationKey = "";
    private CallbackManager mCallbackManager;

    public static void login(Activity activity, String notificationKey) {
        mNotificationKey = notificationKey;
        activity.startActivity(new Intent(activity, ActFacebookLogin.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialises the SDK only when it has not been initialised yet.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(getApplicationContext());
        }
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                readUser(loginResult);
            }

            @Override
            public void onCancel() {
                fail(getLang("Facebook login was cancelled."));
            }

            @Override
            public void onError(FacebookException error) {
                fail(getLang("Failed to log in with Facebook. please use other way to login"));
            }
        });
        // Opens the SDK's own login screen; its answer arrives in onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this hand-off the callback registered in onCreate would never be called.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void readUser(LoginResult loginResult) {
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject user, GraphResponse response) {
                // A failed Graph request gives a null user and is treated like a login error.
                if (user == null) {
                    fail(getLang("Failed to log in with Facebook. please use other way to login"));
                    return;
                }
                JSONObject result = new JSONObject();
                try {
                    // optString turns a missing field into "", for example an email the user did
                    // not share.
                    result.put("id", user.optString("id"));
                    result.put("name", user.optString("name"));
                    result.put("email", user.optString("email"));
                } catch (Exception e) {}
                // The page receives this the next time a web client runs processNotification, such
                // as in its onStart.
                VewWebClient.sendNotification(mNotificationKey, result.toString());
                finish();
            }
        });
        Bundle parameters = new Bundle();
        // Limits the Graph response to the three fields copied into the result.
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private void fail(String message) {
        // Shows the message, then closes the screen.
        DlgToast.show(this, message);
        finish();
    }
}
