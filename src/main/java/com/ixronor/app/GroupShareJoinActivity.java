/*
 * Turns a shared group token into either a chat entry or a join request. onCreate checks the
 * token, sends a logged-out user to log-in, builds the card, the progress bar and a hidden action
 * button, then calls load. load fetches group_share.php on a worker thread and hands the reply to
 * render, which fills the card and sets the joined flag that decides whether the button opens the
 * chat or calls join. join posts the join action and renders the server's reply, so a pending
 * state appears without a second read. The busy flag is set and cleared only on the UI thread and
 * stops join from starting while a request is running.
 */
package com.ixronor.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Opens a shared group link (extra group_token): shows the group, then enters the chat when the
 * user is already a member, else sends a join request for the group's admins. Started by
 * LoginActivity as the only screen of its task, so leaving continues to MainActivity.
 */
public class GroupShareJoinActivity extends BaseActivity {
    private SessionManager session;
    private String token;
    private LinearLayout card;
    private TextView action;
    private ProgressBar progress;
    /**
     * The group object from the last render, which is never null after render has run. openChat
     * reads its id and name, and the action button only becomes visible inside render, after this
     * is set.
     */
    private JSONObject group;
    /**
     * joined comes from the server reply and decides what the button does. busy is true from the
     * start of load or join until that request's reply or error is handled on the UI thread.
     */
    private boolean joined, busy;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        session = new SessionManager(this);
        token = getIntent().getStringExtra("group_token");
        // A missing or blank token cannot identify a group, so the screen leaves at once; leave
        // still routes to MainActivity when this is the task root.
        if (token == null || token.trim().length() == 0) { Toast.makeText(this, "群聊链接无效", Toast.LENGTH_SHORT).show(); leave(); return; }
        token = token.trim();
        if (!session.isLoggedIn()) {
            // LoginActivity comes back here with the token after log-in.
            getSharedPreferences("deep_links", MODE_PRIVATE).edit().putString("pending_group_token", token).apply();
            // The token travels both as an extra and in the deep_links preferences under
            // pending_group_token. This instance then finishes, so it does not stay under the
            // login screen.
            startActivity(new Intent(this, LoginActivity.class).putExtra("group_token", token));
            finish();
            return;
        }
        LinearLayout root = UiUtil.page(this, "加入群聊", new View.OnClickListener() { @Override public void onClick(View v) { leave(); } });
        card = UiUtil.card(this);
        root.addView(card);
        progress = new ProgressBar(this);
        root.addView(progress, new LinearLayout.LayoutParams(-1, UiUtil.dp(this, 48)));
        action = UiUtil.text(this, "加入群聊", 16, getResources().getColor(R.color.on_accent));
        action.setGravity(Gravity.CENTER);
        action.setBackgroundResource(R.drawable.bg_button);
        // Stays hidden until render knows whether the user is a member, so it cannot be tapped
        // while group is still unset.
        action.setVisibility(View.GONE);
        // One button serves both states: render sets joined and gives the button the matching
        // label.
        action.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if (joined) openChat(); else join(); } });
        UiUtil.liquidPress(action);
        root.addView(action, new LinearLayout.LayoutParams(-1, UiUtil.dp(this, 50)));
        // load sets busy first, so a join cannot start before the group has been read.
        load();
    }

    @Override public void onBackPressed() { leave(); }

    /** As the task's only screen, continues to the home screen instead of closing the app. */
    private void leave() {
        if (isTaskRoot()) startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void openChat() {
        Intent chat = new Intent(this, ChatActivity.class);
        // optInt yields 0 and optString the fallback name when these fields are missing; render
        // substitutes an empty object when the reply has no group.
        chat.putExtra("group_id", group.optInt("id"));
        chat.putExtra("group_name", group.optString("name", "群聊"));
        // When nothing lies below this screen, MainActivity is placed under the chat, so going
        // back from the chat lands on the home screen.
        if (isTaskRoot()) startActivities(new Intent[]{new Intent(this, MainActivity.class), chat});
        else startActivity(chat);
        finish();
    }

    private void load() {
        busy = true;
        new Thread(new Runnable() { @Override public void run() {
            try {
                // The token is URL-encoded because it goes into the query string.
                final JSONObject r = ApiClient.get("group_share.php?token=" + java.net.URLEncoder.encode(token, "UTF-8"), session.token());
                runOnUiThread(new Runnable() { @Override public void run() { busy = false; progress.setVisibility(View.GONE); render(r); } });
            } catch (final Exception e) {
                runOnUiThread(new Runnable() { @Override public void run() {
                    busy = false;
                    progress.setVisibility(View.GONE);
                    // handleApiError gets the error first. Only when it returns false is the card
                    // replaced by the error text, and the action button stays hidden in either
                    // case.
                    if (!UiUtil.handleApiError(GroupShareJoinActivity.this, session, e)) {
                        card.removeAllViews();
                        card.addView(UiUtil.text(GroupShareJoinActivity.this, UiUtil.safe(e), 15, getResources().getColor(R.color.danger)));
                    }
                } });
            }
        } }).start();
    }

    private void render(JSONObject r) {
        JSONObject g = r.optJSONObject("group");
        group = g == null ? new JSONObject() : g;
        // optBoolean gives false when the field is missing, so such a reply is treated as not a
        // member.
        joined = r.optBoolean("joined");
        card.removeAllViews();
        TextView name = UiUtil.text(this, group.optString("name", "群聊"), 20, getResources().getColor(R.color.text));
        name.setTypeface(null, Typeface.BOLD);
        card.addView(name);
        card.addView(UiUtil.text(this, group.optInt("member_count") + " 位成员", 14, getResources().getColor(R.color.muted)));
        // A pending request takes precedence over the member state. The button is hidden, so the
        // same request cannot be sent again from this screen.
        if ("pending".equals(r.optString("request_status"))) {
            card.addView(UiUtil.text(this, "已提交入群申请，等待管理员同意", 14, getResources().getColor(R.color.accent)));
            action.setVisibility(View.GONE);
            return;
        }
        if (!joined) card.addView(UiUtil.text(this, "申请后需群主或管理员同意才会入群。", 14, getResources().getColor(R.color.accent)));
        action.setText(joined ? "进入群聊" : "申请加入");
        action.setVisibility(View.VISIBLE);
    }

    private void join() {
        // Ignores taps while load or another join is running; the button is also disabled for that
        // time.
        if (busy) return;
        busy = true;
        action.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        new Thread(new Runnable() { @Override public void run() {
            try {
                JSONObject b = new JSONObject();
                b.put("action", "join");
                b.put("token", token);
                final JSONObject r = ApiClient.postJson("group_share.php", b, session.token());
                runOnUiThread(new Runnable() { @Override public void run() {
                    busy = false;
                    action.setEnabled(true);
                    progress.setVisibility(View.GONE);
                    Toast.makeText(GroupShareJoinActivity.this, r.optString("message", "已提交入群申请"), Toast.LENGTH_LONG).show();
                    // render reads group, joined and request_status from this reply just as from
                    // the load reply; a pending status hides the button.
                    render(r);
                } });
            } catch (final Exception e) {
                runOnUiThread(new Runnable() { @Override public void run() {
                    busy = false;
                    action.setEnabled(true);
                    progress.setVisibility(View.GONE);
                    if (!UiUtil.handleApiError(GroupShareJoinActivity.this, session, e)) Toast.makeText(GroupShareJoinActivity.this, UiUtil.safe(e), Toast.LENGTH_LONG).show();
                } });
            }
        } }).start();
    }
}
