package fi.oblenex.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.FileProvider;

import app.crypto.CryptoFactory;
import app.data.AppStore;
import app.res.OblenexService;

import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.common.Preferences;

import java.lang.reflect.Field;
import java.net.UnknownHostException;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackendServer;
import stubs.keystore.FakeAndroidKeyStore;

/**
 * Test setup: one backend replacement per test sandbox (ServerUrls keeps the URL it first reads),
 * the keystore stand-in, and fresh process singletons for each test's application.
 */
public final class TestEnvironment {

    private static BackendServer backend;
    private static OkUrlFactory http;

    public static synchronized BackendServer setUp() throws Exception {
        if (backend == null) {
            backend = BackendServer.start(0);
            try {
                // the app talks HTTP through Android's HttpURLConnection, which is OkHttp's
                URL.setURLStreamHandlerFactory(http = new OkUrlFactory(new OkHttpClient()));
            } catch (Error alreadySet) {
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString("oblenex.environment.url", backend.baseUrl());
        FakeAndroidKeyStore.install();
        FakeAndroidKeyStore.reset();
        resetSingletons();
        return backend;
    }

    /**
     * While down, no request reaches the backend (the connection is refused).
     */
    public static void serverDown(boolean down) {
        http.setClient(down ? new OkHttpClient.Builder().dns(host -> {
            throw new UnknownHostException("backend down");
        }).build() : new OkHttpClient());
    }

    /**
     * The process singletons start afresh for the test's application.
     */
    public static void resetSingletons() throws Exception {
        for (Class<?> singleton : new Class<?>[] {AppStore.class, Preferences.class, CryptoFactory.class, OblenexService.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // the FileProvider's roots (the log files' directory) are the test application's
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        AppUtil.setContext(RuntimeEnvironment.getApplication());
    }

    /**
     * Waits for the reports still under way (AsyncTasks run in order), so they are the test's own
     * and not the next one's.
     */
    public static void finishReports() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        if (!done.await(30, TimeUnit.SECONDS)) {
            throw new AssertionError("reports not finished in time");
        }
    }

    /**
     * Runs the main looper, its clock moving on, until the condition holds: background tasks post
     * their results there.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }
}
