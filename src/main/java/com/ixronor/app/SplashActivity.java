/*
 * The launcher screen shows the logo and app name while AppConfig refreshes the remote config.
 * keepDeepLink runs first and saves any post id or group token from the launching link into the
 * deep_links prefs, so proceed can read them after the refresh. The refresh calls back into
 * ContinueTask, which runs proceed: it either shows the maintenance view or starts the next screen
 * and finishes. The maintenance view's retry clears the cached config and refreshes again, coming
 * back to proceed the same way.
 */
package com.ixronor.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The launcher: keeps what a link asked for (a post, a group, an invite code), fetches the remote
 * config, honours maintenance, then goes on to MainActivity.
 */
public class SplashActivity extends BaseActivity {
    /**
     * Used by proceed to check the login and by the config refresh calls.
     */
    private SessionManager session;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        session = new SessionManager(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER);
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.ic_logo);
        root.addView(logo, new LinearLayout.LayoutParams(UiUtil.dp(this, 96), UiUtil.dp(this, 96)));
        TextView name = UiUtil.text(this, getString(R.string.app_name), 22, getResources().getColor(R.color.text));
        name.setTypeface(null, Typeface.BOLD); name.setPadding(0, UiUtil.dp(this, 16), 0, 0);
        root.addView(name);
        setContentView(root);
        // Saved before the refresh starts, so the targets are already in prefs when proceed reads
        // them.
        keepDeepLink(getIntent());
        AppConfig.refreshAsync(this, session, new ContinueTask());
    }

    /** A post or group link waits in prefs "deep_links" until there is an account to open it with; an invite code goes to ReferralManager. */
    private void keepDeepLink(Intent intent) {
        ReferralManager.capture(this, intent);
        Uri data = intent.getData();
        if (data == null) return;
        // getQueryParameter returns null for an absent key; both values are checked before
        // anything is stored.
        String post = data.getQueryParameter("post_id"), group = data.getQueryParameter("group_token");
        android.content.SharedPreferences.Editor deep = getSharedPreferences("deep_links", MODE_PRIVATE).edit();
        // A non-numeric or non-positive post_id is dropped: "abc" fails the parse and "0" fails
        // the test.
        try { if (post != null && Integer.parseInt(post) > 0) deep.putInt("pending_post_id", Integer.parseInt(post)); } catch (NumberFormatException ignored) {}
        // The token is stored trimmed, so " x " becomes "x", and an all-blank token is not stored.
        if (group != null && group.trim().length() > 0) deep.putString("pending_group_token", group.trim());
        deep.apply();
    }

    /**
     * The config callback may arrive after the activity has begun finishing; nothing is started
     * then.
     */
    private void proceed() {
        if (isFinishing()) return;
        // Maintenance is off unless the config explicitly enables it.
        if (AppConfig.enabled(this, "maintenance", false)) {
            UiStateViews.showMaintenance(this, AppConfig.text(this, "maintenance_message", ""), new RetryListener());
            return;
        }
        android.content.SharedPreferences deep = getSharedPreferences("deep_links", MODE_PRIVATE);
        String group = deep.getString("pending_group_token", "");
        Intent next = new Intent(this, MainActivity.class);
        // A group token wins over a post id; the post id then stays in prefs for a later launch.
        // Without a login neither is consumed, and plain MainActivity opens.
        if (session.isLoggedIn() && group.length() > 0) {
            next = new Intent(this, GroupShareJoinActivity.class).putExtra("group_token", group);
            // Removing the token once it is used means the group join opens only once.
            deep.edit().remove("pending_group_token").apply();
        } else if (session.isLoggedIn() && deep.getInt("pending_post_id", 0) > 0) {
            next.putExtra("open_post_id", deep.getInt("pending_post_id", 0));
            deep.edit().remove("pending_post_id").apply();
        }
        startActivity(next);
        finish();
    }

    /**
     * The callback handed to AppConfig.refreshAsync; both the first launch and a retry reach
     * proceed through it.
     */
    class ContinueTask implements Runnable { @Override public void run() { proceed(); } }

    class RetryListener implements View.OnClickListener {
        /**
         * Clears the cached config first so the retry fetches a fresh maintenance flag instead of
         * reading the old one.
         */
        @Override public void onClick(View v) { AppConfig.invalidate(SplashActivity.this); AppConfig.refreshAsync(SplashActivity.this, session, new ContinueTask()); }
    }
}
