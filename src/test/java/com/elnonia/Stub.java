package com.elnonia;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts stubs/StubServer.java once for the test JVM, with a copy of its settings that a test
 * may change (set) and that reset puts back; waitFor runs the main looper until a condition holds.
 */
public final class Stub {
    public static final Path SETTINGS = Paths.get("target/stub/settings.properties");

    public static void start() throws Exception {
        reset();
        // the app keeps settings in static memory beside the preferences that Robolectric renews per test
        for (Class<?> type : new Class<?>[]{com.elnonia.appbase.AppConfig.class, com.elnonia.appbase.AppCache.class}) {
            java.lang.reflect.Field field = type.getDeclaredField("mKeyValueList");
            field.setAccessible(true);
            ((java.util.Map<?, ?>) field.get(null)).clear();
        }
        com.elnonia.appbase.App.setStartupFromInitActivity(false);
        webApiUrl(null);
        if (System.getProperty("stub.started") != null) return;
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        final Process process = new ProcessBuilder(java, "stubs/StubServer.java", "443", "target/stub", SETTINGS.toString())
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = out.readLine()) != null && !line.equals("ready")) System.out.println("stub: " + line);
        if (line == null) throw new IllegalStateException("the stand-in server did not start");
        new Thread(() -> { try { String l; while ((l = out.readLine()) != null) System.out.println("stub: " + l); } catch (Exception ignored) { } }).start();
        // HTTPS goes through Android's own stack (OkHttp) as on a device, not the JVM's
        URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new com.android.okhttp.HttpsHandler() : null);
        System.setProperty("stub.started", "Y");
    }

    public static void reset() throws Exception {
        Files.createDirectories(SETTINGS.getParent());
        Files.copy(Paths.get("stubs/settings.properties"), SETTINGS, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Changes one setting of the running server (read at every request). */
    public static void set(String key, String value) throws Exception {
        String text = new String(Files.readAllBytes(SETTINGS), StandardCharsets.UTF_8);
        text = text.replaceAll("(?m)^" + java.util.regex.Pattern.quote(key) + "=.*$", "") + "\n" + key + "=" + value + "\n";
        Files.write(SETTINGS, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the app from ActInit and opens the main screen it asks for, with its first page loaded. */
    public static com.elnonia.app.ActMainWebView mainScreen() throws Exception {
        return mainController().get();
    }

    public static org.robolectric.android.controller.ActivityController<com.elnonia.app.ActMainWebView> mainController() throws Exception {
        final android.app.Activity init = org.robolectric.Robolectric.buildActivity(com.elnonia.app.ActInit.class).setup().get();
        waitFor(() -> shadowOf(init).peekNextStartedActivity() != null);
        android.content.Intent next = shadowOf(init).getNextStartedActivity();
        final org.robolectric.android.controller.ActivityController<com.elnonia.app.ActMainWebView> main =
                org.robolectric.Robolectric.buildActivity(com.elnonia.app.ActMainWebView.class, next).setup();
        waitFor(() -> page(main.get()).contains("</html>"));
        return main;
    }

    /** Runs a call that must not run on the main thread (AppWebApi, HttpHelper), running the main looper meanwhile. */
    public static <T> T background(Callable<T> call) throws Exception {
        java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor();
        try {
            java.util.concurrent.Future<T> result = executor.submit(call);
            waitFor(result::isDone);
            return result.get();
        } finally {
            executor.shutdown();
        }
    }

    /**
     * A plain HTTP server of a test's own on this machine: it answers each request with what the test's
     * function gives, and keeps the requests ("METHOD /path?query body", then the header X-Test when sent).
     */
    public static class Local implements AutoCloseable {
        public final java.util.List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
        private final com.sun.net.httpserver.HttpServer mServer;

        public Local(java.util.function.Function<String, String> answer) throws Exception {
            mServer = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 10);
            mServer.createContext("/", exchange -> {
                String request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                        + (exchange.getRequestHeaders().containsKey("X-Test") ? " X-Test:" + exchange.getRequestHeaders().getFirst("X-Test") : "");
                requests.add(request);
                byte[] body = answer.apply(request).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Connection", "close");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            mServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            mServer.start();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
        }

        /** Points the app's WEB_API_URL at this server. */
        public void useAsWebApi() throws Exception {
            webApiUrl(url("/api/WebApi.ashx"));
        }

        @Override
        public void close() {
            mServer.stop(0);
        }
    }

    public static void webApiUrl(String url) throws Exception {
        java.lang.reflect.Field field = com.elnonia.appbase.AppConfig.class.getDeclaredField("mWebApiUrl");
        field.setAccessible(true);
        field.set(null, url);
    }

    /** Sets a manifest meta-data value, as a build with another manifest would have it. */
    public static void meta(String key, String value) {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString(key, value);
    }

    /** The app's web view in an activity, through its shadow. */
    public static org.robolectric.shadows.ShadowWebView web(android.app.Activity activity) {
        return shadowOf(webView(activity.getWindow().getDecorView()));
    }

    /** The first web view in a view tree, or null. */
    public static android.webkit.WebView webView(android.view.View view) {
        if (view instanceof android.webkit.WebView) return (android.webkit.WebView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.webkit.WebView web = webView(((android.view.ViewGroup) view).getChildAt(i));
                if (web != null) return web;
            }
        }
        return null;
    }

    /** The HTML the web view shows last, or "" before any. */
    public static String page(android.app.Activity activity) {
        org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL data = web(activity).getLastLoadDataWithBaseURL();
        return data == null ? "" : data.baseUrl + "\n" + data.data;
    }

    /** The text of the app's last toast (DlgToast). */
    public static String toast() {
        android.view.View view = org.robolectric.shadows.ShadowToast.getLatestToast().getView();
        return ((android.widget.TextView) view.findViewById(com.elnonia.app.R.id.c_txtMessage)).getText().toString();
    }

    /** Calls the page's JavaScript interface WebClient, as the page's script does. */
    public static void pageCall(android.app.Activity activity, String method, Object... args) throws Exception {
        Object calls = web(activity).getJavascriptInterface("WebClient");
        for (java.lang.reflect.Method m : calls.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(calls, args);
                return;
            }
        }
        throw new NoSuchMethodException(method);
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }
}
