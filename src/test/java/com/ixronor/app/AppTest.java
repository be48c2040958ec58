package com.ixronor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import stub.backend.Accounts;
import stub.backend.Backend;

/** Shared set-up for the app's tests: the stand-in backend reset to its seed, and screen helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.shared();
        // The app keeps its remote config in a static cache; a test starts from its own.
        AppConfig.invalidate(org.robolectric.RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper, and waits for background work, until the condition holds (at most ~15 s). */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached");
    }

    /** Whether any toast this test showed has this text in it (a later toast from other work doesn't hide it). */
    protected static boolean toasted(String part) {
        for (android.widget.Toast t : shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getShownToasts()) {
            try {
                Object shadow = org.robolectric.shadow.api.Shadow.extract(t);
                java.lang.reflect.Field text = shadow.getClass().getDeclaredField("text");
                text.setAccessible(true);
                if (String.valueOf(text.get(shadow)).contains(part)) return true;
            } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        }
        return false;
    }

    protected static <T extends Activity> T start(Class<T> type) { return start(type, new Intent()); }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), type);
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        return c.get();
    }

    /** Builds the activity the given one started last, or fails when it started none. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError("no activity started");
        if (!type.getName().equals(intent.getComponent().getClassName())) throw new AssertionError("started " + intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Every text the view tree shows, joined by new lines. */
    protected static String texts(View v) {
        StringBuilder out = new StringBuilder();
        collect(v, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    protected static String screen(Activity a) { return texts(a.getWindow().getDecorView()); }

    /** The visible view showing exactly this text, or null. */
    protected static TextView findText(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { TextView t = findText(((ViewGroup) v).getChildAt(i), text); if (t != null) return t; }
        return null;
    }

    /** Clicks the view showing this text (or the nearest clickable parent of it). */
    protected static void click(Activity a, String text) {
        View v = findText(a.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no view shows \"" + text + "\" on " + a.getClass().getSimpleName() + ":\n" + screen(a));
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs the account in through the stand-in (as LoginActivity's log-in does) and keeps the session in the app. */
    protected SessionManager login(String username) throws Exception {
        JSONObject u = backend.first("users", "username", username);
        JSONObject s = Accounts.session(backend, u, "test-device", "Robolectric", null);
        SessionManager session = new SessionManager(org.robolectric.RuntimeEnvironment.getApplication());
        session.save(s.getString("token"), s.getJSONObject("user"));
        return session;
    }
}
