package com.ixronor.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Locale;

public final class ReferralManager {
    private static final String PREFS = "tiexin_referral";
    private static final String KEY_CODE = "pending_invite_code";

    ReferralManager() {}

    public static String capture(Context context, Intent intent) {
        if (context == null || intent == null) return "";
        Uri data = intent.getData();
        if (data == null) return pending(context);
        String code = data.getQueryParameter("code");
        if ((code == null || code.length() == 0)
                && "tiexin".equalsIgnoreCase(data.getScheme())
                && "invite".equalsIgnoreCase(data.getHost())) {
            code = data.getLastPathSegment();
        }
        // Data with no valid code returns an empty string and leaves the earlier saved code in
        // place.
        code = normalize(code);
        if (code.length() > 0) save(context, code);
        return code;
    }

    public static void save(Context context, String code) {
        String normalized = normalize(code);
        if (context == null || normalized.length() == 0) return;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_CODE, normalized)
                .apply();
    }

    public static String pending(Context context) {
        if (context == null) return "";
        return normalize(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_CODE, ""));
    }

    public static void clear(Context context) {
        if (context == null) return;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_CODE)
                .apply();
    }

    /**
     * Trims, uppercases with Locale.ROOT and strips every non-alphanumeric character; results
     * shorter than 6 or longer than 16 become empty, so x-y9 becomes XY9 and then empty.
     */
    public static String normalize(String raw) {
        if (raw == null) return "";
        String value = raw.trim().toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        if (value.length() < 6 || value.length() > 16) return "";
        return value;
    }
}
