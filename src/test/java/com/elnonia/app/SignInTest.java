package com.elnonia.app;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.elnonia.Stub;
import com.elnonia.appbase.App;
import com.elnonia.consumerv01.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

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
        for (String global : App.getAllGlobalKeys("VewWebClient.")) {
            String[] data = (String[]) App.getGlobalValue(global);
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
        Stub.pageCall(main, "weiXinLogin", "wx");
        // WeChat answers the wxapi activity of the app's package
        Intent answer = new Intent().setClassName(main.getPackageName(), main.getPackageName() + ".wxapi.WXEntryActivity");
        assertEquals(WXEntryActivity.class.getName(), main.getPackageManager().resolveActivity(answer, 0).activityInfo.targetActivity);
        final WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        entry.onResp(answer(BaseResp.ErrCode.ERR_OK, "0a1b2c3d4e5f60718293a4b5c6d7e8f9"));
        Stub.waitFor(entry::isFinishing);
        String user = notification("wx");
        assertTrue(user, user.contains("\"nickname\":\"Sample User\""));
        assertTrue(user.contains("\"openid\":\"o"));
    }

    @Test
    public void weChatRefusalShowsAToastAndCloses() throws Exception {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        entry.onResp(answer(BaseResp.ErrCode.ERR_USER_CANCEL, null));
        assertEquals("Failed to log in with WeChat. please use other way to login", Stub.toast());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void testScreenLogsTheHashAndStartsFacebookSignIn() throws Exception {
        ActTest test = Robolectric.buildActivity(ActTest.class).setup().get();
        test.findViewById(R.id.button1).performClick();
        assertFalse(ShadowLog.getLogsForTag("ActTest").isEmpty());

        test.findViewById(R.id.button2).performClick();
        Intent intent = shadowOf(test).getNextStartedActivity();
        assertEquals(ActFacebookLogin.class.getName(), intent.getComponent().getClassName());
        ActFacebookLogin login = Robolectric.buildActivity(ActFacebookLogin.class, intent).setup().get();
        // the SDK hands over to Facebook's own screen
        ShadowActivity.IntentForResult handover = shadowOf(login).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", handover.intent.getComponent().getClassName());

        shadowOf(login).receiveResult(handover.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Facebook login was cancelled.", Stub.toast());
        assertTrue(login.isFinishing());
    }

    @Test
    public void testScreenStartsGoogleSignIn() throws Exception {
        ActTest test = Robolectric.buildActivity(ActTest.class).setup().get();
        test.findViewById(R.id.button3).performClick();
        Intent intent = shadowOf(test).getNextStartedActivity();
        assertEquals(ActGoogleLogin.class.getName(), intent.getComponent().getClassName());
        ActGoogleLogin login = Robolectric.buildActivity(ActGoogleLogin.class, intent).setup().get();
        ShadowActivity.IntentForResult handover = shadowOf(login).getNextStartedActivityForResult();
        assertTrue(handover.intent.toString(), handover.intent.getComponent().getClassName().startsWith("com.google.android.gms.auth.api.signin"));

        shadowOf(login).receiveResult(handover.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Failed to log in with Google. please use other way to login", Stub.toast());
        assertTrue(login.isFinishing());
    }
}
