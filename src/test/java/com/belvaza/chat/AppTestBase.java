package com.belvaza.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.BackendServer;

/** Starts the backend stand-in once (again after a test stopped it) and gives each test a fresh IM stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String CS = "10000010"; // cs_id in stubs/server/settings.properties
    static final String API = "https://chat.example/app_server_im.php?action=";
    static BackendServer backend;
    static boolean httpStopped;

    @Before
    public void startStandIns() throws Exception {
        if (httpStopped) stopBackend();
        httpStopped = false;
        if (backend == null) backend = BackendServer.start("target/backend.p12");
        Field f = V2TIMManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, new V2TIMManager());
    }

    static void stopBackend() {
        backend.stop();
        backend = null;
    }

    /** Stops the backend's cleartext port 80 (443 goes on); the next test gets a whole new backend. */
    static void httpsOnly() throws Exception {
        Field f = BackendServer.class.getDeclaredField("http");
        f.setAccessible(true);
        ((HttpServer) f.get(backend)).stop(0);
        httpStopped = true;
    }

    /** Whether owner's thread pool has ended once its work is done. */
    static boolean poolEnds(Object owner) throws Exception {
        Field f = owner.getClass().getDeclaredField("executor");
        f.setAccessible(true);
        return ((ExecutorService) f.get(owner)).awaitTermination(5, TimeUnit.SECONDS);
    }

    static void login(String userId) throws Exception {
        V2TIMManager.getInstance().login(userId, BackendServer.sig(userId), new V2TIMCallback() {
            @Override public void onSuccess() {}
            @Override public void onError(int code, String desc) { fail(desc); }
        });
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("belvaza_prefs", Context.MODE_PRIVATE);
    }

    static String http(String url) throws Exception {
        return new Scanner(new URL(url).openStream()).useDelimiter("\\A").next();
    }

    /** Runs the main looper's due work until cond holds (background threads do real network work meanwhile). */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Builds the activity that was started last, checking its class. */
    static <T extends Activity> T next(Class<T> cls) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            all.addAll(views(((ViewGroup) root).getChildAt(i)));
        return all;
    }

    static TextView text(View root, String text) {
        for (View v : views(root))
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        return null;
    }
}
