package com.elnonia;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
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
        if (System.getProperty("stub.started") != null) return;
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        final Process process = new ProcessBuilder(java, "stubs/StubServer.java", "443", "target/stub", SETTINGS.toString())
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = out.readLine()) != null && !line.equals("ready")) System.out.println("stub: " + line);
        if (line == null) throw new IllegalStateException("the stand-in server did not start");
        new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception ignored) { } }).start();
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
