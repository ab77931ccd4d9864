/*
 * Follows sign-in flows for WeChat, Facebook and Google from the web page or the test screen
 * through to their result. Results reach the page as global values whose keys start with
 * VewWebClient.; each is a two-element array of notification key and payload, which notification
 * searches. The Facebook helpers open ActFacebookLogin from ActTest and answer the SDK's hand-over
 * with a token result built through reflection. Google sign-in and refusals are checked through
 * the toast and the finishing activity.
 */
package com.elnonia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.TextView;

import com.elnonia.Stub;
import com.elnonia.appbase.App;
import com.elnonia.consumerv01.wxapi.WXEntryActivity;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Before
    public void setUp() throws Exception {
        Stub.start();
    }

    private static String notification(String key) {
        // Returns null when no stored notification has the key; Facebook's result is matched with
        // an empty key.
        for (String global : App.getAllGlobalKeys("VewWebClient.")) {
            String[] data = (String[]) App.getGlobalValue(global);
            // data[0] is the key the page passed, and data[1] is the JSON text sent back.
            if (data[0].equals(key)) return data[1];
        }
        return null;
    }

    private static SendAuth.Resp answer(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        return resp;
    }

    @Test
    public void weChatCodeBringsTheUserToThePage() throws Exception {
        ActMainWebView main = Stub.mainScreen();
        // The page starts WeChat sign-in with wx as the key under which the result is stored.
        Stub.pageCall(main, "weiXinLogin", "wx");
        // WeChat answers the wxapi activity of the app's package
        Intent answer = new Intent().setClassName(main.getPackageName(), main.getPackageName() + ".wxapi.WXEntryActivity");
        // The manifest maps the package's wxapi entry name to WXEntryActivity through
        // targetActivity.
        assertEquals(WXEntryActivity.class.getName(), main.getPackageManager().resolveActivity(answer, 0).activityInfo.targetActivity);
        final WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        // A successful answer with a code ends with the user's JSON stored under wx, as checked
        // below.
        entry.onResp(answer(BaseResp.ErrCode.ERR_OK, "0a1b2c3d4e5f60718293a4b5c6d7e8f9"));
        Stub.waitFor(entry::isFinishing);
        String user = notification("wx");
        assertTrue(user, user.contains("\"nickname\":\"Sample User\""));
        assertTrue(user.contains("\"openid\":\"o"));
    }

    @Test
    public void weChatRefusalShowsAToastAndCloses() throws Exception {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        // A cancelled answer carries no code.
        entry.onResp(answer(BaseResp.ErrCode.ERR_USER_CANCEL, null));
        assertEquals("Failed to log in with WeChat. please use other way to login", Stub.toast());
        assertTrue(entry.isFinishing());
    }

    /** Starts Facebook sign-in from the test screen, up to the SDK's hand-over to Facebook's own screen. */
    private static ActFacebookLogin facebookFromTestScreen() {
        ActTest test = Robolectric.buildActivity(ActTest.class).setup().get();
        test.findViewById(R.id.button1).performClick();
        // The check needs only one log entry under the ActTest tag.
        assertFalse(ShadowLog.getLogsForTag("ActTest").isEmpty());

        // Button2 opens ActFacebookLogin, which hands over to the SDK during its setup.
        test.findViewById(R.id.button2).performClick();
        Intent intent = shadowOf(test).getNextStartedActivity();
        assertEquals(ActFacebookLogin.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ActFacebookLogin.class, intent).setup().get();
    }

    /** Facebook's screen answers with a token for the request it was handed. */
    private static void facebookAnswer(ActFacebookLogin login, String token) throws Exception {
        ShadowActivity.IntentForResult handover = shadowOf(login).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", handover.intent.getComponent().getClassName());
        // The SDK passes its login request in a bundle extra, and the answer must be built from
        // that same request.
        Parcelable request = handover.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // LoginClient.Result.createTokenResult is not public, so it is looked up and made
        // accessible.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        // The token names the application id, the user id 1029384756, and the public_profile and
        // email permissions.
        Object result = tokenResult.invoke(null, request, new AccessToken(token, FacebookSdk.getApplicationId(), "1029384756",
                Arrays.asList("public_profile", "email"), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null));
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result);
        // Feeds the result back as though the SDK's screen had returned RESULT_OK.
        shadowOf(login).receiveResult(handover.intent, Activity.RESULT_OK, data);
    }

    @Test
    public void testScreenLogsTheHashAndSignsInWithFacebook() throws Exception {
        ActFacebookLogin login = facebookFromTestScreen();
        facebookAnswer(login, "EAAbarToken123");
        Stub.waitFor(login::isFinishing);
        // Facebook's user arrives under the empty key, as JSON with id, name and email.
        assertEquals("{\"id\":\"1029384756\",\"name\":\"Sample User\",\"email\":\"sample.user@example.com\"}", notification(""));
    }

    @Test
    public void facebookCancelOrUnknownTokenShowsAToastAndCloses() throws Exception {
        ActFacebookLogin login = facebookFromTestScreen();
        ShadowActivity.IntentForResult handover = shadowOf(login).getNextStartedActivityForResult();
        // A cancelled hand-over finishes the screen at once and shows the cancel toast.
        shadowOf(login).receiveResult(handover.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Facebook login was cancelled.", Stub.toast());
        assertTrue(login.isFinishing());

        login = facebookFromTestScreen();
        // An unrecognised token ends in the failure toast instead of user data.
        facebookAnswer(login, "EAAunknownToken");
        Stub.waitFor(login::isFinishing);
        assertEquals("Failed to log in with Facebook. please use other way to login", Stub.toast());
    }

    @Test
    public void testScreenStartsGoogleSignIn() throws Exception {
        ActTest test = Robolectric.buildActivity(ActTest.class).setup().get();
        test.findViewById(R.id.button3).performClick();
        Intent intent = shadowOf(test).getNextStartedActivity();
        assertEquals(ActGoogleLogin.class.getName(), intent.getComponent().getClassName());
        ActGoogleLogin login = Robolectric.buildActivity(ActGoogleLogin.class, intent).setup().get();
        ShadowActivity.IntentForResult handover = shadowOf(login).getNextStartedActivityForResult();
        // Google's own sign-in activity belongs to the Play services signin package.
        assertTrue(handover.intent.toString(), handover.intent.getComponent().getClassName().startsWith("com.google.android.gms.auth.api.signin"));

        // Cancelling it counts as a failed Google sign-in.
        shadowOf(login).receiveResult(handover.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Failed to log in with Google. please use other way to login", Stub.toast());
        assertTrue(login.isFinishing());
    }
}
