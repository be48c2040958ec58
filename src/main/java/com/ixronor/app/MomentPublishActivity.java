/*
 * Screen for composing a forum post and publishing it with images, file or video attachments, a
 * poll and post-type settings. onCreate binds the views, restores a local draft and then any cloud
 * draft passed in the intent, and loads the board list on a worker thread. Picked images are
 * converted to byte arrays on a worker thread before publish is allowed. Publishing validates on
 * the UI thread, then a worker thread creates the post, saves extra metadata and uploads
 * attachments one by one. The imagesPreparing and publishing flags gate these actions. Title, body
 * and board are saved locally with a 600 ms debounce and again in onPause.
 */
package com.ixronor.app;

import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MomentPublishActivity extends BaseActivity {
    /**
     * Request codes that onActivityResult uses to tell the image picker result from the document
     * picker result.
     */
    private static final int PICK_IMAGES = 401;
    private static final int PICK_ATTACHMENTS = 402;
    /**
     * Caps selection in onActivityResult and addSelectedUri, and publishMoment checks it again
     * before sending.
     */
    private static final int MAX_IMAGES = 3;
    private static final int MAX_ATTACHMENTS = 6;
    /**
     * Parallel to POST_TYPE_LABELS: the spinner shows label i and selectedPostType maps that
     * position back to code i, so both arrays must keep the same order and length.
     */
    private static final String[] POST_TYPE_CODES = new String[]{"discussion","resource","tutorial","help","share","announcement","wiki"};
    private static final String[] POST_TYPE_LABELS = new String[]{"讨论","资源","教程","求助","分享","公告","Wiki"};

    private SessionManager session;
    private EditText title;
    private EditText text;
    private EditText tags;
    private EditText pollQuestion;
    private EditText pollOptions;
    private EditText bountyPoints;
    private CheckBox addPoll;
    private CheckBox pollMultiple;
    private CheckBox pollAnonymous;
    private CheckBox commentToView;
    private LinearLayout pollBox;
    private LinearLayout advancedBox;
    private TextView advancedToggle;
    private Button publish;
    private Button pick;
    private Button pickAttachment;
    private ProgressBar progress;
    private Spinner boardSpinner;
    private Spinner postTypeSpinner;
    private HorizontalScrollView previewScroll;
    private LinearLayout previewContainer;
    private TextView imageCount;
    private TextView attachmentCount;
    private TextView draftStatus;
    private SharedPreferences drafts;
    private Handler draftHandler;
    private Runnable draftSaver;
    /**
     * Set only after a successful publish; it stops scheduleDraftSave and saveDraftNow, so the
     * onPause that follows finish() does not write the draft back.
     */
    private boolean published;
    /**
     * Starts from the intent extra and may be replaced by restoreDraft (only when the intent gave
     * none) or by restoreCloudDraft. renderBoards uses it for preselection, and the draft savers
     * use it as a fallback board id.
     */
    private int requestedBoardId;
    /**
     * Empty until boards load, and every publish-enable check requires it to be non-empty, so
     * publish stays off until then.
     */
    private int[] boardIds = new int[0];
    /**
     * Zero means no cloud draft. When positive it is sent as draft_id on publish, and
     * CloudDraftSaver updates it from the server reply.
     */
    private int cloudDraftId;
    /**
     * Holds the picked URIs, while selectedImageBytes holds the prepared data that is actually
     * previewed and uploaded; the bytes list is only filled after ImagePreparer succeeds.
     */
    private final ArrayList<Uri> selectedImageUris = new ArrayList<>();
    private final ArrayList<byte[]> selectedImageBytes = new ArrayList<>();
    private final ArrayList<Uri> selectedAttachmentUris = new ArrayList<>();
    /**
     * True while ImagePreparer runs; publishMoment, saveCloudDraft and setLoading all check it.
     */
    private boolean imagesPreparing;
    /**
     * Set when publishing starts and reset only on error, because success finishes the activity;
     * while it is true, saveCloudDraft does nothing.
     */
    private boolean publishing;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moment_publish);
        session = new SessionManager(this);
        // Returns before any view is bound, so the rest of the activity can assume a logged-in
        // session.
        if (!session.isLoggedIn()) { UiUtil.requireLogin(this, session, "登录或注册后即可发帖"); finish(); return; }
        // One preferences file is shared by all accounts; draftPrefix keeps each user's keys
        // apart.
        drafts = getSharedPreferences("ixronor_post_drafts", MODE_PRIVATE);
        // Created on the main thread in onCreate, so the debounced draft saves run on the UI
        // thread and can touch views.
        draftHandler = new Handler();
        title = findViewById(R.id.postTitle);
        text = findViewById(R.id.momentText);
        tags = findViewById(R.id.postTags);
        pollQuestion = findViewById(R.id.pollQuestion);
        pollOptions = findViewById(R.id.pollOptions);
        addPoll = findViewById(R.id.addPoll);
        pollMultiple = findViewById(R.id.pollMultiple);
        pollAnonymous = findViewById(R.id.pollAnonymous);
        commentToView = findViewById(R.id.commentToView);
        pollBox = findViewById(R.id.pollBox);
        advancedBox = findViewById(R.id.advancedBox);
        advancedToggle = findViewById(R.id.advancedToggle);
        // Read before restoreDraft and restoreCloudDraft, which may override it.
        requestedBoardId = getIntent().getIntExtra("board_id", 0);
        publish = findViewById(R.id.publishButton);
        pick = findViewById(R.id.pickImage);
        progress = findViewById(R.id.progress);
        boardSpinner = findViewById(R.id.boardSpinner);
        postTypeSpinner = findViewById(R.id.postTypeSpinner);
        bountyPoints = findViewById(R.id.bountyPoints);
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, POST_TYPE_LABELS);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        postTypeSpinner.setAdapter(typeAdapter);
        previewScroll = findViewById(R.id.previewScroll);
        previewContainer = findViewById(R.id.previewContainer);
        imageCount = findViewById(R.id.imageCount);
        pickAttachment = findViewById(R.id.pickAttachment);
        attachmentCount = findViewById(R.id.attachmentCount);
        draftStatus = findViewById(R.id.draftStatus);
        // Local draft first, then the cloud draft, so an intent-supplied cloud draft wins for
        // title, body and board. Both run while draftSaver is still null, so their setText calls
        // schedule no save.
        restoreDraft();
        restoreCloudDraft();
        draftSaver = new DraftSaveRunnable();
        DraftTextWatcher watcher = new DraftTextWatcher();
        title.addTextChangedListener(watcher);
        text.addTextChangedListener(watcher);
        tags.addTextChangedListener(watcher);
        advancedToggle.setOnClickListener(new AdvancedToggleListener());
        addPoll.setOnClickListener(new PollToggleListener());
        boardSpinner.setOnItemSelectedListener(new BoardSelectedListener());
        findViewById(R.id.back).setOnClickListener(new BackClickListener());
        pick.setOnClickListener(new PickImagesClickListener());
        pickAttachment.setOnClickListener(new PickAttachmentsClickListener());
        publish.setOnClickListener(new PublishClickListener());
        findViewById(R.id.cloudDraft).setOnClickListener(new CloudDraftClickListener());
        // Boards load last, after requestedBoardId is final, so renderBoards can preselect the
        // right entry.
        loadBoards();
    }

    private void loadBoards() {
        // setLoading(true) disables publish and the pickers until BoardsLoader posts its result
        // back.
        setLoading(true);
        new Thread(new BoardsLoader()).start();
    }

    /**
     * Rebuilds boardIds and the spinner from the server list. For example, three boards with ids
     * 4, 7 and 9 and requestedBoardId 7 select position 1. Setting the adapter fires
     * BoardSelectedListener, which starts a template load and schedules a draft save.
     */
    private void renderBoards(JSONArray items) {
        if (items == null) items = new JSONArray();
        boardIds = new int[items.length()];
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject board = items.optJSONObject(i);
            if (board == null) continue;
            boardIds[i] = board.optInt("id");
            String description = board.optString("description");
            // Label is the name, a review marker when review_enabled is true, and " · description"
            // when a description is present.
            labels.add(board.optString("name") + (board.optBoolean("review_enabled") ? "（需审核）" : "") + (description.length() > 0 ? " · " + description : ""));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        boardSpinner.setAdapter(adapter);
        // With no requested board (0), the spinner keeps the adapter's default position.
        if (requestedBoardId > 0) {
            for (int i = 0; i < boardIds.length; i++) if (boardIds[i] == requestedBoardId) { boardSpinner.setSelection(i); break; }
        }
        publish.setEnabled(boardIds.length > 0);
        if (boardIds.length == 0) Toast.makeText(this, "当前没有可发布的板块，请联系管理员", Toast.LENGTH_LONG).show();
    }

    /**
     * Fetches boards.php off the main thread and hands "items" to the UI thread. On failure,
     * publish stays disabled and UiUtil.handleApiError gets the first chance to handle the error
     * before the fallback toast.
     */
    private class BoardsLoader implements Runnable { @Override public void run() { try { JSONObject response = ApiClient.get("boards.php", session.token()); JSONArray items = response.optJSONArray("items"); runOnUiThread(new BoardsRenderRunnable(items)); } catch (Exception error) { runOnUiThread(new BoardsLoadErrorRunnable(error)); } } private class BoardsRenderRunnable implements Runnable { private final JSONArray items; private BoardsRenderRunnable(JSONArray items) { this.items = items; } @Override public void run() { setLoading(false); renderBoards(items); } } private class BoardsLoadErrorRunnable implements Runnable { private final Exception error; private BoardsLoadErrorRunnable(Exception error) { this.error = error; } @Override public void run() { setLoading(false); publish.setEnabled(false); if (!UiUtil.handleApiError(MomentPublishActivity.this, session, error)) Toast.makeText(MomentPublishActivity.this, "板块加载失败：" + UiUtil.safe(error), Toast.LENGTH_LONG).show(); } } }

    private void loadBoardTemplate(int boardId) { new Thread(new BoardTemplateLoader(boardId)).start(); }
    /**
     * Fetches the board's template on a worker thread; failures are ignored silently. On the UI
     * thread, the post type is selected only if its code matches a known entry. The template text
     * is inserted only when the body is blank, so switching boards never overwrites text the user
     * typed.
     */
    private class BoardTemplateLoader implements Runnable { private final int boardId; private BoardTemplateLoader(int boardId) { this.boardId = boardId; } @Override public void run() { try { JSONObject response = ApiClient.get("ecosystem_v54.php?action=board_template&board_id=" + boardId, session.token()); runOnUiThread(new BoardTemplateApplyRunnable(response)); } catch (Exception ignored) {} } private class BoardTemplateApplyRunnable implements Runnable { private final JSONObject response; private BoardTemplateApplyRunnable(JSONObject response) { this.response = response; } @Override public void run() { JSONObject item = response.optJSONObject("item"); if (item == null) return; String type = item.optString("post_type", "discussion"); for (int i=0;i<POST_TYPE_CODES.length;i++) if (POST_TYPE_CODES[i].equals(type)) { postTypeSpinner.setSelection(i); break; } String template = item.optString("template", ""); if (text.getText().toString().trim().length() == 0 && template.length() > 0) { text.setText(template); text.setSelection(text.length()); Toast.makeText(MomentPublishActivity.this, "已套用该板块的发帖模板", Toast.LENGTH_SHORT).show(); } } } }

    /**
     * Example: position 3 gives "help"; position -1 (nothing selected) or out of range gives
     * "discussion".
     */
    private String selectedPostType() { int index = postTypeSpinner.getSelectedItemPosition(); return index >= 0 && index < POST_TYPE_CODES.length ? POST_TYPE_CODES[index] : "discussion"; }
    /**
     * Empty or non-numeric input yields 0; callers send bounty only when it is greater than 0.
     */
    private int bountyValue() { try { return Integer.parseInt(bountyPoints.getText().toString().trim()); } catch (Exception ignored) { return 0; } }
    /**
     * Called on the publisher thread after the post exists, repeating type, flair, wiki and bounty
     * to ecosystem_v54.php. Math.max guards the -1 "no selection" position, and any failure is
     * swallowed so it cannot fail the publish.
     */
    private void savePostEcosystemMeta(int postId) { try { JSONObject data = new JSONObject(); data.put("action", "post_meta_save"); data.put("post_id", postId); data.put("post_type", selectedPostType()); data.put("flair", POST_TYPE_LABELS[Math.max(0, postTypeSpinner.getSelectedItemPosition())]); data.put("wiki", "wiki".equals(selectedPostType())); int bounty = bountyValue(); if ("help".equals(selectedPostType()) && bounty > 0) data.put("bounty_points", bounty); ApiClient.postJson("ecosystem_v54.php", data, session.token()); } catch (Exception ignored) {} }

    private void pickImages() { ImagePickerActivity.open(this, PICK_IMAGES, MAX_IMAGES); }

    /**
     * Uses ACTION_OPEN_DOCUMENT with the persistable grant so the chosen URIs can still be read
     * when MomentPublisher uploads them later.
     */
    private void pickAttachments() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intent, PICK_ATTACHMENTS);
    }

    /**
     * Replaces rather than extends the previous selection. A multi-select arrives as ClipData and
     * a single pick as getData(). Example: picking 8 files keeps the first 6 and shows a toast.
     */
    private void setAttachmentsFromResult(Intent data) {
        selectedAttachmentUris.clear();
        ClipData clip = data.getClipData();
        if (clip != null) {
            int count = Math.min(clip.getItemCount(), MAX_ATTACHMENTS);
            for (int i=0;i<count;i++) addAttachmentUri(clip.getItemAt(i).getUri(), data.getFlags());
            if (clip.getItemCount() > MAX_ATTACHMENTS) Toast.makeText(this, "最多保留前" + MAX_ATTACHMENTS + "个附件", Toast.LENGTH_SHORT).show();
        } else addAttachmentUri(data.getData(), data.getFlags());
        updateAttachmentLabel();
    }
    /**
     * Skips null and duplicate URIs and enforces the cap. Only the read bit of the result flags is
     * persisted; a failed grant is ignored and the URI is still kept.
     */
    private void addAttachmentUri(Uri uri, int flags) {
        if (uri == null || selectedAttachmentUris.size() >= MAX_ATTACHMENTS) return;
        for (Uri existing : selectedAttachmentUris) if (existing.equals(uri)) return;
        try { getContentResolver().takePersistableUriPermission(uri, flags & Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
        selectedAttachmentUris.add(uri);
    }
    private void updateAttachmentLabel() { attachmentCount.setText(selectedAttachmentUris.size() == 0 ? "暂未选择附件；普通文件最大20MB，视频最大100MB" : "已选择 " + selectedAttachmentUris.size() + " 个附件，发布后会自动上传"); }
    /**
     * A null MIME type counts as not video, so the file upload path is used.
     */
    private boolean isVideoUri(Uri uri) { String type = getContentResolver().getType(uri); return type != null && type.toLowerCase().startsWith("video/"); }

    /**
     * A cancelled pick or a missing Intent leaves the current images and attachments untouched.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == PICK_ATTACHMENTS) {
            setAttachmentsFromResult(data);
            return;
        }
        if (requestCode != PICK_IMAGES) return;
        // Image picks replace the previous URIs; preparation starts only if at least one valid URI
        // was added.
        selectedImageUris.clear();
        ClipData clipData = data.getClipData();
        if (clipData == null) addSelectedUri(data.getData(), data.getFlags());
        else {
            // Example: selecting 5 images keeps the first 3 and shows a toast about the limit.
            int count = Math.min(clipData.getItemCount(), MAX_IMAGES);
            for (int i=0;i<count;i++) addSelectedUri(clipData.getItemAt(i).getUri(), data.getFlags());
            if (clipData.getItemCount() > MAX_IMAGES) Toast.makeText(this, "一次最多选择 " + MAX_IMAGES + " 张图片，已保留前 " + MAX_IMAGES + " 张", Toast.LENGTH_LONG).show();
        }
        if (!selectedImageUris.isEmpty()) prepareSelectedImages();
    }

    /**
     * Same rules as addAttachmentUri: nulls and duplicates are skipped, at most MAX_IMAGES are
     * kept, and the read grant is persisted on a best-effort basis.
     */
    private void addSelectedUri(Uri uri, int flags) { if (uri != null && selectedImageUris.size() < MAX_IMAGES) { for (Uri existing : selectedImageUris) if (existing.equals(uri)) return; try { getContentResolver().takePersistableUriPermission(uri, flags & Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {} selectedImageUris.add(uri); } }

    /**
     * Sets imagesPreparing and clears old bytes before the worker starts, so a publish tapped
     * meanwhile is refused instead of sending a partial set.
     */
    private void prepareSelectedImages() {
        imagesPreparing = true;
        selectedImageBytes.clear();
        progress.setVisibility(View.VISIBLE);
        publish.setEnabled(false);
        pick.setEnabled(false);
        pick.setText("正在处理图片……");
        imageCount.setText("正在处理 0 / " + selectedImageUris.size());
        new Thread(new ImagePreparer()).start();
    }
    /**
     * Converts each URI with ApiClient.prepareImage and posts progress such as "2 / 3" after each
     * image. The result is all or nothing. Only when every image succeeds is the list swapped into
     * selectedImageBytes on the UI thread. Any exception clears both image lists and shows the
     * error. Both paths reset imagesPreparing, re-enable picking, and re-enable publish only if
     * boards exist.
     */
    private class ImagePreparer implements Runnable { @Override public void run() { try { ArrayList<byte[]> prepared = new ArrayList<>(); for (int i=0;i<selectedImageUris.size();i++) { prepared.add(ApiClient.prepareImage(getContentResolver(), selectedImageUris.get(i))); runOnUiThread(new ImageProgressRunnable(i + 1)); } runOnUiThread(new ImagesPreparedRunnable(prepared)); } catch (Exception error) { runOnUiThread(new ImagePrepareErrorRunnable(error)); } } private class ImageProgressRunnable implements Runnable { private final int done; private ImageProgressRunnable(int done) { this.done = done; } @Override public void run() { imageCount.setText("正在处理 " + done + " / " + selectedImageUris.size()); } } private class ImagesPreparedRunnable implements Runnable { private final ArrayList<byte[]> prepared; private ImagesPreparedRunnable(ArrayList<byte[]> prepared) { this.prepared = prepared; } @Override public void run() { selectedImageBytes.clear(); selectedImageBytes.addAll(prepared); imagesPreparing = false; progress.setVisibility(View.GONE); publish.setEnabled(boardIds.length > 0); pick.setEnabled(true); pick.setText("重新选择图片（最多3张）"); renderPreviews(); } } private class ImagePrepareErrorRunnable implements Runnable { private final Exception error; private ImagePrepareErrorRunnable(Exception error) { this.error = error; } @Override public void run() { selectedImageUris.clear(); selectedImageBytes.clear(); imagesPreparing = false; progress.setVisibility(View.GONE); publish.setEnabled(boardIds.length > 0); pick.setEnabled(true); pick.setText("选择图片（最多3张）"); renderPreviews(); Toast.makeText(MomentPublishActivity.this, UiUtil.safe(error), Toast.LENGTH_LONG).show(); } } }

    /**
     * Decodes each prepared byte array into a 118 dp square thumbnail and sums the sizes. Example:
     * 300,000 and 200,000 bytes give 500,000 / 1024 = 488 KB; Math.max shows at least 1 KB.
     */
    private void renderPreviews() {
        previewContainer.removeAllViews();
        if (selectedImageBytes.isEmpty()) { previewScroll.setVisibility(View.GONE); imageCount.setText("暂未选择图片"); return; }
        previewScroll.setVisibility(View.VISIBLE);
        int totalBytes = 0;
        for (int i=0;i<selectedImageBytes.size();i++) {
            byte[] bytes = selectedImageBytes.get(i);
            totalBytes += bytes.length;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackgroundColor(getResources().getColor(R.color.panel2));
            image.setImageBitmap(bitmap);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(UiUtil.dp(this, 118), UiUtil.dp(this, 118));
            params.setMargins(0, 0, UiUtil.dp(this, 10), 0);
            previewContainer.addView(image, params);
        }
        imageCount.setText("已选择 " + selectedImageBytes.size() + " / " + MAX_IMAGES + " 张 · 共 " + Math.max(1, totalBytes / 1024) + " KB");
    }

    /**
     * Checks run in this order: images still preparing, no boards, empty title, no content at all,
     * too many images, and invalid board position. The first failure shows a toast and nothing is
     * sent.
     */
    private void publishMoment() {
        String t = title.getText().toString().trim();
        String body = text.getText().toString().trim();
        if (imagesPreparing) { Toast.makeText(this, "图片还在处理中，请稍等", Toast.LENGTH_SHORT).show(); return; }
        if (boardIds.length == 0) { Toast.makeText(this, "没有可用板块", Toast.LENGTH_SHORT).show(); return; }
        if (t.length() == 0) { Toast.makeText(this, "请输入帖子标题", Toast.LENGTH_SHORT).show(); return; }
        // The title is always required, but the body may be empty if at least one image or
        // attachment is present.
        if (body.length() == 0 && selectedImageBytes.size() == 0 && selectedAttachmentUris.size() == 0) { Toast.makeText(this, "帖子正文、图片或附件至少填写一项", Toast.LENGTH_SHORT).show(); return; }
        if (selectedImageBytes.size() > MAX_IMAGES) { Toast.makeText(this, "一次最多上传 " + MAX_IMAGES + " 张图片", Toast.LENGTH_SHORT).show(); return; }
        int boardPosition = boardSpinner.getSelectedItemPosition();
        if (boardPosition < 0 || boardPosition >= boardIds.length) { Toast.makeText(this, "请选择板块", Toast.LENGTH_SHORT).show(); return; }
        int boardId = boardIds[boardPosition];
        // The trimmed title and body are captured here on the UI thread; the other fields are read
        // later by the worker thread.
        publishing = true; setLoading(true); draftStatus.setText("正在发布，请不要退出此页面……");
        new Thread(new MomentPublisher(t, body, boardId)).start();
    }

    /**
     * Runs the whole publish on a worker thread: build the JSON, create the post, save metadata,
     * upload attachments, then report back on the UI thread.
     */
    private class MomentPublisher implements Runnable {
        private final String postTitle;
        private final String body;
        private final int boardId;
        private MomentPublisher(String postTitle, String body, int boardId) { this.postTitle = postTitle; this.body = body; this.boardId = boardId; }
        @Override public void run() {
            try {
                JSONObject post = new JSONObject();
                // draft_id is sent only when a cloud draft was opened or saved, with id greater
                // than 0.
                post.put("title", postTitle); post.put("text", body); post.put("board_id", boardId); if (cloudDraftId > 0) post.put("draft_id", cloudDraftId);
                post.put("tags", tagsArray());
                post.put("comment_to_view", commentToView != null && commentToView.isChecked());
                String typeApi = selectedPostType();
                post.put("post_type", typeApi);
                int typePosition = postTypeSpinner.getSelectedItemPosition();
                // Flair falls back to the first label when no spinner position is selected.
                post.put("flair", POST_TYPE_LABELS[typePosition >= 0 && typePosition < POST_TYPE_LABELS.length ? typePosition : 0]);
                post.put("wiki", "wiki".equals(typeApi));
                int bounty = bountyValue();
                if ("help".equals(typeApi) && bounty > 0) post.put("bounty_points", bounty);
                if (addPoll.isChecked()) {
                    JSONArray options = pollOptionsArray();
                    // An invalid poll throws before any network call, so no post is created and
                    // the message reaches MomentPublishErrorRunnable.
                    if (pollQuestion.getText().toString().trim().length() == 0 || options.length() < 2) throw new Exception("投票需要填写问题和至少2个选项");
                    post.put("poll_question", pollQuestion.getText().toString().trim());
                    post.put("poll_options", options);
                    post.put("poll_multiple", pollMultiple.isChecked());
                    post.put("poll_anonymous", pollAnonymous.isChecked());
                }
                JSONArray images = new JSONArray();
                // NO_WRAP keeps each image as a single-line Base64 string in the JSON array.
                for (byte[] bytes : selectedImageBytes) images.put(Base64.encodeToString(bytes, Base64.NO_WRAP));
                if (images.length() > 0) post.put("images_base64", images);
                JSONObject response = ApiClient.postJson("moment_create.php", post, session.token());
                // The count comparison runs after moment_create.php has returned, so this error
                // path is reached after the create request has completed.
                if (images.length() > 0 && response.optInt("image_count", 0) != images.length()) throw new Exception("服务器没有完整保存图片，请确认服务端已更新");
                int failedAttachments = 0;
                // optInt yields 0 when the response carries no id; that value is still used for
                // metadata and attachment uploads.
                int createdPostId = response.optInt("id");
                savePostEcosystemMeta(createdPostId);
                // Attachments upload one at a time after the post exists. Each failure is only
                // counted, so publishing still reports success. Video MIME types go through
                // postMultipartVideo, and everything else goes through postMultipartFile under the
                // field name "file".
                for (Uri uri : selectedAttachmentUris) {
                    try { Map<String,String> fields = new HashMap<>(); fields.put("post_id", String.valueOf(createdPostId)); if (isVideoUri(uri)) { fields.put("kind", "video"); ApiClient.postMultipartVideo("post_attachment.php", getContentResolver(), uri, fields, session.token()); } else { fields.put("kind", "file"); ApiClient.postMultipartFile("post_attachment.php", getContentResolver(), uri, "file", fields, session.token()); } } catch (Exception attachmentError) { failedAttachments++; }
                }
                runOnUiThread(new MomentPublishSuccessRunnable(response, failedAttachments));
            } catch (Exception error) { runOnUiThread(new MomentPublishErrorRunnable(error)); }
        }
        /**
         * Sets published before clearDraft so the onPause after finish() cannot resave the draft.
         * It removes the cached home_channel_0 to home_channel_3, boards and discover_home entries
         * for this user. Example: with 2 failed uploads, the server message gets a note about 2
         * attachments.
         */
        private class MomentPublishSuccessRunnable implements Runnable { private final JSONObject response; private final int failedAttachments; private MomentPublishSuccessRunnable(JSONObject response, int failedAttachments) { this.response = response; this.failedAttachments = failedAttachments; } @Override public void run() { published = true; clearDraft(); for (int sorting=0; sorting<4; sorting++) MainDataCache.remove(getApplicationContext(), session.userId(), "home_channel_" + sorting); MainDataCache.remove(getApplicationContext(), session.userId(), "boards"); MainDataCache.remove(getApplicationContext(), session.userId(), "discover_home"); setLoading(false); String message = response.optString("message", "发帖成功"); if (failedAttachments > 0) message += "；有 " + failedAttachments + " 个附件上传失败，可在帖子详情重新添加"; Toast.makeText(MomentPublishActivity.this, message, Toast.LENGTH_LONG).show(); finish(); } }
        /**
         * Resets publishing so the user can retry; the local draft is left intact.
         */
        private class MomentPublishErrorRunnable implements Runnable { private final Exception error; private MomentPublishErrorRunnable(Exception error) { this.error = error; } @Override public void run() { publishing = false; setLoading(false); if (!UiUtil.handleApiError(MomentPublishActivity.this, session, error)) Toast.makeText(MomentPublishActivity.this, UiUtil.safe(error), Toast.LENGTH_LONG).show(); } }
    }
    /**
     * Publish stays disabled while images are preparing or no boards exist, even after loading
     * ends.
     */
    private void setLoading(boolean value) { progress.setVisibility(value ? View.VISIBLE : View.GONE); publish.setEnabled(!value && !imagesPreparing && boardIds.length > 0); pick.setEnabled(!value && !imagesPreparing); pickAttachment.setEnabled(!value); boardSpinner.setEnabled(!value); }

    private class AdvancedToggleListener implements View.OnClickListener { @Override public void onClick(View v) { boolean show = advancedBox.getVisibility() != View.VISIBLE; advancedBox.setVisibility(show ? View.VISIBLE : View.GONE); advancedToggle.setText(show ? "收起更多设置  ⌃" : "更多设置（类型、话题、投票、阅读权限）  ›"); } }
    /**
     * Checking the poll box also opens the advanced section so the poll fields are visible;
     * unchecking hides only the poll fields.
     */
    private class PollToggleListener implements View.OnClickListener { @Override public void onClick(View v) { pollBox.setVisibility(addPoll.isChecked() ? View.VISIBLE : View.GONE); if (addPoll.isChecked()) advancedBox.setVisibility(View.VISIBLE); } }
    /**
     * Also fires when renderBoards sets the adapter, so the first board's template loads without
     * user action.
     */
    private class BoardSelectedListener implements android.widget.AdapterView.OnItemSelectedListener { @Override public void onItemSelected(android.widget.AdapterView<?> adapterView, View view, int position, long id) { scheduleDraftSave(); if (position >= 0 && position < boardIds.length) loadBoardTemplate(boardIds[position]); } @Override public void onNothingSelected(android.widget.AdapterView<?> adapterView) { } }
    private class BackClickListener implements View.OnClickListener { @Override public void onClick(View v) { finish(); } }
    private class PickImagesClickListener implements View.OnClickListener { @Override public void onClick(View v) { pickImages(); } }
    private class PickAttachmentsClickListener implements View.OnClickListener { @Override public void onClick(View v) { pickAttachments(); } }
    private class PublishClickListener implements View.OnClickListener { @Override public void onClick(View v) { publishMoment(); } }
    private class CloudDraftClickListener implements View.OnClickListener { @Override public void onClick(View v) { saveCloudDraft(); } }

    /**
     * Reads the draft_json extra and overwrites title, body and board, keeping requestedBoardId
     * when board_id is absent. Tags are joined with ", " so tagsArray can split them back, e.g.
     * ["a","b"] becomes "a, b" and then "a","b". Any parse error only shows a toast.
     */
    private void restoreCloudDraft() { try { String json = getIntent().getStringExtra("draft_json"); if (json == null || json.length()==0) return; JSONObject d = new JSONObject(json); cloudDraftId = d.optInt("id"); title.setText(d.optString("title")); text.setText(d.optString("body")); requestedBoardId = d.optInt("board_id", requestedBoardId); JSONArray arr = d.optJSONArray("tags"); if (arr != null) { StringBuilder b = new StringBuilder(); for (int i=0;i<arr.length();i++) { if (i>0) b.append(", "); b.append(arr.optString(i)); } tags.setText(b.toString()); if (tags.getText().toString().trim().length()>0) { advancedBox.setVisibility(View.VISIBLE); advancedToggle.setText("收起更多设置  ⌃"); } } draftStatus.setText("已打开云端草稿，保存后会同步更新"); } catch (Exception error) { Toast.makeText(this, "云端草稿读取失败", Toast.LENGTH_SHORT).show(); } }
    /**
     * Splits on ASCII comma, full-width comma or newline, trims each part and drops blanks.
     * Example: "java，android,\n ui" gives ["java","android","ui"].
     */
    private JSONArray tagsArray() { JSONArray arr = new JSONArray(); for (String part : tags.getText().toString().split("[,，\\n]")) { String value = part.trim(); if (value.length()>0) arr.put(value); } return arr; }
    /**
     * One option per line with blank lines dropped; MomentPublisher requires at least 2 to remain.
     */
    private JSONArray pollOptionsArray() { JSONArray arr = new JSONArray(); for (String part : pollOptions.getText().toString().split("\\n")) { String value = part.trim(); if (value.length()>0) arr.put(value); } return arr; }
    /**
     * Silently ignored while images prepare or a publish is running. It needs a title or a body,
     * falls back to requestedBoardId when no valid board is selected, and sends no images or
     * attachments.
     */
    private void saveCloudDraft() { if (imagesPreparing || publishing) return; String t = title.getText().toString().trim(); String body = text.getText().toString().trim(); if (t.length()==0 && body.length()==0) { Toast.makeText(this, "请先填写一些内容", Toast.LENGTH_SHORT).show(); return; } int boardPosition = boardSpinner.getSelectedItemPosition(); int boardId = boardPosition >= 0 && boardPosition < boardIds.length ? boardIds[boardPosition] : requestedBoardId; setLoading(true); new Thread(new CloudDraftSaver(t, body, boardId)).start(); }
    /**
     * The first save sends draft_id 0. The id returned in "item" is stored, so later saves update
     * the same draft and a later publish links it. Errors show a toast without going through
     * UiUtil.handleApiError.
     */
    private class CloudDraftSaver implements Runnable { private final String draftTitle; private final String body; private final int boardId; private CloudDraftSaver(String draftTitle,String body,int boardId){this.draftTitle=draftTitle;this.body=body;this.boardId=boardId;} @Override public void run(){ try { JSONObject data=new JSONObject(); data.put("action","draft_save"); data.put("draft_id",cloudDraftId); data.put("title",draftTitle); data.put("body",body); data.put("board_id",boardId); data.put("tags",tagsArray()); JSONObject response=ApiClient.postJson("community_v4.php", data, session.token()); JSONObject item=response.optJSONObject("item"); if(item!=null) cloudDraftId=item.optInt("id", cloudDraftId); runOnUiThread(new CloudDraftSavedRunnable(response)); } catch(Exception error){ runOnUiThread(new CloudDraftErrorRunnable(error)); } } private class CloudDraftSavedRunnable implements Runnable { private final JSONObject response; private CloudDraftSavedRunnable(JSONObject response){this.response=response;} @Override public void run(){ setLoading(false); draftStatus.setText("云端草稿已同步"); Toast.makeText(MomentPublishActivity.this, response.optString("message","草稿已同步"), Toast.LENGTH_SHORT).show(); } } private class CloudDraftErrorRunnable implements Runnable { private final Exception error; private CloudDraftErrorRunnable(Exception error){this.error=error;} @Override public void run(){ setLoading(false); Toast.makeText(MomentPublishActivity.this, UiUtil.safe(error), Toast.LENGTH_LONG).show(); } } }

    /**
     * Every text change in title, body or tags restarts the debounce, though tags are not among
     * the keys saveDraftNow stores.
     */
    private class DraftTextWatcher implements TextWatcher { @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { } @Override public void onTextChanged(CharSequence s, int start, int before, int count) { scheduleDraftSave(); } @Override public void afterTextChanged(Editable s) { } }
    private class DraftSaveRunnable implements Runnable { @Override public void run() { saveDraftNow(); } }

    /**
     * Example: user 42 gets keys such as "user_42_title" and "user_42_board_id".
     */
    private String draftPrefix() { return "user_" + session.userId() + "_"; }
    /**
     * Restores only when a saved title or body is non-empty. The saved board applies only if the
     * intent gave none, and a saved comment_to_view opens the advanced section so its checkbox is
     * visible.
     */
    private void restoreDraft() { String prefix = draftPrefix(); String savedTitle = drafts.getString(prefix + "title", ""); String savedBody = drafts.getString(prefix + "body", ""); int savedBoardId = drafts.getInt(prefix + "board_id", 0); boolean savedCommentToView = drafts.getBoolean(prefix + "comment_to_view", false); if (savedTitle.length() == 0 && savedBody.length() == 0) return; title.setText(savedTitle); text.setText(savedBody); if (commentToView != null) commentToView.setChecked(savedCommentToView); if (savedCommentToView) { advancedBox.setVisibility(View.VISIBLE); advancedToggle.setText("收起更多设置  ⌃"); } if (requestedBoardId <= 0 && savedBoardId > 0) requestedBoardId = savedBoardId; draftStatus.setText("已恢复上次未发布的草稿；图片和附件需要重新选择"); }
    /**
     * Debounce: each call cancels the pending save and posts a new one 600 ms out. Typing five
     * characters 100 ms apart produces a single save 600 ms after the last one.
     */
    private void scheduleDraftSave() { if (draftHandler == null || draftSaver == null || published) return; draftHandler.removeCallbacks(draftSaver); draftHandler.postDelayed(draftSaver, 600); }
    /**
     * If the title and body are both blank, the stored draft is cleared instead of saving empty
     * values. The board falls back to requestedBoardId when the spinner has no valid position, and
     * apply() writes asynchronously.
     */
    private void saveDraftNow() { if (published || drafts == null) return; String titleValue = title.getText().toString(); String bodyValue = text.getText().toString(); String prefix = draftPrefix(); if (titleValue.trim().length() == 0 && bodyValue.trim().length() == 0) { clearDraft(); draftStatus.setText("标题、正文和板块会自动保存为草稿"); return; } int position = boardSpinner.getSelectedItemPosition(); int savedBoardId = position >= 0 && position < boardIds.length ? boardIds[position] : requestedBoardId; drafts.edit().putString(prefix + "title", titleValue).putString(prefix + "body", bodyValue).putInt(prefix + "board_id", savedBoardId).putBoolean(prefix + "comment_to_view", commentToView != null && commentToView.isChecked()).putLong(prefix + "saved_at", System.currentTimeMillis()).apply(); draftStatus.setText("草稿已自动保存；图片和附件不会保存在草稿中"); }
    /**
     * Removes exactly the five keys saveDraftNow writes for the current user.
     */
    private void clearDraft() { if (drafts == null) return; String prefix = draftPrefix(); drafts.edit().remove(prefix + "title").remove(prefix + "body").remove(prefix + "board_id").remove(prefix + "comment_to_view").remove(prefix + "saved_at").apply(); }
    /**
     * Cancels the pending debounced save and writes immediately, so pausing or leaving the screen
     * never loses the last edits unless the post was already published.
     */
    @Override protected void onPause() { super.onPause(); if (draftHandler != null && draftSaver != null) draftHandler.removeCallbacks(draftSaver); if (!published) saveDraftNow(); }
}
