/*
 * Static helpers that build views in code and move between screens: dp sizes, text views, cards,
 * rows and pages, avatars with an optional photo and status dot, post summaries, and intents for
 * login, images, browsers and the clipboard. Images go through ImageLoader, except the callback
 * variant, which fetches and decodes the bytes on its own thread and posts the result through the
 * shared MAIN handler. Helpers build on one another: the JSON avatar starts from the letter-circle
 * avatar and layers a photo and a frame on it, and requireLogin delegates to requireLoginForPost
 * with no post.
 */
package com.ixronor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Shared view builders and screen hand-offs used by every page. */
public final class UiUtil {
    /**
     * Main-thread handler used by the callback variant of loadImage; posting here is what puts the
     * bitmap and the callback on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    UiUtil() {}

    /**
     * Called once per load with whether a bitmap was decoded.
     */
    public interface ImageLoadCallback { void onComplete(boolean success); }

    /**
     * Multiplies by the screen density and rounds, e.g. 16dp at density 2.75 gives 44 px.
     */
    public static int dp(Context c, int v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }

    /**
     * Null becomes an empty string. sp is applied in scaled pixels, TextView's default unit, and
     * every text gets 1.12 line spacing.
     */
    public static TextView text(Context c, String value, int sp, int color) { TextView t = new TextView(c); t.setText(value == null ? "" : value); t.setTextSize(sp); t.setTextColor(color); t.setLineSpacing(0, 1.12f); return t; }

    /** The message of the error, else its class name. */
    public static String safe(Throwable e) { if (e == null) return ""; String m = e.getMessage(); return m == null || m.trim().length() == 0 ? e.getClass().getSimpleName() : m; }

    /** A vertical card with the card background, padding and a bottom margin; callers may make it horizontal. */
    public static LinearLayout card(Context c) {
        LinearLayout card = new LinearLayout(c); card.setOrientation(LinearLayout.VERTICAL); card.setBackgroundResource(R.drawable.bg_card);
        card.setPadding(dp(c, 16), dp(c, 14), dp(c, 16), dp(c, 14));
        // These margins only take effect inside a LinearLayout. Callers that cast the params back
        // to LinearLayout.LayoutParams depend on them being set here.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.setMargins(0, 0, 0, dp(c, 12)); card.setLayoutParams(lp);
        return card;
    }

    /** A scrolling page with a back row and a bold title, set as the activity's content; returns the column to fill. */
    public static LinearLayout page(Activity a, String title, View.OnClickListener back) {
        // fillViewport stretches the column to the screen height when its content is shorter.
        android.widget.ScrollView sv = new android.widget.ScrollView(a); sv.setFillViewport(true);
        LinearLayout root = new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundResource(R.drawable.bg_ambient);
        root.setPadding(dp(a, 20), dp(a, 18), dp(a, 20), dp(a, 28));
        // The column wraps its content height, so the ScrollView can scroll it when it is taller
        // than the screen.
        sv.addView(root, new FrameLayout.LayoutParams(-1, -2));
        TextView b = text(a, "‹ 返回", 17, a.getResources().getColor(R.color.accent)); b.setGravity(Gravity.CENTER_VERTICAL);
        b.setBackgroundResource(R.drawable.bg_glass_nav); b.setPadding(dp(a, 15), 0, 0, 0); b.setOnClickListener(back);
        root.addView(b, new LinearLayout.LayoutParams(-1, dp(a, 54)));
        TextView t = text(a, title, 25, a.getResources().getColor(R.color.text)); t.setTypeface(null, Typeface.BOLD);
        t.setPadding(0, dp(a, 18), 0, dp(a, 14)); root.addView(t);
        // The ScrollView, not root, becomes the content view, so anything callers add to the
        // returned root scrolls with it.
        a.setContentView(sv);
        return root;
    }

