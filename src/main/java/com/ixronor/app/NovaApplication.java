/*
 * Sets up the whole process. attachBaseContext runs the signature check, the startup-guard marks
 * and the hot-update install, and only then does onCreate apply the stored font scale and register
 * lifecycle callbacks. Those callbacks keep a weak static reference to the resumed activity, which
 * currentActivity() exposes. They also post a one-time styling pass for each activity that colors
 * the system bars and restyles the header through NovaChrome. Except on the splash and main
 * screens, that pass also runs an enter animation on the content view. Each optional step swallows
 * its failures so startup continues.
 */
package com.ixronor.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;

import com.ixronor.app.hotupdate.HotUpdateManager;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class NovaApplication extends Application {
    /**
     * The reference is weak so a resumed activity held here can still be garbage-collected, and
     * the field is volatile so other threads see the latest swap.
     */
    private static volatile WeakReference<Activity> CURRENT_ACTIVITY = new WeakReference<Activity>(null);
    /**
     * The field is set to this application in attachBaseContext and replaced by
     * getApplicationContext() in onCreate, so it is null until attach runs.
     */
    private static volatile Context APP_CONTEXT;
    // 记录已应用过界面样式与入场动效的 Activity。
    private WeakHashMap<Activity, Boolean> animatedActivities = new WeakHashMap<Activity, Boolean>();

    // 进程级 Application Context。
    public static Context appContext() {
        return APP_CONTEXT;
    }

    /**
     * Returns null when nothing is resumed, because onActivityPaused clears the reference, or when
     * the activity has already been collected.
     */
    public static Activity currentActivity() {
        try {
            return CURRENT_ACTIVITY.get();
        } catch (Throwable ignored) {
            return null;
        }
    }

    class MotionLifecycle implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
            // This key check makes the styling pass run at most once per activity instance until
            // that instance is destroyed.
            if (animatedActivities.containsKey(activity)) return;
            animatedActivities.put(activity, true);
            // Posting defers styling to a later main-thread message, so the view lookups run after
            // the current creation work has finished.
            new Handler(Looper.getMainLooper()).post(new ViewRoot(activity));
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            CURRENT_ACTIVITY = new WeakReference<Activity>(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // The reference is cleared only when the pausing activity is the tracked one, so a
            // late pause of an older activity cannot wipe a newly resumed one.
            if (currentActivity() == activity) CURRENT_ACTIVITY = new WeakReference<Activity>(null);
        }

        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override
        public void onActivityDestroyed(Activity activity) {
            // Drops the entry as soon as the activity ends instead of waiting for its weak key to
            // be cleared.
            animatedActivities.remove(activity);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Stores this application rather than the base context, so appContext() returns the
        // Application object.
        APP_CONTEXT = base == null ? null : this;
        // On a failed check, terminate is called and the return skips the startup-guard and
        // hot-update steps.
        if (!SignatureGuard.isAllowed(base)) { SignatureGuard.terminate(); return; }
        StartupGuard.install(base);
        StartupGuard.mark(base, "attach_hotupdate");
        StartupGuard.recoverIfNeeded(base);
        try { HotUpdateManager.install(base); } catch (Throwable ignored) {}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        APP_CONTEXT = getApplicationContext();
        StartupGuard.mark(this, "application_create");
        try { HotUpdateManager.onApplicationCreated(this); } catch (Throwable ignored) {}
        // Migration runs before the apply step so that the applied scale already reflects the
        // clamped legacy value.
        try { migrateLegacyDisplaySettings(this); applyDisplaySettings(this); } catch (Throwable ignored) {}
        try { registerMotionLifecycle(); } catch (Throwable ignored) {}
    }

    /** 注册进入动效生命周期。 */
    private void registerMotionLifecycle() {
        registerActivityLifecycleCallbacks(new MotionLifecycle());
    }

    private static final class ViewRoot implements Runnable {
        private final Activity activity;
        ViewRoot(Activity activity) { this.activity = activity; }
        @Override
        public void run() {
            try {
                applySystemBars(activity);
                NovaChrome.apply(activity);
                // Splash/Main 不套用内容级入场动画。
                if (activity instanceof SplashActivity || activity instanceof MainActivity) return;
                // 内容层入场动画推迟到下一帧执行。
                final View content = (View) activity.findViewById(android.R.id.content);
                if (content != null) content.post(new EnterScreenRunnable(content));
            } catch (Exception ignored) {}
        }

        class EnterScreenRunnable implements Runnable {
            private final View content;
            EnterScreenRunnable(View content) { this.content = content; }
            @Override
            public void run() { Motion.enterScreen(content); }
        }
    }

    private static void applySystemBars(Activity activity) {
        if (activity == null) return;
        try {
            // Any mode other than night-yes, including undefined, counts as light and gets dark
            // status-bar icons.
            boolean light = (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES;
            Window w = activity.getWindow();
            w.setStatusBarColor(activity.getResources().getColor(R.color.bg));
            w.setNavigationBarColor(activity.getResources().getColor(R.color.panel));
            View d = w.getDecorView();
            int flags = d.getSystemUiVisibility();
            if (light) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            // The light navigation-bar flag needs API 26, so older devices only switch the
            // status-bar icon flag.
            if (Build.VERSION.SDK_INT >= 26) {
                if (light) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            d.setSystemUiVisibility(flags);
        } catch (Exception ignored) {}
    }

    // 旧版字号偏好一次性迁移：超出 0.92–1.12 的值收回到 1.08/0.95。
    private static final String DISPLAY_PREF = "ixronor_display";
    private static final String KEY_FONT_SCALE = "font_scale";

    /**
     * The boolean flag makes this run once. For example, a stored 1.20 becomes 1.08, 0.85 becomes
     * 0.95, and 1.0 stays unchanged.
     */
    private static void migrateLegacyDisplaySettings(Context c) {
        SharedPreferences p = c.getSharedPreferences(DISPLAY_PREF, Context.MODE_PRIVATE);
        if (p.getBoolean("display_41_migrated", false)) return;
        float v = p.getFloat(KEY_FONT_SCALE, 1.0f);
        if (v > 1.12f) v = 1.08f;
        else if (v < 0.92f) v = 0.95f;
        p.edit().putFloat(KEY_FONT_SCALE, v).putBoolean("display_41_migrated", true).apply();
    }

    /**
     * 读取字号偏好（超出 0.92–1.12 时按 1.0 处理），与当前 Configuration.fontScale 不同时更新资源配置。
     */
    public static void applyDisplaySettings(Context c) {
        SharedPreferences p = c.getSharedPreferences(DISPLAY_PREF, Context.MODE_PRIVATE);
        float scale = p.getFloat(KEY_FONT_SCALE, 1.0f);
        // The negated comparison also maps NaN to 1.0, because NaN >= 0.92 is false. For example,
        // 1.08 is kept while 1.3 or 0.5 becomes 1.0.
        if (!(scale >= 0.92f) || scale > 1.12f) scale = 1.0f;
        Resources r = c.getResources();
        Configuration cfg = new Configuration(r.getConfiguration());
        // The 0.001 tolerance skips updateConfiguration when the two scales differ only by float
        // rounding.
        if (Math.abs(cfg.fontScale - scale) > 0.001f) {
            cfg.fontScale = scale;
            r.updateConfiguration(cfg, r.getDisplayMetrics());
        }
    }
}
