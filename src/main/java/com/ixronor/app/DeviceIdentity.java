/*
 * Supplies identifying values for this install: a random id created on first use and kept in
 * app-private shared preferences, a display name built from the build manufacturer and model, and
 * a fixed capability string.
 */
package com.ixronor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public final class DeviceIdentity {
    private static final String PREFS = "tiexin_device_identity";

    DeviceIdentity() {}

    public static synchronized String id(Context context) {
        SharedPreferences p = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = p.getString("device_id", "");
        // A missing key returns the empty default, so the first call, or any stored value under 12
        // characters, gets a new "android-" plus UUID value; synchronized stops two threads
        // writing different ids.
        if (id == null || id.length() < 12) {
            id = "android-" + UUID.randomUUID().toString();
            p.edit().putString("device_id", id).apply();
        }
        return id;
    }

    public static String name() {
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "Android 设备" : Build.MODEL.trim();
        String name = maker.length() > 0 && !model.toLowerCase().startsWith(maker.toLowerCase())
                ? maker + " " + model
                : (model.length() > 0 ? model : "Android 设备");
        return name;
    }

    public static String capability() {
        return "email_otp_v1,sessions_v1";
    }
}
