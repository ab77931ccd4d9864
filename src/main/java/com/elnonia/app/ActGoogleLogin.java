/*
 * Runs Google Sign-In and passes the account's id, display name and email to the page through
 * VewWebClient.sendNotification, under the key saved by login. onCreate starts the sign-in screen
 * with request code 1, and onActivityResult reads the account from the returned intent. Any
 * exception, including a cancelled or failed sign-in, shows a toast instead, and both outcomes
 * finish the activity.
 */
package com.elnonia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elnonia.appbase.AppLanguage;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

import org.json.JSONObject;

/**
 * Signs in with Google Sign-In and hands the user's id, name and e-mail to the page.
 */
public class ActGoogleLogin extends Activity {
    private static String CLASS_NAME = "ActGoogleLogin";
    private static String getLang(String key, Object... params) {
        return AppLanguage.translate(ActGoogleLogin.CLASS_NAME, key, params);
    }

    private static final int REQUEST_SIGN_IN = 1;
    /**
     * Static so it reaches the activity started by login; a later login call replaces it.
     */
    public static String mNotificationKey = "";

    public static void login(Activity activity, String notificationKey) {
        mNotificationKey = notificationKey;
        activity.startActivity(new Intent(activity, ActGoogleLogin.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Profile and email are requested so the display name and email are filled in the result.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestProfile().requestEmail().build();
        startActivityForResult(GoogleSignIn.getClient(this, options).getSignInIntent(), REQUEST_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are ignored and the activity stays open.
        if (requestCode != REQUEST_SIGN_IN) return;

        try {
            // getResult throws ApiException when sign-in was cancelled or failed, which sends
            // control to the toast.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            JSONObject result = new JSONObject();
            result.put("id", account.getId());
            result.put("name", account.getDisplayName());
            result.put("email", account.getEmail());
            VewWebClient.sendNotification(mNotificationKey, result.toString());
        } catch (Exception e) {
            DlgToast.show(this, getLang("Failed to log in with Google. please use other way to login"));
        }
        finish();
    }
}
