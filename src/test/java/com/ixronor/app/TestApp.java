package com.ixronor.app;

import android.content.Context;

import java.lang.reflect.Field;

import stub.keystore.AndroidKeyStoreStandIn;

/**
 * The app's own NovaApplication, begun behind its signature check: Robolectric's package has no
 * signing certificate, so the test marks the check as passed before the application attaches.
 * The host lacks the phone's Android Keystore, so its stand-in is installed first.
 */
public class TestApp extends NovaApplication {
    @Override
    protected void attachBaseContext(Context base) {
        AndroidKeyStoreStandIn.install();
        try {
            Field cached = SignatureGuard.class.getDeclaredField("cachedAllowed");
            cached.setAccessible(true);
            cached.set(null, Boolean.TRUE);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.attachBaseContext(base);
    }
}
