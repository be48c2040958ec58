package com.ixronor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs CaptchaActivity for a request that the server answered with captcha_required, blocking the
 * calling worker thread until the screen completes or cancels. The token it returns is the pass
 * that ApiClient sends with the following requests.
 */
public final class CaptchaCoordinator {
    private static final Object LOCK = new Object();
    private static volatile String pass = "";
    private static CountDownLatch pending;
    private static final Map<CountDownLatch, String> RESULTS = new WeakHashMap<CountDownLatch, String>();

    CaptchaCoordinator() {}

    public static String currentPass() { String p = pass; return p == null ? "" : p; }

    public static void invalidatePass() { pass = ""; }

    /** Concurrent callers share one screen. Cancel, an empty token or a timeout throw. */
    public static void solve(String url) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("人机验证不能在主线程等待");
        CountDownLatch latch; boolean start = false;
        synchronized (LOCK) {
            if (pending == null) { pending = new CountDownLatch(1); start = true; }
            latch = pending;
        }
        if (start) {
            Activity current = NovaApplication.currentActivity();
            Context context = current != null ? current : NovaApplication.appContext();
            Intent intent = new Intent(context, CaptchaActivity.class).putExtra("url", url);
            if (current == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        if (!latch.await(5, TimeUnit.MINUTES)) { finish(null); throw new Exception("人机验证超时，请重试"); }
        String token;
        synchronized (LOCK) { token = RESULTS.get(latch); }
        if (token == null || token.length() == 0) throw new Exception("已取消人机验证");
        pass = token;
    }

    public static void complete(String token) { finish(token); }

    public static void cancel() { finish(null); }

    private static void finish(String token) {
        synchronized (LOCK) {
            if (pending == null) return;
            RESULTS.put(pending, token);
            pending.countDown();
            pending = null;
        }
    }
}
