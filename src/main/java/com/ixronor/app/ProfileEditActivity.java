/*
 * Lets the user edit the profile fields held by SessionManager and pick a new avatar or cover
 * image, or mark the cover for removal. Picker results arrive in onActivityResult, which stores
 * the chosen URIs in fields and previews them locally; nothing is uploaded until save. saveProfile
 * checks the nickname, shows progress and starts ProfileSaveTask on a new thread. That task reads
 * avatarUri, coverUri and removeCover straight from the activity, sends the profile request and
 * then at most one cover request, and writes each returned user into the session. It then reports
 * back on the UI thread, either closing the screen or showing the error.
 */
package com.ixronor.app;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProfileEditActivity extends BaseActivity {
    /**
     * Request codes passed to the picker; onActivityResult uses them to tell an avatar result from
     * a cover result.
     */
    private static final int PICK_AVATAR = 301;
    private static final int PICK_COVER = 302;
    private SessionManager session;
    private EditText nickname, bio, color, customStatus;
    private TextView avatarInfo, coverInfo, save;
    private ProgressBar progress;
    private FrameLayout avatarPreview;
    private ImageView coverPreview;
    private TextView coverEmpty;
    private Uri avatarUri;
    private Uri coverUri;
    /**
     * Set by the remove button and cleared when a new cover is picked; the save task reads it only
     * when coverUri is null, so a picked cover always wins.
     */
    private boolean removeCover;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);
        session = new SessionManager(this);
        nickname = findViewById(R.id.nickname);
        bio = findViewById(R.id.bio);
        color = findViewById(R.id.avatarColor);
        customStatus = findViewById(R.id.customStatus);
        avatarInfo = findViewById(R.id.avatarInfo);
        coverInfo = findViewById(R.id.coverInfo);
        save = findViewById(R.id.saveButton);
        progress = findViewById(R.id.progress);
        avatarPreview = findViewById(R.id.avatarPreview);
        coverPreview = findViewById(R.id.coverPreview);
        coverEmpty = findViewById(R.id.coverEmpty);
        nickname.setText(session.nickname()); bio.setText(session.bio()); color.setText(session.avatarColor());
        customStatus.setText(session.customStatus());
        // Checks the untrimmed URL length, while renderCurrentMedia trims it, so a whitespace-only
        // URL reads as set here but shows the empty placeholder.
        coverInfo.setText(session.profileCoverUrl().length() > 0 ? "当前已设置个人主页背景图" : "当前未设置个人主页背景图");
        renderCurrentMedia();
        findViewById(R.id.back).setOnClickListener(new BackClickListener());
        findViewById(R.id.pickAvatar).setOnClickListener(new PickAvatarClickListener());
        findViewById(R.id.pickCover).setOnClickListener(new PickCoverClickListener());
        findViewById(R.id.removeCover).setOnClickListener(new RemoveCoverClickListener());
        save.setOnClickListener(new SaveClickListener());
        UiUtil.liquidPress(findViewById(R.id.back));
        UiUtil.liquidPress(save);
        UiUtil.liquidPress(findViewById(R.id.pickAvatar));
        UiUtil.liquidPress(findViewById(R.id.pickCover));
    }

    private void pickImage(int code) { ImagePickerActivity.open(this, code, 1); }

    /**
     * Rebuilds the avatar at size 72 from the session's current user, replacing any earlier child.
     * The cover loads only when the trimmed URL is non-empty; otherwise the placeholder is shown.
     */
    private void renderCurrentMedia() {
        avatarPreview.removeAllViews();
        View avatar = UiUtil.avatar(this, session.currentUser(), 72);
        avatarPreview.addView(avatar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        String cover = session.profileCoverUrl().trim();
        coverEmpty.setVisibility(cover.length() > 0 ? View.GONE : View.VISIBLE);
        if (cover.length() > 0) UiUtil.loadImage(coverPreview, cover);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without a URI, leaves the current selection unchanged.
        if (resultCode != RESULT_OK || data == null) return;
        Uri uri = data.getData();
        if (uri == null) return;
        // Asks for a lasting read grant so the URI can still be opened during the later upload;
        // providers that refuse throw, and that is ignored.
        try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
        if (requestCode == PICK_AVATAR) {
            // Only the local preview changes here; the file is sent by ProfileSaveTask as the
            // avatar part when saving.
            avatarUri = uri;
            avatarPreview.removeAllViews();
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImageURI(uri);
            avatarPreview.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            avatarInfo.setText("新头像已选择，点击右上角保存");
            avatarInfo.setTextColor(getResources().getColor(R.color.success));
        } else if (requestCode == PICK_COVER) {
            coverUri = uri;
            // A new cover cancels any pending removal, so save uploads this image instead.
            removeCover = false;
            coverEmpty.setVisibility(View.GONE); coverPreview.setTag(uri.toString()); coverPreview.setImageURI(uri);
            coverInfo.setText("新封面已选择，点击右上角保存");
            coverInfo.setTextColor(getResources().getColor(R.color.success));
        }
    }

    private void saveProfile() {
        String name = nickname.getText().toString().trim();
        String b = bio.getText().toString().trim();
        String c = color.getText().toString().trim();
        String status = customStatus.getText().toString().trim();
        // An empty nickname stops here, before any loading state or network call.
        if (name.length() == 0) { Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show(); return; }
        // Disables the save button until a result callback clears the loading state, which blocks
        // a second save thread.
        setLoading(true);
        new Thread(new ProfileSaveTask(name, b, c, status)).start();
    }

    private void setLoading(boolean v) { progress.setVisibility(v ? View.VISIBLE : View.GONE); save.setEnabled(!v); }

    class BackClickListener implements View.OnClickListener {
        private final ProfileEditActivity activity = ProfileEditActivity.this;

        @Override
        public void onClick(View v) {
            activity.finish();
        }
    }

    class PickAvatarClickListener implements View.OnClickListener {
        private final ProfileEditActivity activity = ProfileEditActivity.this;

        @Override
        public void onClick(View v) {
            activity.pickImage(PICK_AVATAR);
        }
    }

    class PickCoverClickListener implements View.OnClickListener {
        private final ProfileEditActivity activity = ProfileEditActivity.this;

        @Override
        public void onClick(View v) {
            activity.pickImage(PICK_COVER);
        }
    }

    class RemoveCoverClickListener implements View.OnClickListener {
        private final ProfileEditActivity activity = ProfileEditActivity.this;

        @Override
        public void onClick(View v) {
            // Drops any picked cover and sets the removal flag, so save sends the remove request
            // rather than an upload.
            activity.coverUri = null;
            activity.removeCover = true;
            activity.coverPreview.setTag("");
            activity.coverPreview.setImageDrawable(null);
            activity.coverEmpty.setVisibility(View.VISIBLE);
            activity.coverInfo.setText("保存后将移除个人主页背景图");
        }
    }

    class SaveClickListener implements View.OnClickListener {
        private final ProfileEditActivity activity = ProfileEditActivity.this;

        @Override
        public void onClick(View v) {
            activity.saveProfile();
        }
    }

    /**
     * Field values are copied on the UI thread when the task is built, but the URIs and removal
     * flag are read from the activity when run executes.
     */
    class ProfileSaveTask implements Runnable {
        private final ProfileEditActivity activity = ProfileEditActivity.this;
        private final String nickname, bio, avatarColor, customStatus;

        ProfileSaveTask(String nickname, String bio, String avatarColor, String customStatus) {
            this.nickname = nickname;
            this.bio = bio;
            this.avatarColor = avatarColor;
            this.customStatus = customStatus;
        }

        @Override
        public void run() {
            try {
                Map<String, String> f = new HashMap<>();
                f.put("nickname", nickname);
                f.put("bio", bio);
                f.put("avatar_color", avatarColor);
                f.put("custom_status", customStatus);
                // Always sent first, with the form fields and avatarUri under the avatar part
                // name; the returned user replaces the session user.
                JSONObject result = ApiClient.postMultipart("profile_update.php", activity.getContentResolver(),
                        activity.avatarUri, "avatar", f, activity.session.token());
                activity.session.updateUser(result.getJSONObject("user"));
                // At most one cover request follows: an upload when a cover was picked, else a
                // remove request when removal was marked, else none. If it fails, the profile is
                // already saved and the session updated, yet the error path runs.
                if (activity.coverUri != null) {
                    Map<String, String> cf = new HashMap<>();
                    JSONObject coverResult = ApiClient.postMultipart("profile_cover_update.php", activity.getContentResolver(),
                            activity.coverUri, "cover", cf, activity.session.token());
                    activity.session.updateUser(coverResult.getJSONObject("user"));
                } else if (activity.removeCover) {
                    JSONObject body = new JSONObject();
                    body.put("remove", true);
                    JSONObject coverResult = ApiClient.postJson("profile_cover_update.php", body, activity.session.token());
                    activity.session.updateUser(coverResult.getJSONObject("user"));
                }
                activity.runOnUiThread(new SaveSuccessRunnable());
            } catch (Exception e) {
                // Any failure, including a missing user object in a response, goes to the error
                // runnable on the UI thread.
                activity.runOnUiThread(new SaveErrorRunnable(e));
            }
        }

        class SaveSuccessRunnable implements Runnable {
            private final ProfileSaveTask task = ProfileSaveTask.this;

            @Override
            public void run() {
                task.activity.setLoading(false);
                // Removes the cached profile entry for this user before closing, so later reads do
                // not return the old profile.
                MainDataCache.remove(task.activity.getApplicationContext(), task.activity.session.userId(), "profile");
                Toast.makeText(task.activity, "资料已保存", Toast.LENGTH_SHORT).show();
                task.activity.finish();
            }
        }

        class SaveErrorRunnable implements Runnable {
            private final ProfileSaveTask task = ProfileSaveTask.this;
            private final Exception e;

            SaveErrorRunnable(Exception e) {
                this.e = e;
            }

            @Override
            public void run() {
                task.activity.setLoading(false);
                // handleApiError gets the first chance; only when it returns false is the
                // UiUtil.safe text shown. The screen stays open for a retry.
                if (!UiUtil.handleApiError(task.activity, task.activity.session, e)) {
                    Toast.makeText(task.activity, UiUtil.safe(e), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
