/*
 * Fetches a JSON announcement from the site server on a worker thread, decides whether it is new
 * or due for a reminder, and shows it at most once per process as a bottom-sheet dialog. check
 * starts an AnnouncementChecker, which calls fetch, compares a SHA-256 fingerprint and timestamp
 * kept in shared preferences, and posts ShowAnnouncementTask to the UI thread; that task sets
 * shownThisProcess and calls show. show builds the sheet by hand: a SwipeDismissLayout root that
 * can be dragged down to dismiss, a height-capped scrolling HTML body, and buttons whose clicks
 * record the fingerprint and run the configured action. Closing with ×, back, a swipe or the title
 * does not record, so an unrecorded announcement appears again on a later launch.
 */
package com.ixronor.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

public final class AnnouncementManager {
    private static final String PREFS = "server_announcement";
    /**
     * Static, so it outlives any one activity; set on the UI thread just before show and read by
     * check and ShowAnnouncementTask, which is why it is volatile.
     */
    private static volatile boolean shownThisProcess = false;
    /**
     * Set by check and cleared in the checker's finally block, so a new fetch starts only after
     * the previous one has ended.
     */
    private static volatile boolean checking = false;

    AnnouncementManager() {}

    /**
     * Returns at once; the network work runs off the main thread. Does nothing for a null
     * activity, while a fetch is running, or once an announcement has been shown in this process.
     */
    public static void check(Activity activity) {
        if (activity == null || checking || shownThisProcess) {
            return;
        }
        checking = true;
        new Thread(new AnnouncementChecker(activity), "NovaAnnouncement").start();
    }

