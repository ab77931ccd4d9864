package com.elnonia.utility;

import com.elnonia.Stub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
    @Before
    public void setUp() throws Exception {
        Stub.start();
    }

    private static HttpHelper.StringObject call(String method, String url, Map<String, String> params, int timeout, int retries) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Test", "yes");
        return Stub.background(() -> HttpHelper.stringSync(RuntimeEnvironment.getApplication(), method, url, params, headers, timeout, retries));
    }

    @Test
    public void sendsEachMethodWithItsParameters() throws Exception {
        try (Stub.Local server = new Stub.Local(request -> "答 " + request.split(" ")[0])) {
            Map<String, String> params = new HashMap<>();
            params.put("a", "1 2");
            HttpHelper.StringObject answer = call("post", server.url("/p"), params, 5000, 0);
            assertEquals("答 POST", answer.text);
            assertEquals(server.url("/p"), answer.url);
            assertEquals("POST /p a=1+2& X-Test:yes", server.requests.get(0));
            call("PUT", server.url("/p"), params, 5000, 0);
            assertEquals("PUT /p a=1+2& X-Test:yes", server.requests.get(1));
            assertEquals("答 GET", call("GET", server.url("/g?x=1"), new HashMap<>(), 5000, 0).text);
            assertEquals("GET /g?x=1  X-Test:yes", server.requests.get(2));
            call("DELETE", server.url("/d"), new HashMap<>(), 5000, 0);
            assertTrue(server.requests.get(3).startsWith("DELETE /d"));
            // any other method posts, and a POST without parameters gets Volley's placeholder
            call("PATCH", server.url("/x"), new HashMap<>(), 5000, 0);
            assertEquals("POST /x __volley_empty_key=& X-Test:yes", server.requests.get(4));
        }
    }

    @Test
    public void retriesASlowServerThenFails() throws Exception {
        try (Stub.Local server = new Stub.Local(request -> {
            try { Thread.sleep(3000); } catch (InterruptedException ignored) { }
            return "late";
        })) {
            try {
                call("POST", server.url("/slow"), new HashMap<>(), 500, 1);
                fail();
            } catch (Exception expected) {
                // the request timed out
            }
            Thread.sleep(1000);
            assertEquals(2, server.requests.size());
        }
    }
}
