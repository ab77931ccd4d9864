/*
 * Checks shared helpers: ComFn's base64, AES, URL and string functions, ArdFn's colour and size
 * math, AppConfig's language choice and cache stores, AppCache's typed values, the Language file
 * format, and AutoLayout's scaling by design width. Each test feeds small inputs and compares
 * exact outputs, so the expected values below double as worked examples.
 */
package com.elnonia.utility;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnonia.Stub;
import com.elnonia.app.AppColor;
import com.elnonia.appbase.AppCache;
import com.elnonia.appbase.AppConfig;
import com.elnonia.autolayout.AutoLayout;
import com.elnonia.utility.language.Language;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Before
    public void setUp() throws Exception {
        Stub.start();
    }

    @Test
    public void urlSafeBase64CarriesThePaddingCount() throws Exception {
        // Url-safe mode replaces the padding with its count: "ab" is "YWI=" with one pad, so
        // "YWI1"; "abc" needs none, so "YWJj0".
        assertEquals("YWI1", ComFn.base64Encode("ab", true));
        assertEquals("YWJj0", ComFn.base64Encode("abc", true));
        // Bytes FB FF are "+/8=" in standard base64; url-safe mode turns + into -, / into _ and
        // the single pad into 1.
        assertEquals("-_81", ComFn.base64Encode(new byte[]{(byte) 0xfb, (byte) 0xff}, true));
        assertEquals("+/8=", ComFn.base64Encode(new byte[]{(byte) 0xfb, (byte) 0xff}, false));
        assertArrayEquals(new byte[]{(byte) 0xfb, (byte) 0xff}, ComFn.base64Decode("-_81", true));
        assertEquals("ab", ComFn.base64DecodeToString("YWI1", true));
        assertEquals("", ComFn.base64DecodeToString("", true));
    }

    @Test
    public void aesRoundTripsOnlyWithTheSameKey() throws Exception {
        String secret = ComFn.encryptString("pay 10", "short key");
        // A key shorter than 32 bytes still round-trips.
        assertEquals("pay 10", ComFn.decryptString(secret, "short key"));
        // A different key gives a different result for the same text.
        assertNotEquals(secret, ComFn.encryptString("pay 10", "a key longer than thirty-two bytes!"));
        try {
            // With another key decryption either throws or yields other text; both pass.
            assertNotEquals("pay 10", ComFn.decryptString(secret, "other key"));
        } catch (Exception expected) {
            // a wrong key usually breaks the padding
        }
    }

    @Test
    public void urlParametersAndStringCuts() throws Exception {
        assertEquals("a/b?x=1", ComFn.urlAddParam("a/b", "x", "1"));
        // An existing parameter is replaced in place, keeping the others in order.
        assertEquals("a/b?X=2&y=3", ComFn.urlAddParam("a/b?X=1&y=3", "X", "2"));
        assertEquals("a/b?y=3&x=1", ComFn.urlAddParam("a/b?y=3", "x", "1"));
        // Parameter names are matched ignoring case, and a missing one gives "".
        assertEquals("3", ComFn.urlGetParam("a/b?x=1&Y=3", "y"));
        assertEquals("", ComFn.urlGetParam("a/b?x=1", "y"));
        // The parent keeps its trailing slash.
        assertEquals("https://h/a/", ComFn.urlParent("https://h/a/b.html"));
        assertEquals("abc", ComFn.stringMid("<abc>text<def>", "<", ">", false));
        // With true the delimiters match ignoring case, so "A" and "C" find "a" and "c" around
        // "B".
        assertEquals("B", ComFn.stringMidSafe("xaBc", "A", "C", true));
        assertEquals("", ComFn.stringMidSafe("abc", "<", ">", false));
        // Whitespace-only input with true gives no parts.
        assertArrayEquals(new String[0], ComFn.stringSplit("  ", '\n', true));
        assertArrayEquals(new String[]{"a", "b"}, ComFn.stringSplit("a|b", '|', false));
        // Text that is not a number reads as 0.
        assertEquals(0, ComFn.stringToInt("x"));
    }

    @Test
    public void coloursAndSizes() {
        int color = Color.rgb(100, 100, 100);
        // A negative factor scales each channel down: 100 * 0.5 = 50.
        assertEquals(Color.rgb(50, 50, 50), ArdFn.changeColorBrightness(color, -0.5f));
        // A positive factor moves each channel toward 255: 100 + (255 - 100) * 0.5 = 177.5, kept
        // as 177.
        assertEquals(Color.rgb(177, 177, 177), ArdFn.changeColorBrightness(color, 0.5f));
        AppConfig.setPrimaryColor("2E7D32");
        // Hex without "#" is read as an opaque colour.
        assertEquals(0xFF2E7D32, AppColor.getPrimaryColor(RuntimeEnvironment.getApplication()));
        AppConfig.setPrimaryDarkColor("");
        // An empty dark colour falls back to 0xFF0D47A1.
        assertEquals(0xFF0D47A1, AppColor.getPrimaryDarkColor(RuntimeEnvironment.getApplication()));
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        // Pixels are 10 dp times the screen density, truncated to an int.
        assertEquals((int) (10 * density), ArdFn.dpToPx(10));
    }

    @Test
    public void settingsLanguageAndCaches() {
        // The default locale is JVM-wide, so it is restored in finally for the tests that follow.
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("zh", "HK"));
            // Hong Kong Chinese maps to zhtw, mainland Chinese to zhcn, and German to en.
            assertEquals("zhtw", AppConfig.getAppLanguage());
            Locale.setDefault(new Locale("zh", "CN"));
            assertEquals("zhcn", AppConfig.getAppLanguage());
            Locale.setDefault(Locale.GERMANY);
            assertEquals("en", AppConfig.getAppLanguage());
            AppConfig.setAppLanguageCode("fr");
            assertEquals("fr", AppConfig.getAppLanguage());
            AppConfig.setAppLanguageCode("xx");
            // An unknown code gives en for the app, while the menu language keeps the code as set.
            assertEquals("en", AppConfig.getAppLanguage());
            assertEquals("xx", AppConfig.getMenuLanguage());
        } finally {
            Locale.setDefault(saved);
        }

        AppConfig.setWebFileData("CssCache.A.CSS.1", "a");
        AppConfig.setWebFileData("CssCache.A.CSS.2", "b");
        AppConfig.setWebFileData("CssCache.B.CSS.1", "c");
        // Deleting by prefix removes both versions of A.CSS and keeps B.CSS.
        AppConfig.deleteWebFile("CssCache.A.CSS.");
        assertEquals("", AppConfig.getWebFileData("CssCache.A.CSS.2"));
        assertEquals("c", AppConfig.getWebFileData("CssCache.B.CSS.1"));
        AppConfig.setWebCacheData("Location", "here");
        assertEquals("here", AppConfig.getAllWebCacheData().get("Location"));

        AppCache.setLong("id", 12345678901L);
        // A long beyond the int range round-trips.
        assertEquals(12345678901L, AppCache.getLong("id"));
        AppCache.setBoolean("flag", true);
        assertTrue(AppCache.getBoolean("flag"));
        AppCache.setString("n", "x");
        // A non-numeric string read as an int gives 0.
        assertEquals(0, AppCache.getInt("n"));
        AppCache.clear();
        assertEquals("", AppCache.getString("n"));
        assertTrue(!AppCache.getBoolean("flag"));
        // After clear, missing values read as "", false and a zero decimal.
        assertEquals(new java.math.BigDecimal("0"), AppCache.getDecimal("missing"));
    }

    @Test
    public void languageFileFormatAndEscapes() {
        // Lines are "text|$~$|translation" under a [Section]; the line before any section is not
        // kept, and \n in the file becomes a newline.
        Language.addFile("orphan|$~$|dropped\n[Test]\nHello/sthere|$~$|Bonjour %s\\nà/#s/e\n", "fr", Language.KIND_MESSAGE);
        // Language, kind and section match ignoring case; %s takes the argument, /# becomes /, and
        // /e becomes =.
        assertEquals("Bonjour Ann\nà/s=", Language.translate("FR", "m", "test", "Hello/sthere", "Ann"));
        // In the key, /s is a space, /e is = and /# is /.
        assertEquals("a b=/", Language.translate("fr", "M", "Test", "a/sb/e/#"));
        // Text without an entry in the section comes back unchanged.
        assertEquals("orphan", Language.translate("fr", "M", "Test", "orphan"));
    }

    @Test
    public void autoLayoutScalesByTagsAndRefusesUnknownViews() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The design width comes from the x720 dimension; views are scaled by screen width over
        // design width.
        int design = (int) context.getResources().getDimension(com.elnonia.autolayout.R.dimen.x720);
        int screen = AutoLayout.getScreenMaxWidth(context.getResources());
        LinearLayout root = new LinearLayout(context);
        root.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        TextView scaled = new TextView(context);
        TextView kept = new TextView(context);
        kept.setTag("layout_width_n");
        LinearLayout skipped = new LinearLayout(context);
        skipped.setTag("all_n");
        skipped.addView(new View(context));
        root.addView(scaled, new LinearLayout.LayoutParams(design / 2, 10));
        root.addView(kept, new LinearLayout.LayoutParams(design / 2, 10));
        root.addView(skipped, new LinearLayout.LayoutParams(design / 2, 10));
        AutoLayout.setContentView(root);
        // An untagged view at half the design width becomes half the screen width, within one
        // pixel of rounding.
        assertEquals(screen / 2, scaled.getLayoutParams().width, 1);
        // The layout_width_n tag keeps the width as set, and all_n keeps the view and its child
        // unscaled.
        assertEquals(design / 2, kept.getLayoutParams().width);
        assertEquals(design / 2, skipped.getLayoutParams().width);

        // a root inflated without a parent has no layout params; a side of its own keeps its own value
        LinearLayout alone = new LinearLayout(context);
        alone.setPadding(design / 10, design / 10, design / 10, 0);
        AutoLayout.setContentView(alone);
        // Padding of a root without layout params is scaled; a zero side stays 0.
        assertEquals(screen / 10, alone.getPaddingLeft(), 1);
        assertEquals(0, alone.getPaddingBottom());

        // A RelativeLayout child makes setContentView throw a RuntimeException whose message
        // contains "not support".
        root.addView(new RelativeLayout(context), new LinearLayout.LayoutParams(10, 10));
        try {
            AutoLayout.setContentView(root);
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("not support"));
        }
    }
}