    private static JSONObject fetch() throws Exception {
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            // The millisecond query value makes every request URL distinct, so intermediate caches
            // cannot return an older copy; setUseCaches(false) covers the local cache.
            String url = ApiConfig.SITE_URL + "data/announcement.json?t=" + System.currentTimeMillis();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            // A non-2xx status yields null, which the checker treats as nothing to show;
            // connection errors throw instead and the checker discards them.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                return null;
            }
            input = connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            int length;
            int total = 0;
            while ((length = input.read(data)) != -1) {
                total += length;
                // The total is checked before writing, so bodies over 65,536 bytes abort: with
                // full 4096-byte reads, 16 reads reach exactly 65,536 and pass, and the 17th
                // reaches 69,632 and throws.
                if (total > 64 * 1024) {
                    throw new Exception("公告数据过大");
                }
                output.write(data, 0, length);
            }
            // Malformed JSON throws here as well and ends the check without showing anything.
            return new JSONObject(new String(output.toByteArray(), "UTF-8"));
        } finally {
            if (input != null) {
                try { input.close(); } catch (Exception ignored) {}
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Must run on the UI thread. The fingerprint is only used to record the announcement as seen
     * when a button is pressed.
     */
    private static void show(final Activity activity, final JSONObject object, final String fingerprint) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        // Outside taps leave the sheet open, while back still cancels it because the dialog is
        // cancelable.
        dialog.setCanceledOnTouchOutside(false);

        final SwipeDismissLayout root = new SwipeDismissLayout(activity);
        root.setDialog(dialog);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(UiUtil.dp(activity, 18), UiUtil.dp(activity, 10), UiUtil.dp(activity, 18), UiUtil.dp(activity, 18));
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(activity.getResources().getColor(R.color.panel));
        float radius = UiUtil.dp(activity, 20);
        // Rounded top corners only (bottom sheet)
        panel.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        root.setBackground(panel);

        LinearLayout handleWrap = new LinearLayout(activity);
        handleWrap.setGravity(Gravity.CENTER);
        View handle = new View(activity);
        GradientDrawable handleDrawable = new GradientDrawable();
        handleDrawable.setColor(activity.getResources().getColor(R.color.line));
        handleDrawable.setCornerRadius(UiUtil.dp(activity, 3));
        handle.setBackground(handleDrawable);
        handleWrap.addView(handle, new LinearLayout.LayoutParams(UiUtil.dp(activity, 38), UiUtil.dp(activity, 5)));
        // The handle row spans 10dp to 28dp from the top of the root (padding plus its 18dp
        // height), inside the 36dp zone where SwipeDismissLayout accepts a drag start.
        root.addView(handleWrap, new LinearLayout.LayoutParams(-1, UiUtil.dp(activity, 18)));

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(0, UiUtil.dp(activity, 6), 0, UiUtil.dp(activity, 8));
        // optString returns the default only when the key is absent, so a blank title trims to
        // empty and the next line supplies the default instead.
        String title = object.optString("title", "官方公告").trim();
        TextView titleView = UiUtil.text(activity, title.length() == 0 ? "官方公告" : title, 21, activity.getResources().getColor(R.color.text));
        titleView.setTypeface(null, Typeface.BOLD);
        header.addView(titleView, new LinearLayout.LayoutParams(0, UiUtil.dp(activity, 48), 1));
        // The title opens the whole announcement on its own page, with the same buttons.
        titleView.setOnClickListener(new View.OnClickListener() {
            // Opening the detail page dismisses the sheet without recording the fingerprint.
            @Override public void onClick(View v) { dialog.dismiss(); AnnouncementDetailActivity.open(activity, object, true); }
        });
        final TextView close = UiUtil.text(activity, "×", 31, activity.getResources().getColor(R.color.text));
        close.setGravity(Gravity.CENTER);
        header.addView(close, new LinearLayout.LayoutParams(UiUtil.dp(activity, 48), UiUtil.dp(activity, 48)));
        root.addView(header);

        // The body is capped at 46% of the screen height, e.g. 1104px on a 2400px screen, so the
        // header and buttons stay visible under long text.
        int maxHeight = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.46f);
        final ScrollView scroll = new MaxHeightScrollView(activity, maxHeight);
        root.setScrollableChild(scroll);
        scroll.setFillViewport(false);
        TextView body = UiUtil.text(activity, "", 16, activity.getResources().getColor(R.color.text));
        body.setPadding(0, UiUtil.dp(activity, 8), 0, UiUtil.dp(activity, 14));
        body.setLineSpacing(0, 1.2f);
        body.setTextIsSelectable(true);
        String text = object.optString("text", "").trim();
        Spanned html;
        // Both branches parse the text as HTML, so anchors become URLSpans; the one-argument form
        // is used below API 24, where the mode flag does not exist.
        if (Build.VERSION.SDK_INT >= 24) {
            html = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        } else {
            html = Html.fromHtml(text);
        }
        // Html.fromHtml returns an immutable Spanned; copying it gives the mutable Spannable that
        // linkifyKeepingSpans edits in place.
        SpannableString linked = new SpannableString(html);
        linkifyKeepingSpans(linked);
        body.setText(linked);
        body.setMovementMethod(LinkMovementMethod.getInstance());
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scroll, new LinearLayout.LayoutParams(-1, -2));

        final JSONObject positive = object.optJSONObject("positive_button");
        final JSONObject negative = object.optJSONObject("negative_button");
        // The empty default means the negative button appears only when negative_button exists and
        // has non-blank text.
        final String negativeText = buttonText(negative, "");
        if (negativeText.length() > 0) {
            TextView negativeButton = actionButton(activity, negativeText, false);
            LinearLayout.LayoutParams negativeParams = new LinearLayout.LayoutParams(-1, UiUtil.dp(activity, 46));
            negativeParams.setMargins(0, UiUtil.dp(activity, 8), 0, 0);
            root.addView(negativeButton, negativeParams);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The fingerprint and time are stored before the action runs, so the
                    // announcement counts as seen even if the action fails.
                    record(activity, fingerprint);
                    perform(activity, negative);
                    dialog.dismiss();
                }
            });
        }
        // The positive button always appears; with no positive_button object perform returns at
        // once, so a press only records and dismisses.
        TextView affirm = actionButton(activity, buttonText(positive, "我知道了"), true);
        LinearLayout.LayoutParams affirmParams = new LinearLayout.LayoutParams(-1, UiUtil.dp(activity, 46));
        affirmParams.setMargins(0, UiUtil.dp(activity, 10), 0, 0);
        root.addView(affirm, affirmParams);
        affirm.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                record(activity, fingerprint);
                perform(activity, positive);
                dialog.dismiss();
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { dialog.dismiss(); }
        });
        UiUtil.liquidPress(close);

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the rounded panel corners show instead of the
            // default dialog frame.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setDimAmount(0.42f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.BOTTOM);
            if (Build.VERSION.SDK_INT >= 21) window.setNavigationBarColor(activity.getResources().getColor(R.color.panel));
        }
        dialog.show();
        // Width is set to fill the screen and height to wrap content once the window is shown, and
        // the bottom gravity is applied again.
        Window shown = dialog.getWindow();
        if (shown != null) {
            shown.setLayout(-1, -2);
            shown.setGravity(Gravity.BOTTOM);
        }
    }

    private static TextView actionButton(Activity activity, String label, boolean primary) {
        // Primary buttons get white text on bg_button; secondary ones use the theme text colour on
        // bg_chip.
        TextView button = UiUtil.text(activity, label, 16, primary ? 0xffffffff : activity.getResources().getColor(R.color.text));
        button.setGravity(Gravity.CENTER);
        button.setTypeface(null, Typeface.BOLD);
        button.setBackgroundResource(primary ? R.drawable.bg_button : R.drawable.bg_chip);
        UiUtil.liquidPress(button);
        return button;
    }

    private static String buttonText(JSONObject button, String fallback) {
        // A missing object or blank text both give the fallback, e.g. {"text":"  "} with fallback
        // "" yields "", which hides the negative button.
        String value = button == null ? fallback : button.optString("text", fallback).trim();
        return value.length() == 0 ? fallback : value;
    }

    private static void perform(Activity activity, JSONObject button) {
        if (button == null) {
            return;
        }
        // The action defaults to "close"; any action other than "web" or "qq", close included,
        // does nothing here beyond the caller's dismiss.
        String action = button.optString("action", "close").trim();
        String value = button.optString("value", "").trim();
        if ("web".equals(action)) {
            UiUtil.openInAppBrowser(activity, value);
        } else if ("qq".equals(action)) {
            openQqGroup(activity, value);
        }
    }

    private static void openQqGroup(Activity activity, String group) {
        // Keeps only the digits, e.g. "123-456 789" becomes "123456789"; nothing left means an
        // invalid group.
        String number = group == null ? "" : group.replaceAll("[^0-9]", "");
        if (number.length() == 0) {
            Toast.makeText(activity, "QQ群号无效", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // If no installed app handles this URI scheme, startActivity throws and the catch
            // below copies the number instead.
            Uri uri = Uri.parse("mqqapi://card/show_pslcard?src_type=internal&version=1&uin=" + number + "&card_type=group&source=qrcode");
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception ignored) {
            // QQ not installed: copy the group number instead
            UiUtil.copyText(activity, "QQ群号", number);
            Toast.makeText(activity, "未找到 QQ，群号已复制", Toast.LENGTH_LONG).show();
        }
    }

    private static void record(Activity activity, String fingerprint) {
        // These two keys are exactly what the checker compares on later launches; apply writes
        // them asynchronously.
        activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).edit().putString("last_hash", fingerprint).putLong("last_at", System.currentTimeMillis()).apply();
    }

    private static String fingerprint(String value) {
        try {
            // Each byte is masked to 0..255 and printed as two lowercase hex digits, so the
            // 32-byte digest becomes 64 characters, e.g. byte -1 gives "ff".
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (int index = 0; index < digest.length; index++) {
                builder.append(String.format("%02x", new Object[]{Integer.valueOf(digest[index] & 0xff)}));
            }
            return builder.toString();
        } catch (Exception ignored) {
            // The decimal hashCode never has the 64-character hex form, so it never equals a
            // stored hex hash and counts as changed.
            return String.valueOf(value.hashCode());
        }
    }

    private static boolean isUsable(Activity activity) {
        // Activity.isDestroyed exists only from API 17, so older devices check isFinishing alone.
        return !activity.isFinishing() && (Build.VERSION.SDK_INT < 17 || !activity.isDestroyed());
    }

    /**
     * Lets a downward drag that starts in the top 36dp move the sheet; release beyond 92dp or at
     * 900 px/s slides it away and dismisses the dialog, otherwise it springs back.
     */
    private static final class SwipeDismissLayout extends LinearLayout {
        private final int touchSlop;
        private Dialog dialog;
        private View scrollableChild;
        private float downX;
        private float downY;
        private float lastY;
        private long downTime;
        private boolean dragging;
        private boolean gestureStartedInDragZone;

        SwipeDismissLayout(Activity activity) {
            super(activity);
            touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        }

        void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }

        void setScrollableChild(View child) {
            scrollableChild = child;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops a running spring-back or slide-out so the new gesture starts from the
                    // sheet's current position.
                    animate().cancel();
                    downX = event.getX();
                    downY = event.getY();
                    lastY = downY;
                    downTime = System.currentTimeMillis();
                    dragging = false;
                    gestureStartedInDragZone = downY <= UiUtil.dp(getContext(), 36);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getX() - downX;
                    float dy = event.getY() - downY;
                    // Takes over only after more than twice the touch slop downward and more
                    // vertical than horizontal travel, e.g. slop 24px needs over 48px down;
                    // children then get a cancel and later moves reach onTouchEvent.
                    if (gestureStartedInDragZone && dy > touchSlop * 2 && dy > Math.abs(dx)) {
                        dragging = true;
                        getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    }
                    break;
                default:
                    break;
            }
            return super.onInterceptTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    animate().cancel();
                    downY = event.getY();
                    lastY = downY;
                    downTime = System.currentTimeMillis();
                    gestureStartedInDragZone = downY <= UiUtil.dp(getContext(), 36);
                    // Reached when no child consumed the down, e.g. on the handle; returning true
                    // only inside the drag zone keeps the rest of the gesture here.
                    return gestureStartedInDragZone;
                case MotionEvent.ACTION_MOVE:
                    if (!gestureStartedInDragZone) {
                        return false;
                    }
                    // Event coordinates move with the translated view, so adding the translation
                    // gives a steady position; without it the reported distance would shrink as
                    // the sheet moves.
                    float y = event.getY() + getTranslationY();
                    // Subtracting twice the slop avoids a jump when interception starts, e.g.
                    // 100px down with slop 24 gives 52px; the clamp stops upward dragging.
                    float moved = Math.max(0f, y - downY - touchSlop * 2);
                    lastY = y;
                    dragging = true;
                    setTranslationY(moved);
                    // Fades by 32% of the moved fraction of the height, never below 0.78: height
                    // 1000 and 500px moved give alpha 0.84.
                    setAlpha(1f - Math.min(0.22f, (moved / Math.max(1f, getHeight())) * 0.32f));
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    float distance = getTranslationY();
                    long elapsed = Math.max(1L, System.currentTimeMillis() - downTime);
                    // Average velocity in px/s over the whole gesture, e.g. 300px in 250ms gives
                    // 1200, enough to dismiss.
                    float velocity = ((lastY - downY) * 1000f) / elapsed;
                    // Dismiss when dragged far enough or flung fast enough
                    boolean dismiss = event.getActionMasked() == MotionEvent.ACTION_UP && (distance >= UiUtil.dp(getContext(), 92) || velocity >= 900f);
                    if (dismiss) {
                        slideOut();
                    } else {
                        springBack();
                    }
                    dragging = false;
                    gestureStartedInDragZone = false;
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        }

        private void springBack() {
            animate().translationY(0f).alpha(1f).setDuration(210L).setInterpolator(new DecelerateInterpolator()).setListener(null).start();
        }

        private void slideOut() {
            // Moves at least a full screen height so the sheet leaves the screen before the dialog
            // closes.
            float target = Math.max(getHeight(), getResources().getDisplayMetrics().heightPixels);
            animate().translationY(target).alpha(0.72f).setDuration(230L).setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    // Another path may already have closed the dialog during the 230ms animation.
                    if (dialog != null && dialog.isShowing()) dialog.dismiss();
                }
            }).start();
        }
    }

    private static final class MaxHeightScrollView extends ScrollView {
        private final int maxHeight;

        MaxHeightScrollView(Activity activity, int maxHeight) {
            super(activity);
            this.maxHeight = maxHeight;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Replaces the parent's height spec with AT_MOST maxHeight, so short text wraps
            // tightly and long text scrolls at the cap.
            super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
        }
    }

    private static class AnnouncementChecker implements Runnable {
        private final Activity activity;
        AnnouncementChecker(Activity activity) { this.activity = activity; }
        @Override public void run() {
            try {
                final JSONObject object = fetch();
                if (object == null) {
                    return;
                }
                String text = object.optString("text", "").trim();
                // Announcements with blank text are skipped without recording anything.
                if (text.length() == 0) {
                    return;
                }
                // The whole JSON serialization is hashed, so a change to any field, not just the
                // text, counts as a new announcement.
                String fingerprint = fingerprint(object.toString());
                // Negative values clamp to 0, which makes the announcement due on every check; the
                // default is 24 hours.
                int intervalHours = Math.max(0, object.optInt("remind_interval_hours", 24));
                SharedPreferences preferences = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
                String previous = preferences.getString("last_hash", "");
                long shownAt = preferences.getLong("last_at", 0L);
                // 60L makes the product a long, e.g. 24 hours gives 86,400,000 ms.
                long interval = intervalHours * 60L * 60L * 1000L;
                boolean changed = !fingerprint.equals(previous);
                // With nothing stored, last_at is 0, so the announcement is due; it is shown when
                // changed or due.
                boolean due = intervalHours == 0 || System.currentTimeMillis() - shownAt >= interval;
                if (!changed && !due) {
                    return;
                }
                activity.runOnUiThread(new ShowAnnouncementTask(activity, object, fingerprint));
            } catch (Exception ignored) {} finally {
                checking = false;
            }
        }

        private class ShowAnnouncementTask implements Runnable {
            private final Activity activity;
            private final JSONObject config;
            private final String fingerprint;

            ShowAnnouncementTask(Activity activity, JSONObject config, String fingerprint) {
                this.activity = activity;
                this.config = config;
                this.fingerprint = fingerprint;
            }

            @Override public void run() {
                // The activity may have finished during the fetch, so its state and the
                // per-process flag are checked again on the UI thread.
                if (!isUsable(activity) || shownThisProcess) return;
                shownThisProcess = true;
                show(activity, config, fingerprint);
            }
        }
    }

    /**
     * Adds web links while keeping the links that came from the HTML body: Linkify drops existing
     * link spans, so the HTML anchors are put back over any web link found inside them.
     */
    static void linkifyKeepingSpans(Spannable text) {
        // Positions and flags are saved first because Linkify.addLinks removes existing URLSpans.
        URLSpan[] anchors = text.getSpans(0, text.length(), URLSpan.class);
        int[] starts = new int[anchors.length];
        int[] ends = new int[anchors.length];
        int[] flags = new int[anchors.length];
        for (int index = 0; index < anchors.length; index++) {
            starts[index] = text.getSpanStart(anchors[index]);
            ends[index] = text.getSpanEnd(anchors[index]);
            flags[index] = text.getSpanFlags(anchors[index]);
        }
        Linkify.addLinks(text, Linkify.WEB_URLS);
        for (int index = 0; index < anchors.length; index++) {
            // getSpans returns spans overlapping the range, so any web link Linkify added over an
            // HTML anchor is removed before the anchor is restored with its original flags.
            for (URLSpan found : text.getSpans(starts[index], ends[index], URLSpan.class)) text.removeSpan(found);
            text.setSpan(anchors[index], starts[index], ends[index], flags[index]);
        }
    }
}
