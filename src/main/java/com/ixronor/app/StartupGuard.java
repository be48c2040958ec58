package com.ixronor.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Records the start-up steps. A process that stopped while its last step was still
 * "attach_hotupdate" died inside the hot update install; after two such starts in a row the
 * active patch is switched off, so the stock code starts.
 */
public final class StartupGuard {
    private static final String PREFS = "startup_guard";
    private static final String HOT_UPDATE_PREFS = "tiexin_hot_update";

    StartupGuard() {}

    public static void install(Context c) {
        if (c == null) return;
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int failures = "attach_hotupdate".equals(p.getString("step", "")) ? p.getInt("failures", 0) + 1 : 0;
        p.edit().putInt("failures", failures).putString("step", "install").commit();
    }

    /** commit(), so the step is on disk before the code that may crash runs. */
    public static void mark(Context c, String step) {
        if (c == null) return;
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("step", step == null ? "" : step).commit();
    }

    public static void recoverIfNeeded(Context c) {
        if (c == null) return;
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (p.getInt("failures", 0) < 2) return;
        c.getSharedPreferences(HOT_UPDATE_PREFS, Context.MODE_PRIVATE).edit().putInt("active_version", 0).commit();
        p.edit().putInt("failures", 0).commit();
    }
}
