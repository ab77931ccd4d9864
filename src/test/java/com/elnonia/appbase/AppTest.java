/*
 * Covers the application class: texts translated through AppLanguage by the current app language,
 * the crash handler that writes AppConfig's error log and passes the crash on, string encryption,
 * the numbered global key counter, the global value store and two app details. The crash test
 * swaps the previous handler App keeps in mUEHandler so the crash reaches a list rather than
 * ending the test run.
 */
package com.elnonia.appbase;

import com.elnonia.Stub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Before
    public void setUp() throws Exception {
        Stub.start();
    }

    @Test
    public void startLoadsTheLanguagesAndTextsFollowTheAppLanguage() {
        // The test application is the app's own App class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        // With the default language the text comes back unchanged.
        assertEquals("Try again", AppLanguage.translate("ActInit", "Try again"));
        AppConfig.setAppLanguageCode("zhcn");
        assertEquals("重试", AppLanguage.translate("ActInit", "Try again"));
        // The translation is looked up first and its %s is then filled with the argument.
        assertEquals("网络服务不可用。\nboom", AppLanguage.translate("AppWebApi", "Web service is not available.\n%s", "boom"));
        AppConfig.setAppLanguageCode("zhtw");
        assertEquals("重試", AppLanguage.translate("ActInit", "Try again"));
        // Text without a translation is returned as given.
        assertEquals("Not translated", AppLanguage.translate("ActInit", "Not translated"));
        Stub.meta("BUILD_TYPE", "DEBUG");
        // A DEBUG build marks translated text with a leading "#".
        assertEquals("#重試", AppLanguage.translate("ActInit", "Try again"));
    }

    @Test
    public void crashesAreLoggedNewestFirstAndCutPast5000() throws Exception {
        final List<Throwable> passedOn = new ArrayList<>();
        Field previous = App.class.getDeclaredField("mUEHandler");
        previous.setAccessible(true);
        // The replacement records each crash App passes on.
        previous.set(RuntimeEnvironment.getApplication(), (Thread.UncaughtExceptionHandler) (thread, e) -> passedOn.add(e));
        // The default handler is the one App installed; the test calls it directly.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

        AppConfig.setErrorLog("old entry\n");
        RuntimeException crash = new RuntimeException("boom");
        handler.uncaughtException(Thread.currentThread(), crash);
        String log = AppConfig.getErrorLog();
        // Each entry is a yyyy/MM/dd HH:mm:ss line, the exception and its trace, then a blank
        // line, and it is put before the older entries.
        assertTrue(log, log.matches("(?s)\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\njava.lang.RuntimeException: boom\n.*\n\nold entry\n"));
        // The crash is also handed to the previous handler.
        assertEquals(crash, passedOn.get(0));

        StringBuilder big = new StringBuilder();
        while (big.length() < 4990) big.append("0123456789");
        AppConfig.setErrorLog(big.toString());
        handler.uncaughtException(Thread.currentThread(), crash);
        // The oversized log is cut to exactly 2000 characters, and the kept part still holds the
        // newest entry.
        assertEquals(2000, AppConfig.getErrorLog().length());
        assertTrue(AppConfig.getErrorLog().contains("boom"));
    }

    @Test
    public void encryptionRoundTripsAndGlobalsKeepTheirKeys() throws Exception {
        String secret = App.encryptString("秘密 text");
        assertEquals("秘密 text", App.decryptString(secret));
        // An empty string, or text that cannot be decoded, decrypts to an empty string.
        assertEquals("", App.decryptString(""));
        assertEquals("", App.decryptString("!!"));

        int key = App.getGlobalKey();
        // Each call returns the previous key plus one.
        assertEquals(key + 1, App.getGlobalKey());
        App.setGlobalValue("Test.a", "1");
        App.setGlobalValue("Other.b", "2");
        // Only keys with the given prefix are listed.
        assertEquals("[Test.a]", App.getAllGlobalKeys("Test.").toString());
        App.removeGlobalValue("Test.a");
        assertEquals(null, App.getGlobalValue("Test.a"));
        App.removeGlobalValue("Other.b");
        // Version name and label of the build under test.
        assertEquals("1.1.16", App.getVersionName());
        assertEquals("Sample Shop", App.getAppLabel());
    }
}
