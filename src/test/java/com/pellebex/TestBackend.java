package com.pellebex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.pellebex.core.constants.AppConstants;
import com.pellebex.infra.netio.DataRequest;
import com.pellebex.infra.prefs.PrefsConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import stubs.backend.FleetBackend;

/**
 * The fleet backend stand-in for tests: one server per JVM. connect() puts its fleet back to the
 * starting data and points the app at it (pref SERVER_URL, then a fresh Retrofit).
 */
public final class TestBackend {

    private static FleetBackend server;

    static {
        // The host's Retrofit: on Android it answers on the main thread (Platform.Android, chosen
        // by java.vm.name "Dalvik"), as the screens' callbacks expect. Only Retrofit's Platform is
        // made while the name says so; OkHttp and the rest see the JVM's own name.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, TestBackend.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    private TestBackend() {
    }

    public static synchronized FleetBackend connect() {
        if (server == null) {
            try {
                server = new FleetBackend(0).start();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        server.reset();
        new PrefsConfig().setString(AppConstants.SERVER_URL, server.url());
        DataRequest.Companion.clearRetrofit();
        return server;
    }

    /** The server started by connect(), for its read-only view (records). */
    public static FleetBackend server() {
        return server;
    }

    /**
     * True once the calls of the app's HTTP client have ended and the main looper has run the
     * answers they posted (the server records a request before the app has its answer).
     */
    public static boolean answered() {
        Dispatcher dispatcher = dispatcher(retrofit());
        boolean ended = dispatcher == null || dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0;
        shadowOf(Looper.getMainLooper()).idle();
        return ended;
    }

    /**
     * As in a new process, no answer to an earlier test's request reaches this test: waits (up to
     * 10 s) for the calls of the app's HTTP client to end, then drops unrun the answers they
     * posted to the main looper.
     */
    public static void dropEarlierAnswers() throws Exception {
        Retrofit retrofit = retrofit();
        Dispatcher dispatcher = dispatcher(retrofit);
        if (dispatcher == null) return;
        long end = System.currentTimeMillis() + 10_000;
        while (dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Executor answers = retrofit.callbackExecutor();
        if (answers == null) return;
        Field handler = answers.getClass().getDeclaredField("handler");
        handler.setAccessible(true);
        ((Handler) handler.get(answers)).removeCallbacksAndMessages(null);
    }

    /** The Retrofit the app's requests use now (DataRequest's), or null. */
    private static Retrofit retrofit() {
        try {
            Field field = Class.forName("com.pellebex.infra.netio.DataRequest$InitRetrofit").getDeclaredField("retrofit");
            field.setAccessible(true);
            return (Retrofit) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Dispatcher dispatcher(Retrofit retrofit) {
        return retrofit == null ? null : ((OkHttpClient) retrofit.callFactory()).dispatcher();
    }

    /**
     * Runs the main looper until the condition holds: Retrofit answers on OkHttp threads and the
     * app's work may be posted to the main looper. Fails after about 10 s.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not met within 10 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail("interrupted");
            }
        }
    }
}
