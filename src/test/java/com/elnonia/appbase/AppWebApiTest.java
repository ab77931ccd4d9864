/*
 * Exercises AppWebApi against the Stub web API and small local servers written inline: first,
 * which starts a session and saves routes, keys and colours or reports an update or error;
 * readHtml, which posts for a marked-up page and builds the final HTML with cached stylesheets and
 * scripts; readJson; and the local error page and URL joining. Each local server records the raw
 * requests it gets, so tests count fetches and read which parameters were sent. Network calls go
 * through Stub.background.
 */
package com.elnonia.appbase;

import com.elnonia.Stub;
import com.elnonia.utility.ComFn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppWebApiTest {
    @Before
    public void setUp() throws Exception {
        Stub.start();
    }

    /**
     * ignoreSuggest set to true asks first to pass over a suggested update.
     */
    private static AppWebApi.FirstData first(boolean ignoreSuggest) throws Exception {
        return Stub.background(() -> AppWebApi.first(ignoreSuggest));
    }

    private static AppWebApi.ReadHtmlData readHtml(String url, boolean webClient, Map<String, String> params) throws Exception {
        // Always a POST with a 5000 timeout.
        return Stub.background(() -> AppWebApi.readHtml("POST", url, webClient, params, 5000, 0));
    }

    /**
     * Builds a page with the WEBCLIENT markers readHtml looks for: head text, a PARTA title, one
     * include per line, then the body.
     */
    private static String page(String head, String include, String body) {
        return "<!--WEBCLIENT HEAD START-->" + head + "<!--WEBCLIENT PARTA START--><title>T</title><!--WEBCLIENT PARTA END-->"
                + "<!--WEBCLIENT INCLUDE START-->\n" + include + "\n<!--WEBCLIENT INCLUDE END--><!--WEBCLIENT HEAD END-->"
                + "<!--WEBCLIENT BODY START-->" + body + "<!--WEBCLIENT BODY END-->";
    }

    @Test
    public void firstSavesRoutesParamsAndColours() throws Exception {
        AppWebApi.FirstData data = first(false);
        assertEquals(AppWebApi.FirstData.STATUS_OK, data.mStatus);
        // The first page is given relative to the app base URL.
        assertEquals("pages/welcome.html", data.mFirstPageUrl);
        assertFalse(data.mLocation);
        assertEquals(4, AppConfig.getWebRoutes().size());
        // Routes are looked up by name; CART gives "pages/cart.html".
        assertEquals("pages/cart.html", AppConfig.getWebRoute("CART").getUrl());
        // the server encrypts these with the manifest's key: the app's AES and url-safe base64 read them back
        assertEquals("wx5a1e2b3c4d5e6f70", AppConfig.getWeiXinAppId());
        assertEquals("9ff3bcff2243182040e21a35f4d81590", AppConfig.getWeiXinSecret());
        assertEquals("#2E7D32", AppConfig.getPrimaryColor());
        // The session token saved by first is 32 characters long.
        assertEquals(32, AppConfig.getWebToken().length());
    }

    @Test
    public void firstAnswersUpdatesAndHonoursIgnoringASuggestion() throws Exception {
        // A latest version above this build's makes first suggest an update with a Play Store
        // link.
        Stub.set("latestVersion", "99999");
        AppWebApi.FirstData data = first(false);
        assertEquals(AppWebApi.FirstData.STATUS_SUGGEST_UPDATE, data.mStatus);
        assertTrue(data.mDownloadUrl.startsWith("https://play.google.com/"));
        // Asked to ignore the suggestion, first reports OK.
        assertEquals(AppWebApi.FirstData.STATUS_OK, first(true).mStatus);
        Stub.set("minVersion", "99999");
        // A minimum version above this build's forces the update even when suggestions are
        // ignored.
        assertEquals(AppWebApi.FirstData.STATUS_FORCE_UPDATE, first(true).mStatus);
    }

    @Test
    public void firstSendsTheEncryptedTimeKeyItIsGiven() throws Exception {
        Stub.set("timeKey", "Y");
        assertEquals(AppWebApi.FirstData.STATUS_OK, first(false).mStatus);
    }

    @Test
    public void firstGivesUpAfterSevenHandshakes() throws Exception {
        // The server answers every call with a new token, so first keeps starting over.
        try (Stub.Local server = new Stub.Local(request -> "{\"status\":\"OK\",\"result\":{\"status\":\"new_token\",\"msg\":\"t\"}}")) {
            server.useAsWebApi();
            AppWebApi.FirstData data = first(false);
            assertEquals(AppWebApi.AccessStatus.SERVER_SYSTEM, data.mErrorCode);
            // It stops after 7 requests with SERVER_SYSTEM, and the second request already carries
            // the token "t" from the first answer.
            assertEquals(7, server.requests.size());
            assertTrue(server.requests.get(1).contains("wcToken=t"));
        }
    }

    @Test
    public void firstReportsTheServersErrors() throws Exception {
        // Requests containing "Bad" get text that is not JSON; the others get a business error.
        try (Stub.Local server = new Stub.Local(request -> request.contains("Bad") ? "not json"
                : "{\"status\":\"_SERVER_BIZ\",\"error_message\":\"Closed today\"}")) {
            server.useAsWebApi();
            AppWebApi.FirstData data = first(false);
            assertEquals(AppWebApi.FirstData.STATUS_ERROR, data.mStatus);
            // A business error is reported as STATUS_ERROR, code SERVER_BIZ and the server's own
            // message.
            assertEquals(AppWebApi.AccessStatus.SERVER_BIZ, data.mErrorCode);
            assertEquals("Closed today", data.mErrorMessage);

            // cached entries named First_ go with the call
            AppConfig.setWebCacheData("First_Bad", "Y");
            AppConfig.setWebCacheData("Other", "Y");
            data = first(false);
            // The "First_Bad" entry made the request match "Bad", so the answer was not JSON and
            // the error is SERVER_SYSTEM.
            assertEquals(AppWebApi.AccessStatus.SERVER_SYSTEM, data.mErrorCode);
            assertEquals("An unknown error occurred in web service.\nInvalid json data.", data.mErrorMessage);
            // A cache entry whose name lacks the First_ prefix is not sent.
            assertFalse(server.requests.get(1).contains("Other"));
        }
        Stub.webApiUrl("http://127.0.0.1:1/api/WebApi.ashx");
        // Nothing listens on port 1, so the failure is reported as SERVER_AVAILABLE.
        assertEquals(AppWebApi.AccessStatus.SERVER_AVAILABLE, first(false).mErrorCode);
    }

    @Test
    public void readHtmlReportsTheErrorFormAndPagesWithoutMarkers() throws Exception {
        // The Stub server refuses this token and answers with its error form.
        AppConfig.setWebToken("unknown");
        AppWebApi.ReadHtmlData data = readHtml("https://localhost/app/pages/home.html", true, new HashMap<>());
        assertEquals(AppWebApi.AccessStatus.SERVER_BIZ, data.status);
        assertEquals("Your session has ended, please start the app again.", data.error_message);

        try (Stub.Local server = new Stub.Local(request -> "<html>no markers</html>")) {
            data = readHtml(server.url("/p.html"), true, new HashMap<>());
            // In web-client mode a page without markers is a system error.
            assertEquals(AppWebApi.AccessStatus.SERVER_SYSTEM, data.status);
            // outside web-client mode the text comes as it is, without the app's parameters
            data = readHtml(server.url("/p.html"), false, new HashMap<>());
            assertEquals("<html>no markers</html>", data.html);
            assertFalse(server.requests.get(1).contains("wcAppCode"));
        }
    }

    @Test
    public void readHtmlCachesIncludesByVersion() throws Exception {
        final String[] version = {"1"};
        try (Stub.Local server = new Stub.Local(request -> request.contains("/css/a.css") ? "old/*START*/b{background:url(../i.png)}"
                : request.contains("/js/a.js") ? "/*START*/var v=" + version[0] + ";"
                : page("<!--WEBCLIENT SUCCESS-->", "<link href=\"css/a.css?v=" + version[0] + "\">\n<script src=\"js/a.js?v=" + version[0] + "\"></script>", "<p>body</p>"))) {
            String url = server.url("/app/p.html");
            AppWebApi.ReadHtmlData data = readHtml(url, true, new HashMap<>());
            assertEquals(url, data.url);
            assertTrue(data.html, data.html.contains("<style type=\"text/css\">\n/*START*/b{background:url(css/../i.png)}"));
            assertTrue(data.html.contains("/*START*/var v=1;"));
            // The title comes from the head part and the body text is placed after an opening
            // <body>.
            assertTrue(data.html.contains("<title>T</title>") && data.html.contains("<body>\n<p>body</p>"));
            readHtml(url, true, new HashMap<>());
            // A second read with the same version fetches the script only once in all.
            assertEquals(1, server.requests.stream().filter(r -> r.contains("/js/a.js")).count());

            version[0] = "2";
            data = readHtml(url, true, new HashMap<>());
            assertTrue(data.html.contains("var v=2;"));
            // A new version in the include link fetches the script again.
            assertEquals(2, server.requests.stream().filter(r -> r.contains("/js/a.js")).count());
            // The cache entry for version 1 of a.js, named "JsCache.A.JS.1", is emptied once
            // version 2 is stored.
            assertEquals("", AppConfig.getWebFileData("JsCache.A.JS.1"));
        }
    }

    @Test
    public void readHtmlSendsTheCachedDataTheUrlNames() throws Exception {
        AppConfig.setWebCacheData("Location", "{\"type\":\"auto\"}");
        AppConfig.setWebCacheData("Other", "no");
        try (Stub.Local server = new Stub.Local(request -> page("<!--WEBCLIENT SUCCESS-->", "", ""))) {
            Stub.meta("BUILD_TYPE", "DEBUG");
            // The URL names the cache entries to send as url-safe base64 of "location,missing".
            String keys = ComFn.base64Encode("location,missing", true);
            readHtml(server.url("/p.html?wcCacheDataKeys=" + keys), true, new HashMap<>());
            String request = server.requests.get(0);
            // The named entry is sent URL-encoded even though its name differs in case; entries
            // the URL does not name are not sent.
            assertTrue(request, request.contains("Location=%7B%22type%22%3A%22auto%22%7D"));
            assertFalse(request.contains("Other"));
            // The app code and version parameters are added to the request.
            assertTrue(request.contains("wcAppCode=OCARD") && request.contains("wcAppVersion=10116"));
            // a debug build keeps the whole URL, with the version as 0
            assertTrue(AppConfig.getDebugUrl().startsWith(server.url("/p.html?wcCacheDataKeys=" + keys + "&")));
            assertTrue(AppConfig.getDebugUrl().contains("&wcAppVersion=0"));
        }
    }

    @Test
    public void readJsonWrapsPlainAnswersAndChecksWebClientOnes() throws Exception {
        try (Stub.Local server = new Stub.Local(request -> request.contains("biz") ? "{\"status\":\"_SERVER_BIZ\",\"error_message\":\"No\"}" : "{\"a\":1}")) {
            // Outside web-client mode a plain JSON answer is wrapped as
            // {"status":"OK","result":...}.
            JSONObject json = Stub.background(() -> AppWebApi.readJson("GET", server.url("/j"), false, new HashMap<>(), 5000, 0));
            assertEquals("OK", json.getString("status"));
            assertEquals(1, json.getJSONObject("result").getInt("a"));
            // In web-client mode the server's status and error message come back as sent.
            json = Stub.background(() -> AppWebApi.readJson("POST", server.url("/biz"), true, new HashMap<>(), 5000, 0));
            assertEquals("_SERVER_BIZ", json.getString("status"));
            assertEquals("No", json.getString("error_message"));
        }
    }

    @Test
    public void localErrorPageAndJoinedUrls() {
        // Both the URL and the message hold characters that must be escaped in HTML.
        String html = AppWebApi.readLocalErrorHtml("https://a/b?x=1&y=<2>", "Line 1\nLine <2>");
        assertTrue(html.contains("<title>Error</title>"));
        // The URL becomes the retry link, with & and angle brackets escaped.
        assertTrue(html.contains("href=\"https://a/b?x=1&amp;y=&lt;2&gt;\""));
        // Each newline of the message becomes <br/> after escaping.
        assertTrue(html.contains("Line 1<br/>Line &lt;2&gt;"));
        assertTrue(html.contains("Please touch screen to try again"));
        assertEquals("https://localhost/app/pages/a.html", AppWebApi.joinUrl("pages/a.html"));
        // A leading slash is still joined under the app base path, not the host root.
        assertEquals("https://localhost/app/b.html", AppWebApi.joinUrl("/b.html"));
    }
}