    /**
     * Horizontal row with children centred vertically, the base for chips, stats and action rows.
     */
    public static LinearLayout row(Context c) { LinearLayout row = new LinearLayout(c); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); return row; }

    /**
     * Color.parseColor throws IllegalArgumentException on a malformed colour string, and it is not
     * caught here.
     */
    public static Drawable rounded(Context c, String colorHex, int radiusDp) { GradientDrawable d = new GradientDrawable(); d.setColor(android.graphics.Color.parseColor(colorHex)); d.setCornerRadius(dp(c, radiusDp)); return d; }

    /** Press feedback is Motion's; the click stays with the view's own listener. */
    public static void liquidPress(View v) { Motion.press(v); }

    public static View avatar(Context c, JSONObject user, int sizeDp) {
        // A null user becomes an empty object, so every later opt call still works.
        JSONObject u = user == null ? new JSONObject() : user;
        // nickname, else username, else empty; an empty name shows "?".
        String name = u.optString("nickname", u.optString("username", ""));
        // The cast holds because the String variant builds a FrameLayout.
        FrameLayout frame = (FrameLayout) avatar(c, name.length() == 0 ? "?" : name, u.optString("avatar_color", "#0A84FF"), sizeDp);
        // The URL goes through secureSiteUrl; an empty result skips the photo entirely.
        String url = ApiConfig.secureSiteUrl(u.optString("avatar_url", ""));
        // Index 1 puts the photo above the letter circle at index 0 but below what decorate adds
        // afterwards. The letter therefore shows wherever the photo has not drawn.
        if (url.length() > 0) { ImageView image = new ImageView(c); image.setScaleType(ImageView.ScaleType.CENTER_CROP); clipOval(image); frame.addView(image, 1, new FrameLayout.LayoutParams(-1, -1)); loadImage(image, url); }
        // The frame decoration is added last, so it lies on top of both the letter and the photo.
        AvatarFrameCatalog.decorate(c, frame, u, sizeDp);
        return frame;
    }

    /** A round avatar showing the first letter of the name on the given colour. */
    public static View avatar(Context c, String name, String colorHex, int sizeDp) {
        // The frame carries LinearLayout params, so the avatar expects a LinearLayout parent
        // unless the caller replaces them.
        FrameLayout frame = new FrameLayout(c); frame.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        GradientDrawable circle = new GradientDrawable(); circle.setShape(GradientDrawable.OVAL);
        // An unparsable colour falls back to opaque blue instead of failing.
        try { circle.setColor(android.graphics.Color.parseColor(colorHex)); } catch (Exception e) { circle.setColor(0xFF0A84FF); }
        // offsetByCodePoints keeps a surrogate pair whole, so a name starting with an emoji shows
        // the full character. Text size is two fifths of the avatar size, at least 10; 72 gives
        // 28.
        TextView letter = text(c, name == null || name.length() == 0 ? "?" : name.substring(0, name.offsetByCodePoints(0, 1)), Math.max(10, sizeDp * 2 / 5), 0xFFFFFFFF);
        letter.setGravity(Gravity.CENTER); letter.setTypeface(null, Typeface.BOLD); letter.setBackground(circle);
        frame.addView(letter, new FrameLayout.LayoutParams(-1, -1));
        return frame;
    }

    public static View avatarWithStatus(Context c, JSONObject user, int sizeDp, boolean online) {
        FrameLayout frame = (FrameLayout) avatar(c, user, sizeDp);
        View dot = new View(c); dot.setBackgroundResource(online ? R.drawable.bg_status_online : R.drawable.bg_status_offline);
        dot.setContentDescription(online ? "在线" : "离线");
        // The dot is a quarter of the avatar size with an 8dp floor, so 40 gives 10dp and 24 gives
        // 8dp. It sits in the bottom end corner above the other layers.
        frame.addView(dot, new FrameLayout.LayoutParams(dp(c, Math.max(8, sizeDp / 4)), dp(c, Math.max(8, sizeDp / 4)), Gravity.END | Gravity.BOTTOM));
        return frame;
    }

    private static void clipOval(View v) {
        // The oval is computed from the view's current size each time the outline is needed, so it
        // follows layout changes; clipping to it makes the image round.
        v.setOutlineProvider(new ViewOutlineProvider() { @Override public void getOutline(View view, Outline outline) { outline.setOval(0, 0, view.getWidth(), view.getHeight()); } });
        v.setClipToOutline(true);
    }

    /**
     * The URL is passed through secureSiteUrl before ImageLoader gets it.
     */
    public static void loadImage(ImageView view, String url) { com.ixronor.app.cinema.ImageLoader.load(view, ApiConfig.secureSiteUrl(url)); }

    public static void loadImageWithPlaceholder(ImageView view, String url, int drawableRes) {
        // Null or blank shows the placeholder without a load; anything else goes to loadImage.
        if (url == null || url.trim().length() == 0) { view.setImageResource(drawableRes); return; }
        loadImage(view, url);
    }

    /** Loads the full image; the callback runs once, on the UI thread. */
    public static void loadImage(final ImageView view, String url, final ImageLoadCallback callback) {
        final String target = ApiConfig.secureSiteUrl(url);
        // The tag records the latest URL requested for this view. If the view is asked for another
        // image before this fetch ends, the tag no longer matches and the late bitmap is not set.
        view.setTag(target);
        new Thread(new Runnable() { @Override public void run() {
            Bitmap bitmap = null;
            // Any failure leaves bitmap null, which the callback receives as false.
            try { bitmap = fetchBitmap(target); } catch (Exception ignored) {}
            final Bitmap result = bitmap;
            MAIN.post(new Runnable() { @Override public void run() {
                // The callback still runs when the tag no longer matches; its success flag means
                // only that a bitmap was decoded.
                if (result != null && target.equals(view.getTag())) view.setImageBitmap(result);
                if (callback != null) callback.onComplete(result != null);
            } });
        } }).start();
    }

    private static Bitmap fetchBitmap(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // 10 s to connect and 20 s to read; redirects are followed.
        c.setConnectTimeout(10000); c.setReadTimeout(20000); c.setInstanceFollowRedirects(true);
        InputStream in = null;
        try {
            // Anything outside 200–299 returns null without reading the body.
            if (c.getResponseCode() < 200 || c.getResponseCode() >= 300) return null;
            in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buf = new byte[8192];
            // The body is read fully into memory in 8 KB chunks before decoding; decodeByteArray
            // returns null for data it cannot decode.
            for (int n; (n = in.read(buf)) != -1;) out.write(buf, 0, n);
            byte[] bytes = out.toByteArray();
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } finally { if (in != null) try { in.close(); } catch (Exception ignored) {} c.disconnect(); }
    }

    /** Expired login: clears the session and opens LoginActivity. A ban: shows the ban. Otherwise false. */
    public static boolean handleApiError(Activity activity, SessionManager session, Exception error) {
        // Null activity or error count as unhandled, so callers show their own message.
        if (activity == null || error == null) return false;
        if (error instanceof ApiClient.AuthExpiredException) {
            if (session != null) session.clear();
            Toast.makeText(activity, safe(error), Toast.LENGTH_LONG).show();
            // NEW_TASK with CLEAR_TASK removes every activity in the task, so back cannot return
            // to a screen of the cleared session; the current activity is finished as well.
            Intent login = new Intent(activity, LoginActivity.class); login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(login); activity.finish();
            return true;
        }
        if (error instanceof ApiClient.AccountBannedException) {
            // The dialog is skipped when the activity is finishing, but true is returned either
            // way, so callers do not also show a toast.
            if (!activity.isFinishing()) new AlertDialog.Builder(activity).setTitle("账号已被封禁").setMessage(safe(error)).setPositiveButton("知道了", null).show();
            return true;
        }
        return false;
    }

    /**
     * Post id 0 means the login screen gets no post to return to.
     */
    public static boolean requireLogin(Activity activity, SessionManager session, String message) { return requireLoginForPost(activity, session, 0, message); }

    /** Not logged in: a toast and LoginActivity, which returns to the post after log-in. */
    public static boolean requireLoginForPost(Activity activity, SessionManager session, int postId, String message) {
        // True means the caller may go on; false means a toast was shown, the login screen was
        // started, and the caller should stop.
        if (session != null && session.isLoggedIn()) return true;
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        Intent login = new Intent(activity, LoginActivity.class);
        // Only a positive id is passed on.
        if (postId > 0) login.putExtra("open_post_id", postId);
        activity.startActivity(login);
        return false;
    }

    public static void openImage(Activity activity, String url) { activity.startActivity(new Intent(activity, ImageViewerActivity.class).putExtra("url", url)); }

    /**
     * Starting an activity from a non-Activity context needs NEW_TASK.
     */
    public static void openInAppBrowser(Context c, String url) { Intent i = new Intent(c, InAppBrowserActivity.class).putExtra("url", url); if (!(c instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); c.startActivity(i); }

    public static void openExternalUrl(Context c, String url) {
        // A missing handler for the link throws ActivityNotFoundException, which the catch turns
        // into a toast.
        try { Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); if (!(c instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); c.startActivity(i); }
        catch (Exception e) { Toast.makeText(c, "没有可打开此链接的应用", Toast.LENGTH_SHORT).show(); }
    }

    public static void showUrlOptions(final Activity activity, final String url) {
        new AlertDialog.Builder(activity).setTitle(url).setItems(new String[]{"在应用内打开", "用浏览器打开", "复制链接"}, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d, int which) {
            // Items are in order: open in the app, open in an external browser, otherwise copy.
            if (which == 0) openInAppBrowser(activity, url); else if (which == 1) openExternalUrl(activity, url); else copyText(activity, "链接", url);
        } }).show();
    }

    public static void copyText(Context c, String label, String value) {
        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        // Null is copied as an empty string. The toast shows even when no clipboard service is
        // returned.
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText(label, value == null ? "" : value));
        Toast.makeText(c, "已复制" + label, Toast.LENGTH_SHORT).show();
    }

    public static void enableCopy(TextView view, final String label, final String value) {
        // Returning true consumes the long press, so no click follows it.
        view.setOnLongClickListener(new View.OnLongClickListener() { @Override public boolean onLongClick(View v) { copyText(v.getContext(), label, value); return true; } });
    }

    public static void enablePostCopy(View view, final JSONObject post) {
        view.setOnLongClickListener(new View.OnLongClickListener() { @Override public boolean onLongClick(View v) {
            // The full text, else the excerpt; the copy is the title plus a newline and the body
            // when the body is not empty.
            String body = post.optString("text", post.optString("excerpt", ""));
            copyText(v.getContext(), "帖子内容", post.optString("title") + (body.length() > 0 ? "\n" + body : "")); return true;
        } });
    }

    /** The post's image URLs, from "images" (strings or objects with url); never null. */
    public static JSONArray postImageUrls(JSONObject post) {
        JSONArray out = new JSONArray();
        JSONArray images = post == null ? null : post.optJSONArray("images");
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject o = images.optJSONObject(i);
            // An object entry gives its url field, anything else is read as a string, so mixed
            // arrays work. Empty values are skipped and each kept URL goes through secureSiteUrl.
            String u = o != null ? o.optString("url", "") : images.optString(i, "");
            if (u.length() > 0) out.put(ApiConfig.secureSiteUrl(u));
        }
        return out;
    }

    /**
     * Empty string when the post has no usable image.
     */
    public static String firstPostImageUrl(JSONObject post) { JSONArray urls = postImageUrls(post); return urls.length() == 0 ? "" : urls.optString(0); }

    /**
     * Real URLs count first; only when there are none does image_count apply, so a post with no
     * images array but image_count 3 gives 3.
     */
    public static int postImageCount(JSONObject post) { int n = postImageUrls(post).length(); return n > 0 ? n : post == null ? 0 : post.optInt("image_count", 0); }

    /** Views, likes and comments of a post, each with its icon. */
    public static LinearLayout postStatsRow(Context c, JSONObject post) {
        LinearLayout row = row(c);
        // icons and keys are parallel arrays: view, like and comment in the same order.
        int[] icons = {R.drawable.ic_post_view, R.drawable.ic_post_like, R.drawable.ic_post_comment};
        String[] keys = {"view_count", "like_count", "comment_count"};
        for (int i = 0; i < icons.length; i++) {
            ImageView icon = new ImageView(c); icon.setImageResource(icons[i]); row.addView(icon, new LinearLayout.LayoutParams(dp(c, 15), dp(c, 15)));
            // A null post or a missing count shows 0.
            TextView t = text(c, String.valueOf(post == null ? 0 : post.optInt(keys[i], 0)), 12, c.getResources().getColor(R.color.muted));
            t.setPadding(dp(c, 4), 0, dp(c, 14), 0); row.addView(t);
        }
        return row;
    }

    public static View boardChip(Context c, JSONObject board, String fallbackName, String imageUrl) {
        LinearLayout chip = row(c); chip.setBackgroundResource(R.drawable.bg_board_chip); chip.setPadding(dp(c, 8), dp(c, 4), dp(c, 10), dp(c, 4));
        // The board's own image wins; otherwise the caller's imageUrl is used, and an empty one
        // ends in the placeholder icon.
        String image = board != null && board.optString("image_url").length() > 0 ? board.optString("image_url") : imageUrl;
        ImageView icon = new ImageView(c); icon.setScaleType(ImageView.ScaleType.CENTER_CROP); chip.addView(icon, new LinearLayout.LayoutParams(dp(c, 18), dp(c, 18)));
        loadImageWithPlaceholder(icon, image, R.drawable.ic_nav_boards);
        // With no board object the fallback name is shown; with one, its name, else the fallback.
        TextView name = text(c, board == null ? fallbackName : board.optString("name", fallbackName), 12, c.getResources().getColor(R.color.accent));
        name.setPadding(dp(c, 6), 0, 0, 0); chip.addView(name);
        return chip;
    }

    /** The user's badge text, else title, else "普通用户". */
    public static String identityText(JSONObject user) {
        if (user == null) return "普通用户";
        // Both fields are trimmed, so whitespace-only values fall through to the next choice.
        String badge = user.optString("badge_text", "").trim();
        if (badge.length() > 0) return badge;
        String title = user.optString("title", "").trim();
        return title.length() > 0 ? title : "普通用户";
    }
}
