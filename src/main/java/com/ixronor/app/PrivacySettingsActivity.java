/*
 * Loads the account's privacy and notification settings on a worker thread, shows them in
 * spinners, switches and time fields, and posts the whole form back on save. LoadTask and SaveTask
 * both end in ResultRunnable, which applies the returned settings object and clears loading, or in
 * ErrorRunnable. The loaded flag turns true only when a settings object has been applied.
 * setLoading keeps the save button disabled until then and during any request. Spinner positions
 * map to the values sent through parallel arrays of values and labels.
 */
package com.ixronor.app;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Contact permissions, profile visibility, alert categories and quiet hours, kept on the server
 * (account_v4.php privacy / privacy_save). Saving stays off until the stored settings have loaded,
 * so defaults never overwrite them.
 */
public class PrivacySettingsActivity extends BaseActivity {
    /**
     * MODES and MODE_LABELS are index-aligned: a spinner shows the label at position i, and the
     * save sends the value at the same i. FRIEND_MODES pairs the same way with FRIEND_LABELS.
     */
    private static final String[] MODES = {"friends", "nobody"};
    private static final String[] MODE_LABELS = {"仅好友", "不允许任何人"};
    private static final String[] FRIEND_MODES = {"everyone", "nobody"};
    private static final String[] FRIEND_LABELS = {"所有人", "不允许任何人"};
    private SessionManager session;
    private ProgressBar progress;
    private Spinner friendMode, messageMode, groupMode;
    private CompoundButton showOnline, showPosts, notifyForum, notifyMessages, notifySocial, notifySystem, quietEnabled;
    private TextView quietStart, quietEnd;
    private Button save;
    /**
     * loaded turns true in apply once settings arrive and then stays true. loading is true only
     * while a request runs.
     */
    private boolean loaded, loading;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); setContentView(R.layout.activity_privacy_settings); session = new SessionManager(this);
        progress = findViewById(R.id.progress);
        friendMode = spinner(R.id.friendMode, FRIEND_LABELS); messageMode = spinner(R.id.messageMode, MODE_LABELS); groupMode = spinner(R.id.groupMode, MODE_LABELS);
        showOnline = findViewById(R.id.showOnline); showPosts = findViewById(R.id.showPosts);
        notifyForum = findViewById(R.id.notifyForum); notifyMessages = findViewById(R.id.notifyMessages); notifySocial = findViewById(R.id.notifySocial); notifySystem = findViewById(R.id.notifySystem);
        quietEnabled = findViewById(R.id.quietEnabled); quietStart = findViewById(R.id.quietStart); quietEnd = findViewById(R.id.quietEnd);
        // Disabled from the start, so nothing can be saved before the stored values are on screen.
        save = findViewById(R.id.save); save.setEnabled(false);
        findViewById(R.id.back).setOnClickListener(new BackClickListener());
        quietStart.setOnClickListener(new TimeClickListener(quietStart)); quietEnd.setOnClickListener(new TimeClickListener(quietEnd));
        findViewById(R.id.blocking).setOnClickListener(new BlockingClickListener());
        save.setOnClickListener(new SaveClickListener());
        UiUtil.liquidPress(findViewById(R.id.back)); UiUtil.liquidPress(findViewById(R.id.blocking)); UiUtil.liquidPress(save);
        // Views and listeners are set up before this check. A signed-out user is sent to login and
        // the screen closes without loading.
        if (!session.isLoggedIn()) { UiUtil.requireLogin(this, session, "登录后才能设置隐私与通知"); finish(); return; }
        load();
    }

    /**
     * The adapter holds only the labels; the value a position stands for comes from the matching
     * value array.
     */
    private Spinner spinner(int id, String[] labels) { Spinner s = findViewById(id); ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels); adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); s.setAdapter(adapter); return s; }

    /**
     * An unknown or missing value falls back to position 0, which is "everyone" for the friend
     * mode and "friends" for the other two.
     */
    private static int index(String[] values, String value) { for (int i = 0; i < values.length; i++) if (values[i].equals(value)) return i; return 0; }

    private void load() { if (loading) return; setLoading(true); new Thread(new LoadTask()).start(); }

    /**
     * Save is enabled only when no request runs and settings have loaded, so a failed first load
     * leaves it off.
     */
    private void setLoading(boolean on) { loading = on; progress.setVisibility(on ? View.VISIBLE : View.GONE); save.setEnabled(!on && loaded); }

    private void apply(JSONObject s) {
        // A response without a settings object changes no field and leaves loaded as it was.
        if (s == null) return;
        friendMode.setSelection(index(FRIEND_MODES, s.optString("friend_mode", "everyone")));
        messageMode.setSelection(index(MODES, s.optString("message_mode", "friends")));
        groupMode.setSelection(index(MODES, s.optString("group_mode", "friends")));
        showOnline.setChecked(s.optBoolean("show_online", true)); showPosts.setChecked(s.optBoolean("show_posts", true));
        notifyForum.setChecked(s.optBoolean("notify_forum", true)); notifyMessages.setChecked(s.optBoolean("notify_messages", true));
        notifySocial.setChecked(s.optBoolean("notify_social", true)); notifySystem.setChecked(s.optBoolean("notify_system", true));
        quietEnabled.setChecked(s.optBoolean("quiet_enabled", false));
        // Times are shown as the server sends them; the picker writes them back as HH:mm.
        quietStart.setText(s.optString("quiet_start", "22:00")); quietEnd.setText(s.optString("quiet_end", "07:00"));
        loaded = true;
    }

    private JSONObject collect() throws Exception {
        JSONObject b = new JSONObject(); b.put("action", "privacy_save");
        // Positions index straight into the value arrays, so each array's order must match the
        // labels given to its spinner.
        b.put("friend_mode", FRIEND_MODES[friendMode.getSelectedItemPosition()]); b.put("message_mode", MODES[messageMode.getSelectedItemPosition()]); b.put("group_mode", MODES[groupMode.getSelectedItemPosition()]);
        b.put("show_online", showOnline.isChecked()); b.put("show_posts", showPosts.isChecked());
        b.put("notify_forum", notifyForum.isChecked()); b.put("notify_messages", notifyMessages.isChecked()); b.put("notify_social", notifySocial.isChecked()); b.put("notify_system", notifySystem.isChecked());
        b.put("quiet_enabled", quietEnabled.isChecked()); b.put("quiet_start", quietStart.getText().toString()); b.put("quiet_end", quietEnd.getText().toString());
        return b;
    }

    class BackClickListener implements View.OnClickListener { @Override public void onClick(View v) { finish(); } }

    class BlockingClickListener implements View.OnClickListener { @Override public void onClick(View v) { V4ListActivity.open(PrivacySettingsActivity.this, "blocked", ""); } }

    /**
     * Does nothing unless settings have loaded and no request runs. If building the body fails, a
     * toast shows and the form stays enabled.
     */
    class SaveClickListener implements View.OnClickListener { @Override public void onClick(View v) { if (!loaded || loading) return; try { JSONObject body = collect(); setLoading(true); new Thread(new SaveTask(body)).start(); } catch (Exception e) { Toast.makeText(PrivacySettingsActivity.this, UiUtil.safe(e), Toast.LENGTH_LONG).show(); } } }

    /**
     * Opens a 24-hour picker at the time the field shows and writes back "HH:mm".
     */
    class TimeClickListener implements View.OnClickListener, TimePickerDialog.OnTimeSetListener {
        private final TextView field;
        TimeClickListener(TextView field) { this.field = field; }
        /**
         * Text that does not split into two numbers, such as an empty field, opens the picker at
         * 00:00.
         */
        @Override public void onClick(View v) { String[] p = field.getText().toString().split(":"); int h = 0, m = 0; try { h = Integer.parseInt(p[0]); m = Integer.parseInt(p[1]); } catch (Exception ignored) {} new TimePickerDialog(PrivacySettingsActivity.this, this, h, m, true).show(); }
        /**
         * Locale.US keeps ASCII digits; hour 7 and minute 5 become "07:05".
         */
        @Override public void onTimeSet(TimePicker view, int hour, int minute) { field.setText(String.format(Locale.US, "%02d:%02d", hour, minute)); }
    }

    class LoadTask implements Runnable {
        /**
         * The load passes a null message, so reading the settings shows no toast.
         */
        @Override public void run() { try { JSONObject r = ApiClient.get("account_v4.php?action=privacy", session.token()); runOnUiThread(new ResultRunnable(r, null)); } catch (Exception e) { runOnUiThread(new ErrorRunnable(e)); } }
    }

    class SaveTask implements Runnable {
        private final JSONObject body;
        SaveTask(JSONObject body) { this.body = body; }
        /**
         * The server's message is shown if it has one; otherwise the default saved text is used.
         */
        @Override public void run() { try { JSONObject r = ApiClient.postJson("account_v4.php", body, session.token()); runOnUiThread(new ResultRunnable(r, r.optString("message", "设置已保存"))); } catch (Exception e) { runOnUiThread(new ErrorRunnable(e)); } }
    }

    /**
     * Shows what the server stored; after a save it also toasts the server's message.
     */
    class ResultRunnable implements Runnable {
        private final JSONObject result; private final String message;
        ResultRunnable(JSONObject result, String message) { this.result = result; this.message = message; }
        /**
         * apply runs before setLoading, so loaded is already updated when the save button is
         * enabled again.
         */
        @Override public void run() { apply(result.optJSONObject("settings")); setLoading(false); if (message != null) Toast.makeText(PrivacySettingsActivity.this, message, Toast.LENGTH_SHORT).show(); }
    }

    class ErrorRunnable implements Runnable {
        private final Exception error;
        ErrorRunnable(Exception error) { this.error = error; }
        /**
         * Clears loading while loaded stays as it was: after a failed save the button works again,
         * and after a failed first load it stays off.
         */
        @Override public void run() { setLoading(false); if (!UiUtil.handleApiError(PrivacySettingsActivity.this, session, error)) Toast.makeText(PrivacySettingsActivity.this, UiUtil.safe(error), Toast.LENGTH_LONG).show(); }
    }
}
