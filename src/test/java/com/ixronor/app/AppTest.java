package com.ixronor.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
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
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) (inApp(e.getValue()) ? busy : known).add(e.getKey());
    }

    /** Threads there before this test: those then in the app's code (a stand-in's long-running loops) and the others. */
    private final java.util.Set<Thread> busy = new java.util.HashSet<>(), known = new java.util.HashSet<>();

    private static boolean inApp(StackTraceElement[] stack) {
        for (StackTraceElement f : stack) if (f.getClassName().startsWith("com.ixronor.app.")) return true;
        return false;
    }

    /** Whether work of this test still runs: a thread (a pool's too) now in the app's code, or one this test started that has not yet begun. */
    private boolean working() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            if (busy.contains(t) || t == Thread.currentThread() || !t.isAlive()) continue;
            if (inApp(e.getValue())) return true;
            if (e.getValue().length == 0 && !t.isDaemon() && !known.contains(t)) return true; // the host's native threads are daemons
        }
        return false;
    }

    /**
     * Ends the test only once the work its screens began has ended and delivered to the main looper
     * (quiet three times in a row, so a task just handed to an idle pool thread is seen too), so
     * that nothing of it runs into the next test's set-up.
     */
    @org.junit.After
    public void finishWork() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = working() ? 0 : quiet + 1;
            if (System.currentTimeMillis() > end) throw new AssertionError("the app's work did not end: " + Thread.getAllStackTraces().entrySet().stream().filter(e -> !busy.contains(e.getKey()) && inApp(e.getValue())).map(e -> e.getKey().getName() + " " + java.util.Arrays.toString(e.getValue())).collect(java.util.stream.Collectors.joining("\n")));
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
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
    protected static boolean toasted(String part) { return toasted(part, false); }

    /** Whether any toast this test showed has this text in it, or when whole, is exactly this text. */
    protected static boolean toasted(String text, boolean whole) {
        for (android.widget.Toast t : shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getShownToasts()) {
            try {
                Object shadow = org.robolectric.shadow.api.Shadow.extract(t);
                java.lang.reflect.Field field = shadow.getClass().getDeclaredField("text");
                field.setAccessible(true);
                String shown = String.valueOf(field.get(shadow));
                if (whole ? shown.equals(text) : shown.contains(text)) return true;
            } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        }
        return false;
    }

    /** Waits until a toast of this test showed this text (in part). */
    protected static void toast(String part) { waitFor(() -> toasted(part)); }

    /** Waits until a toast of this test showed exactly this text. */
    protected static void toastExactly(String text) { waitFor(() -> toasted(text, true)); }

    /** Waits until the screen shows no progress bar (screens drop a tap while they load). */
    protected static void settled(Activity a) {
        waitFor(() -> { for (android.widget.ProgressBar p : all(a.getWindow().getDecorView(), android.widget.ProgressBar.class, new java.util.ArrayList<>())) if (p.isShown()) return false; return true; });
    }

    protected static <T extends Activity> T start(Class<T> type) { return start(type, new Intent()); }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), type);
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        return c.get();
    }

    /** Waits until the activity has started another and returns that intent (left for next()). */
    protected static Intent started(Activity a) {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).peekNextStartedActivity();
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
        if (findText(a.getWindow().getDecorView(), text) == null) throw new AssertionError("no view shows \"" + text + "\" on " + a.getClass().getSimpleName() + ":\n" + screen(a));
        click(a.getWindow().getDecorView(), text);
    }

    /** Clicks the view showing this text (or the nearest clickable parent of it) in any view tree, a dialog's too. */
    protected static void click(View root, String text) {
        View v = findText(root, text);
        if (v == null) throw new AssertionError("no view shows \"" + text + "\":\n" + texts(root));
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view showing this text and builds the activity that started. */
    protected static <T extends Activity> T open(Activity from, String text, Class<T> type) { click(from, text); return next(from, type); }

    /** Starts the home screen and opens this row of its 我的 tab. */
    protected static <T extends Activity> T fromProfile(String row, Class<T> type) {
        MainActivity main = start(MainActivity.class);
        click(main, "我的");
        return open(main, row, type);
    }

    /** 我的 → 账号设置. */
    protected static AccountCenterActivity center() { return fromProfile("账号设置", AccountCenterActivity.class); }

    /** 我的 → 账号设置 → 账号资料 → 安全邮箱, once its device lists have loaded. */
    protected static AccountSecurityActivity security() {
        AccountSecurityActivity s = open(open(center(), "账号资料", MyAccountActivity.class), "安全邮箱", AccountSecurityActivity.class);
        waitFor(() -> screen(s).contains("登录设备"));
        return s;
    }

    /** Every view of this type in the tree, in tree order, added to out. */
    protected static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    /** The first view of this type in the tree, or null. */
    protected static <T extends View> T first(View v, Class<T> type) {
        List<T> found = all(v, type, new ArrayList<>());
        return found.isEmpty() ? null : found.get(0);
    }

    /** The input with this hint in the tree (a screen's or a dialog's), or null. */
    protected static EditText input(View root, String hint) {
        for (EditText e : all(root, EditText.class, new ArrayList<>())) if (hint.contentEquals(e.getHint())) return e;
        return null;
    }

    /** Types the text into the input with this hint, or fails showing what the tree holds. */
    protected static void type(View root, String hint, String text) {
        EditText e = input(root, hint);
        if (e == null) throw new AssertionError("no input \"" + hint + "\":\n" + texts(root));
        e.setText(text);
    }

    protected static void type(Activity a, String hint, String text) { type(a.getWindow().getDecorView(), hint, text); }

    protected static void set(Activity a, int id, String value) { ((TextView) a.findViewById(id)).setText(value); }

    /** The latest AlertDialog shown. */
    protected static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /** Fills the latest dialog's inputs (hint, text, hint, text ...) and presses the given button. */
    protected static void press(int button, String... hintsAndTexts) {
        AlertDialog d = dialog();
        for (int i = 0; i < hintsAndTexts.length; i += 2) type(d.getWindow().getDecorView(), hintsAndTexts[i], hintsAndTexts[i + 1]);
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the latest dialog's inputs (hint, text, hint, text ...) and presses its positive button. */
    protected static void confirm(String... hintsAndTexts) { press(DialogInterface.BUTTON_POSITIVE, hintsAndTexts); }

    /** Types into the latest dialog's inputs in order (null leaves one as it is) and presses its positive button. */
    protected static void answer(String... values) {
        List<EditText> inputs = all(dialog().getWindow().getDecorView(), EditText.class, new ArrayList<>());
        for (int i = 0; i < values.length; i++) if (values[i] != null) inputs.get(i).setText(values[i]);
        confirm();
    }

    /** Types the account and password into a new log-in screen and presses its button. */
    protected static LoginActivity typeLogin(String username, String password) {
        LoginActivity login = start(LoginActivity.class);
        set(login, R.id.username, username);
        set(login, R.id.password, password);
        login.findViewById(R.id.actionButton).performClick();
        return login;
    }

    /** Signs up on a new log-in screen with a QQ number (and an invite code when given), then enters the mailed code and the password. */
    protected EmailCodeActivity register(String username, String qq, String inviteCode, String password) {
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.switchMode).performClick();
        set(login, R.id.username, username);
        set(login, R.id.email, qq);
        if (inviteCode != null) set(login, R.id.inviteCode, inviteCode);
        login.findViewById(R.id.actionButton).performClick();
        started(login);
        EmailCodeActivity code = next(login, EmailCodeActivity.class);
        set(code, R.id.code, backend.lastCode(qq + "@qq.com"));
        set(code, R.id.newPassword, password);
        set(code, R.id.confirmPassword, password);
        code.findViewById(R.id.verifyButton).performClick();
        waitFor(code::isFinishing);
        return code;
    }

    /** A small PNG image, as an upload or a picker hands one over. */
    protected static byte[] png() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 6, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** A small PNG file, as an image picker answers with one. */
    protected static android.net.Uri pngFile() throws Exception {
        java.io.File file = java.io.File.createTempFile("pick", ".png");
        java.nio.file.Files.write(file.toPath(), png());
        return android.net.Uri.fromFile(file);
    }

    /** The bytes a stand-in serves at this URL. */
    protected static byte[] fetch(String url) throws Exception { try (java.io.InputStream in = new java.net.URL(url).openStream()) { return in.readAllBytes(); } }

    /** Sets a static field of the app (or of a shadow) as a fresh start of the process has it. */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected int points(int userId) { return backend.find("users", userId).optInt("points"); }

    protected interface Call { Object run() throws Exception; }

    /** The message the call failed with; fails when it went through. */
    protected static String failure(Call c) {
        try { c.run(); } catch (Exception e) { return e.getMessage(); }
        throw new AssertionError("the server accepted it");
    }

    /** Fails unless the call fails with exactly this message. */
    protected static void refused(String message, Call c) { assertEquals(message, failure(c)); }

    /** Signs the account in through the stand-in (as LoginActivity's log-in does) and keeps the session in the app. */
    protected SessionManager login(String username) throws Exception {
        JSONObject u = backend.first("users", "username", username);
        JSONObject s = Accounts.session(backend, u, "test-device", "Robolectric", null);
        SessionManager session = new SessionManager(org.robolectric.RuntimeEnvironment.getApplication());
        session.save(s.getString("token"), s.getJSONObject("user"));
        return session;
    }
}
