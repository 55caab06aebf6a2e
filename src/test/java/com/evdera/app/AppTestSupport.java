package com.evdera.app;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.google.common.util.concurrent.ListenableFuture;
import java.util.stream.Stream;

import standin.StandInServer;

/** Shared steps of the tests: the stand-in server, its data and the host's main looper. */
final class AppTestSupport {
    static final Path DATA = Path.of(System.getProperty("standin.data", "target/standin/data"));
    static final String UPDATE_DIR = "github.com/example-dev/EvdeRa-Android/releases/download/latest-apk/";

    private AppTestSupport() {}

    /** Starts the stand-in before anything in this JVM makes an HTTPS connection. */
    static void startStandIn() throws Exception {
        StandInServer.start(DATA, Path.of(System.getProperty("javax.net.ssl.trustStore")));
    }

    static void serve(String hostPath, String body) throws Exception {
        serve(hostPath, body.getBytes(StandardCharsets.UTF_8));
    }

    static void serve(String hostPath, byte[] body) throws Exception {
        Path file = DATA.resolve(hostPath);
        Files.createDirectories(file.getParent());
        Files.write(file, body);
    }

    /** Clears the stand-in's data and the app's statics, which outlive a Robolectric test. */
    static void reset() throws Exception {
        if (Files.exists(DATA)) {
            try (Stream<Path> files = Files.walk(DATA)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        MusicPlaybackService.isMusicCurrentlyPlaying = false;
        MainActivity.isAppInForeground = false;
        setStatic(MusicHistoryDbHelper.class, "instance", null);
        setStatic(MainActivity.class, "sInstanceRef", null);
        // FileProvider keeps the roots of the first test's app folders.
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        setStatic(UpdateManager.class, "isDownloading", false);
        setStatic(UpdateManager.class, "pendingInstallFile", null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A field of the object or of one of its superclasses. */
    static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException ignored) {}
        }
        throw new NoSuchFieldException(name);
    }

    /** Waits until the tasks queued on a class's static single-thread executor have run. */
    static void drain(Class<?> type, String executor) throws Exception {
        Field f = type.getDeclaredField(executor);
        f.setAccessible(true);
        ((java.util.concurrent.ExecutorService) f.get(null)).submit(() -> {}).get();
        idle();
    }

    static ActivityController<MainActivity> launch() throws Exception {
        startStandIn();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** A request as the WebView engine hands it to the WebViewClient. */
    static WebResourceRequest request(String url, String method, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** A failed load, as the WebView engine reports it when the host can't be reached. */
    static final WebResourceError HOST_LOOKUP_ERROR = new WebResourceError() {
        public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };

    /** Runs the main looper until the future is done, and gives its value. */
    static <T> T await(ListenableFuture<T> future) throws Exception {
        if (!idleUntil(future::isDone)) throw new AssertionError("future not done in 10 s");
        return future.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, as the host does, until the condition holds or 10 s pass. */
    static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }
}
