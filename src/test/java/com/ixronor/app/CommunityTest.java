/*
 * Drives the community features end to end under Robolectric. Each test seeds rows in the shared
 * backend, opens a screen with the base class's helpers, taps or types into it, and waits for the
 * background load to reach the main looper. It then checks both the visible texts and the rows the
 * backend now holds. The private helpers build posts, open a loaded detail screen, read counter
 * badges, pick list-dialog items, scroll paging lists and hand over picked files. Tests rely on
 * seeded rows such as posts 1 to 3 and the accounts xiaoming and admin. The last test calls the
 * API directly with several tokens to check the server's rules without any screen.
 */
package com.ixronor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import stub.backend.Backend;

/** The community jobs through their screens and the stand-in server, then the server's rules. */
public class CommunityTest extends AppTest {

    /**
     * Inserts the row as already approved, so it shows in lists without going through review.
     * Tests chain put on the returned object to add tags, images, a comment gate, a poll or a
     * pending status before any screen loads it.
     */
    private JSONObject post(int user, int board, String title, String text) throws Exception {
        return backend.insert("posts", new JSONObject().put("user_id", user).put("board_id", board).put("title", title).put("text", text)
                .put("status", "approved").put("created_at", Backend.now()));
    }

    /**
     * An overload of the base class's open that takes a post id. It returns only once the comment
     * header "全部评论" is on screen, so callers see the loaded post rather than a blank screen.
     */
    private static PostDetailActivity open(int postId) {
        PostDetailActivity d = start(PostDetailActivity.class, new Intent().putExtra("post_id", postId));
        waitFor(() -> screen(d).contains("全部评论"));
        return d;
    }

    /**
     * The like and bookmark buttons are FrameLayouts whose second child (index 1) is the TextView
     * holding the count; the casts fail if that layout changes.
     */
    private static CharSequence count(Activity a, int button) { return ((TextView) ((FrameLayout) a.findViewById(button)).getChildAt(1)).getText(); }

    /** Picks an entry of the newest list dialog. */
    private static void choose(String item) {
        // Items may be spanned CharSequences, so they are compared with contentEquals. Idling the
        // looper after the click lets the item's handler run before the test goes on. An unknown
        // item fails with the whole list in the message.
        CharSequence[] items = shadowOf(dialog()).getItems();
        for (int i = 0; i < items.length; i++) if (item.contentEquals(items[i])) { shadowOf(dialog()).clickOnItem(i); shadowOf(Looper.getMainLooper()).idle(); return; }
        throw new AssertionError("no " + item + " in " + Arrays.toString(items));
    }

    /** Scrolls the list down until the text shows (the screens page on scrolling). */
    private static void scrollUntil(Activity a, int scrollId, String text) {
        // Each poll scrolls to the full height of the content, so the screen keeps asking for the
        // next page until the text appears or waitFor gives up.
        ScrollView scroll = a.findViewById(scrollId);
        waitFor(() -> { scroll.scrollTo(0, scroll.getChildAt(0).getHeight()); return screen(a).contains(text); });
    }

    /** A file the system picker would hand over, served by the app's own provider. */
    private static Uri picked(Activity a, String name, String type, byte[] bytes) throws Exception {
        // The file is written where the content URI below expects to find it; the test relies on
        // the provider resolving browser/<name> to this folder.
        File dir = new File(a.getCacheDir(), "browser_downloads"); dir.mkdirs();
        Files.write(new File(dir, name).toPath(), bytes);
        // Registers the extension, for example "mp4" from "clip.mp4", so a MIME lookup by
        // extension returns the given type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(name.substring(name.lastIndexOf('.') + 1), type);
        return Uri.parse("content://com.ixronor.app.updatefiles/browser/" + name);
    }

    /**
     * String.matches anchors at both ends, so "第3楼" counts for "第\\d+楼" but a line with anything
     * more does not.
     */
    private static int lines(String screen, String regex) { int n = 0; for (String l : screen.split("\n")) if (l.matches(regex)) n++; return n; }

    // ---- post detail

    @Test public void aPostOpensFromTheFeedWithItsLinkImageTagAndRelatedPost() throws Exception {
        // The image is saved through the backend first, so the post's images array holds what
        // saveFile returned.
        JSONObject p = post(1, 2, "好用的工具合集", "详见 https://example.org/tools。").put("tags", new JSONArray().put("工具"))
                .put("images", new JSONArray().put(backend.saveFile(png(), "desk.png", "image/png")));
        MainActivity main = start(MainActivity.class);
        waitFor(() -> screen(main).contains("好用的工具合集"));
        click(main, "好用的工具合集");
        PostDetailActivity d = next(main, PostDetailActivity.class);
        waitFor(() -> screen(d).contains("详见 https://example.org/tools。"));
        // Opening the detail screen records one view on the post row.
        assertEquals(1, p.optInt("view_count"));
        click(d, "#工具");
        // Tapping the tag starts the list screen with the tag's value, without its leading #.
        Intent topic = shadowOf(d).getNextStartedActivity();
        assertEquals(V4ListActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals("工具", topic.getStringExtra("value"));
        // The related-post row opens post 2.
        click(d, "分享一个记账小工具");
        assertEquals(2, shadowOf(d).getNextStartedActivity().getIntExtra("post_id", 0));
        // Spans react only to touches, which Robolectric does not deliver, so the first
        // ClickableSpan's onClick is called directly.
        TextView body = findText(d.getWindow().getDecorView(), "详见 https://example.org/tools。");
        ((Spanned) body.getText()).getSpans(0, body.length(), ClickableSpan.class)[0].onClick(body);
        // The link's dialog is titled with the URL alone; the full-width stop after it in the body
        // is not part of the link.
        assertEquals("https://example.org/tools", shadowOf(dialog()).getTitle());
        ArrayList<View> images = new ArrayList<>();
        // Images carry no text, so they are found by their content description.
        d.getWindow().getDecorView().findViewsWithText(images, "点击全屏查看图片", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        images.get(0).performClick();
        ImageViewerActivity viewer = next(d, ImageViewerActivity.class);
        waitFor(() -> viewer.findViewById(R.id.previewProgress).getVisibility() == View.GONE);
        viewer.findViewById(R.id.shareImage).performClick();
        // started returns the chooser intent; the real send intent travels inside it as
        // EXTRA_INTENT.
        Intent send = started(viewer).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
    }

    @Test public void commentsComePageByPageAndStopAtTheEnd() throws Exception {
        // 25 top-level comments make the list span more than one page.
        for (int i = 1; i <= 25; i++) backend.insert("comments", new JSONObject().put("post_id", 3).put("user_id", 1).put("parent_id", 0).put("body", "第" + i + "楼").put("created_at", Backend.now()));
        PostDetailActivity d = open(3);
        // Scrolling back to the top and down again checks that reaching the end once does not load
        // the pages again, which would duplicate rows.
        scrollUntil(d, R.id.detailScroll, "已加载全部评论");
        ((ScrollView) d.findViewById(R.id.detailScroll)).scrollTo(0, 0);
        scrollUntil(d, R.id.detailScroll, "已加载全部评论");
        // Waits for any in-flight page to finish before counting: 25 rows and one end marker.
        settled(d);
        assertEquals(25, lines(screen(d), "第\\d+楼"));
        assertEquals(1, lines(screen(d), "已加载全部评论"));
    }

    @Test public void aReaderCommentsAndRepliesWhileAnEmptyCommentStaysUnsent() throws Exception {
        login("xiaoming");
        PostDetailActivity d = open(1);
        d.findViewById(R.id.composerButton).performClick();
        // A blank answer must not create a comment, which the empty table confirms.
        answer("   ");
        assertTrue(backend.table("comments").isEmpty());
        d.findViewById(R.id.composerButton).performClick();
        answer("写得很清楚");
        waitFor(() -> screen(d).contains("写得很清楚"));
        // The reply lands under the comment just written, and the header count then includes both.
        click(d, "回复");
        answer("再补充一句");
        waitFor(() -> screen(d).contains("再补充一句"));
        assertTrue(screen(d).contains("全部评论  2"));
    }

    @Test public void thePostAuthorPinsAndDeletesAReadersComment() throws Exception {
        // A top comment by user 2 and a reply by user 1 that points at it through parent_id.
        JSONObject c = backend.insert("comments", new JSONObject().put("post_id", 1).put("user_id", 2).put("parent_id", 0).put("body", "沙发").put("created_at", Backend.now()));
        backend.insert("comments", new JSONObject().put("post_id", 1).put("user_id", 1).put("parent_id", c.optInt("id")).put("body", "欢迎").put("created_at", Backend.now()));
        // Kept in step with the two rows so the header count agrees with the seeded comments.
        backend.find("posts", 1).put("comment_count", 2);
        login("admin");
        PostDetailActivity d = open(1);
        ArrayList<View> more = new ArrayList<>();
        d.getWindow().getDecorView().findViewsWithText(more, "评论更多操作", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        more.get(0).performClick();
        choose("置顶评论");
        waitFor(() -> screen(d).contains("置顶\n"));
        // Gathered afresh because the list is redrawn after pinning and the earlier views may be
        // gone.
        more.clear();
        d.getWindow().getDecorView().findViewsWithText(more, "评论更多操作", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        more.get(0).performClick();
        choose("删除");
        confirm();
        waitFor(() -> screen(d).contains("还没有评论，来说两句吧"));
        // Deleting the top comment also removes its reply; the empty table proves both went.
        assertTrue(backend.table("comments").isEmpty());
    }

    @Test public void aCommentToViewPostOpensOnlyAfterTheReaderComments() throws Exception {
        // A gated post: its text stays hidden until the reader has commented.
        JSONObject p = post(1, 1, "内部资料", "解压密码是 7788").put("comment_to_view", true);
        login("xiaoming");
        PostDetailActivity d = open(p.optInt("id"));
        assertTrue(screen(d).contains("评论后查看完整内容"));
        assertFalse(screen(d).contains("7788"));
        click(d, "发表评论并解锁");
        answer("感谢分享");
        waitFor(() -> screen(d).contains("解压密码是 7788"));
    }

    @Test public void likeAndBookmarkToggleAndTheBookmarkTakesAFolder() throws Exception {
        login("xiaoming");
        PostDetailActivity d = open(1);
        d.findViewById(R.id.likeButton).performClick();
        // The test expects the seeded like count to go from 21 to 22 after one tap.
        waitFor(() -> "22".contentEquals(count(d, R.id.likeButton)));
        d.findViewById(R.id.bookmarkButton).performClick();
        waitFor(() -> "1".contentEquals(count(d, R.id.bookmarkButton)));
        // A long press opens the folder and note dialog, whose two inputs answer fills in order.
        d.findViewById(R.id.bookmarkButton).performLongClick();
        answer("学习资料", "周末再看");
        waitFor(() -> "周末再看".equals(backend.first("bookmarks", "post_id", 1).optString("note")));
        assertEquals("学习资料", backend.first("bookmarks", "post_id", 1).optString("folder"));
        // Without waiting here the second like tap could be dropped while the screen is still
        // loading.
        settled(d);
        d.findViewById(R.id.likeButton).performClick();
        waitFor(() -> "21".contentEquals(count(d, R.id.likeButton)));
    }

    @Test public void sharingFallsBackToTheSystemSheetWithTheShareCard() throws Exception {
        login("xiaoming");
        PostDetailActivity d = open(1);
        d.findViewById(R.id.shareButton).performClick();
        // No app for the card share is installed under Robolectric, so choosing it falls back to
        // the system chooser with a toast.
        waitFor(() -> dialog() != null);
        choose("QQ卡片分享");
        toastExactly("未检测到手机QQ，已打开系统分享");
        Intent send = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text starts with the post's title and then its web address on the backend.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("欢迎来到帖信社区\n" + backend.url() + "post/1"));
        Uri card = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The card image is a rendered PNG served through the app's own provider under share/.
        assertEquals("content://com.ixronor.app.updatefiles/share/post_1.png", card.toString());
        assertTrue(d.getContentResolver().openInputStream(card).readAllBytes().length > 0); // (closing it needs java.io opened to Robolectric)
        // Each share raises the post's share_count by one.
        assertEquals(1, backend.find("posts", 1).optInt("share_count"));
    }

    @Test public void theAuthorEditsSeesTheHistoryAndDeletesThroughTheMenu() throws Exception {
        login("xiaoming");
        PostDetailActivity d = open(2);
        d.findViewById(R.id.manageButton).performClick();
        choose("编辑帖子");
        // null leaves the second input, the body, as it is, while the title and tags change.
        answer("记账小工具（更新）", null, "工具,记账");
        waitFor(() -> screen(d).contains("记账小工具（更新）"));
        assertTrue(screen(d).contains("#记账"));
        d.findViewById(R.id.manageButton).performClick();
        choose("编辑历史");
        waitFor(() -> "编辑历史".contentEquals(shadowOf(dialog()).getTitle()));
        // The history's first entry ends with the title from before the edit.
        assertTrue(shadowOf(dialog()).getItems()[0].toString().endsWith("分享一个记账小工具"));
        d.findViewById(R.id.manageButton).performClick();
        choose("删除到回收站");
        confirm();
        // Deleting to the recycle bin closes the screen and only marks the row deleted.
        waitFor(d::isFinishing);
        assertEquals("deleted", backend.find("posts", 2).optString("status"));
    }

    @Test public void aReaderReportsThePostAndBlocksItsAuthor() throws Exception {
        login("xiaoming");
        PostDetailActivity d = open(1);
        d.findViewById(R.id.manageButton).performClick();
        // A reader who is not the author gets four actions in this menu.
        assertEquals(4, shadowOf(dialog()).getItems().length);
        choose("举报帖子");
        answer("广告内容");
        waitFor(() -> backend.table("reports").size() == 1);
        settled(d);
        d.findViewById(R.id.manageButton).performClick();
        choose("屏蔽作者");
        waitFor(() -> backend.table("blocks").size() == 1);
        // A fresh home screen hides the blocked author's posts while others' posts still show.
        MainActivity main = start(MainActivity.class);
        waitFor(() -> screen(main).contains("分享一个记账小工具"));
        assertFalse(screen(main).contains("欢迎来到帖信社区"));
    }

    @Test public void theAuthorAddsAVideoThatPlaysInThePlayer() throws Exception {
        login("xiaoming");
        PostDetailActivity d = open(2);
        d.findViewById(R.id.manageButton).performClick();
        choose("添加附件/视频");
        Intent pick = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Twelve bytes, which is why the attachment row reads "12 B".
        byte[] clip = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'};
        shadowOf(d).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked(d, "clip.mp4", "video/mp4", clip)));
        waitFor(() -> screen(d).contains("视频 · clip.mp4 · 12 B"));
        click(d, "视频 · clip.mp4 · 12 B");
        VideoPlayerActivity player = next(d, VideoPlayerActivity.class);
        // The player's video URL serves back exactly the bytes that were picked.
        assertArrayEquals(clip, fetch(player.getIntent().getStringExtra("video_url")));
    }

    // ---- boards and publishing

    @Test public void aBoardListsItsPostsNewestFirstPageByPage() throws Exception {
        // Each post gets a later day, so 工具帖25 is the newest and 工具帖1 the oldest.
        for (int i = 1; i <= 25; i++) post(2, 2, "工具帖" + i, "内容" + i).put("created_at", String.format("2026-04-%02d 09:00:00", i));
        MainActivity main = start(MainActivity.class);
        click(main, "板块");
        waitFor(() -> findText(main.getWindow().getDecorView(), "软件分享") != null);
        click(main, "软件分享");
        ForumBoardActivity board = next(main, ForumBoardActivity.class);
        waitFor(() -> screen(board).contains("工具帖25"));
        scrollUntil(board, R.id.postScroll, "已经到底了");
        String s = screen(board);
        // 26 is the 25 new posts plus the seeded post on the same board.
        assertEquals(26, lines(s, "工具帖\\d+|分享一个记账小工具"));
        // "工具帖2\n" with its line end tells 工具帖2 apart from 工具帖20 to 工具帖25.
        assertTrue(s.indexOf("工具帖25\n") < s.indexOf("工具帖2\n") && s.indexOf("工具帖1\n") < s.indexOf("分享一个记账小工具"));
    }

    @Test public void aPostWithImageAndFilePublishedFromTheSheetShowsInItsBoardAndTheFeed() throws Exception {
        login("xiaoming");
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.plusButton).performClick();
        main.findViewById(R.id.quickPost).performClick();
        MomentPublishActivity pub = next(main, MomentPublishActivity.class);
        Spinner boards = pub.findViewById(R.id.boardSpinner);
        // Three boards means the board list has loaded; before that a selection would not stick.
        waitFor(() -> boards.getCount() == 3);
        assertFalse(screen(pub).contains("正在发布"));
        // Index 1 is the board the post must later show in, 软件分享.
        boards.setSelection(1);
        set(pub, R.id.postTitle, "我的桌面截图");
        set(pub, R.id.momentText, "配色是自己调的");
        set(pub, R.id.postTags, "美化，桌面");
        pub.findViewById(R.id.pickImage).performClick();
        Intent toPicker = shadowOf(pub).getNextStartedActivity();
        // The image picker is its own screen: it is built from the intent, its system pick is
        // answered, and its result is handed back to the publish screen by hand.
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, toPicker).setup().get();
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked(pub, "desk.png", "image/png", png())));
        shadowOf(pub).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The counter shows one image out of a limit of three.
        waitFor(() -> screen(pub).contains("已选择 1 / 3 张"));
        pub.findViewById(R.id.pickAttachment).performClick();
        shadowOf(pub).receiveResult(shadowOf(pub).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked(pub, "notes.txt", "text/plain", "配色参数".getBytes("UTF-8"))));
        pub.findViewById(R.id.publishButton).performClick();
        waitFor(pub::isFinishing);
        JSONObject p = backend.first("posts", "title", "我的桌面截图");
        assertEquals(1, p.getJSONArray("images").length());
        assertEquals("[\"美化\",\"桌面\"]", p.getJSONArray("tags").toString());
        assertEquals("notes.txt", backend.first("attachments", "post_id", p.optInt("id")).optString("name"));
        main.findViewById(R.id.tabHome).performClick();
        waitFor(() -> screen(main).contains("我的桌面截图"));
        click(main, "板块");
        waitFor(() -> findText(main.getWindow().getDecorView(), "软件分享") != null);
        click(main, "软件分享");
        ForumBoardActivity board = next(main, ForumBoardActivity.class);
        waitFor(() -> screen(board).contains("我的桌面截图"));
    }

    @Test public void aHelpPostPublishedWithABountyPutsItsPointsInThePool() throws Exception {
        login("xiaoming");
        MomentPublishActivity pub = start(MomentPublishActivity.class);
        waitFor(() -> ((Spinner) pub.findViewById(R.id.boardSpinner)).getCount() == 3);
        ((Spinner) pub.findViewById(R.id.postTypeSpinner)).setSelection(3);
        set(pub, R.id.postTitle, "手机收不到推送");
        set(pub, R.id.momentText, "试过重启也不行");
        set(pub, R.id.bountyPoints, "20");
        pub.findViewById(R.id.publishButton).performClick();
        waitFor(pub::isFinishing);
        int post = backend.first("posts", "title", "手机收不到推送").getInt("id");
        waitFor(() -> backend.first("bounties", "post_id", post) != null);
        assertEquals(20, backend.first("bounties", "post_id", post).optInt("points"));
        // The test expects user 2 to be left with 100 points after the 20 went into the pool.
        assertEquals(100, points(2));
    }

    @Test public void draftsStayLocallyAndInTheCloudAndABoardTemplateFillsTheBody() throws Exception {
        login("xiaoming");
        // The controller is kept so this screen can be paused and stopped later, which saves the
        // local draft.
        ActivityController<MomentPublishActivity> first = Robolectric.buildActivity(MomentPublishActivity.class).setup();
        MomentPublishActivity pub = first.get();
        Spinner boards = pub.findViewById(R.id.boardSpinner);
        waitFor(() -> boards.getCount() == 3);
        // Picking this board fills its template into the body and switches the type to 求助.
        boards.setSelection(2);
        EditText body = pub.findViewById(R.id.momentText);
        waitFor(() -> body.getText().toString().startsWith("【问题描述】"));
        assertEquals("求助", ((Spinner) pub.findViewById(R.id.postTypeSpinner)).getSelectedItem());
        set(pub, R.id.postTitle, "手机发热严重");
        pub.findViewById(R.id.cloudDraft).performClick();
        waitFor(() -> screen(pub).contains("云端草稿已同步"));
        JSONObject draft = backend.first("drafts", "user_id", 2);
        assertEquals("手机发热严重", draft.optString("title"));
        // Stopping the first screen leaves its draft for the next one, which restores it on open.
        first.pause().stop();
        MomentPublishActivity again = start(MomentPublishActivity.class);
        assertEquals("手机发热严重", ((EditText) again.findViewById(R.id.postTitle)).getText().toString());
        assertTrue(screen(again).contains("已恢复上次未发布的草稿"));
        // Opening with draft_json loads the cloud draft, and publishing it removes that draft row.
        MomentPublishActivity cloud = start(MomentPublishActivity.class, new Intent().putExtra("draft_json", draft.toString()));
        waitFor(() -> ((Spinner) cloud.findViewById(R.id.boardSpinner)).getSelectedItemPosition() == 2);
        cloud.findViewById(R.id.publishButton).performClick();
        waitFor(cloud::isFinishing);
        assertNull(backend.find("drafts", draft.optInt("id")));
        // The test expects this post to wait for review as pending.
        assertEquals("pending", backend.first("posts", "title", "手机发热严重").optString("status"));
    }

    // ---- my posts, bookmarks, review queue, profiles

    @Test public void aReviewerRejectsAndApprovesAndTheAuthorSeesTheResult() throws Exception {
        // Two pending posts by user 2, so the queue holds both.
        post(2, 3, "求推荐散热背夹", "夏天玩游戏太烫").put("status", "pending");
        post(2, 3, "路由器掉线怎么办", "每晚十点准时掉线").put("status", "pending");
        login("xiaoming");
        MyPostStatusActivity mine = fromProfile("我的帖子", MyPostStatusActivity.class);
        waitFor(() -> screen(mine).contains("求推荐散热背夹"));
        assertEquals(2, lines(screen(mine), "正在等待审核，通过后会自动公开。"));
        login("admin");
        ReviewQueueActivity queue = fromProfile("审核队列", ReviewQueueActivity.class);
        waitFor(() -> screen(queue).contains("路由器掉线怎么办"));
        // click takes the first matching button in tree order, so 求推荐散热背夹 is rejected and leaves
        // the queue.
        click(queue, "驳回");
        answer("请补充手机型号");
        waitFor(() -> !screen(queue).contains("求推荐散热背夹") && screen(queue).contains("路由器掉线怎么办"));
        click(queue, "通过");
        waitFor(() -> screen(queue).contains("暂无待审核帖子"));
        login("xiaoming");
        MyPostStatusActivity again = start(MyPostStatusActivity.class);
        waitFor(() -> screen(again).contains("审核说明：请补充手机型号"));
        assertTrue(screen(again).contains("已通过"));
        // One post_review event for each decision, the rejection and the approval.
        assertEquals(2, backend.where("events", "type", "post_review").size());
    }

    @Test public void bookmarksShowTheirFolderOpenThePostAndAreRemoved() throws Exception {
        login("xiaoming");
        // Inserted straight into the table before the screen opens, so the list shows it on its
        // first load.
        backend.insert("bookmarks", new JSONObject().put("post_id", 2).put("user_id", 2).put("folder", "工具箱").put("note", "备用").put("created_at", Backend.now()));
        BookmarksActivity list = fromProfile("我的收藏", BookmarksActivity.class);
        waitFor(() -> screen(list).contains("收藏夹：工具箱 · 备注：备用"));
        click(list, "分享一个记账小工具");
        assertEquals(2, shadowOf(list).getNextStartedActivity().getIntExtra("post_id", 0));
        click(list, "取消收藏");
        waitFor(() -> screen(list).contains("还没有收藏帖子"));
    }

    @Test public void aProfileFollowsAddsAFriendAndMessagesAFriend() throws Exception {
        login("xiaoming");
        PostDetailActivity d = open(1);
        click(d, "关注");
        waitFor(() -> screen(d).contains("已关注"));
        // The view showing "站" opens the author's profile.
        click(d, "站");
        UserProfileActivity profile = next(d, UserProfileActivity.class);
        waitFor(() -> screen(profile).contains("TA 的帖子"));
        assertTrue(screen(profile).contains("1 粉丝"));
        assertTrue(screen(profile).contains("欢迎来到帖信社区"));
        click(profile, "已关注");
        waitFor(() -> screen(profile).contains("0 粉丝"));
        click(profile, "加好友");
        waitFor(() -> screen(profile).contains("已申请"));
        // Accepted in the backend directly, since no screen here plays the other user.
        backend.first("friend_requests", "from_user_id", 2).put("status", "accepted");
        UserProfileActivity friend = start(UserProfileActivity.class, new Intent().putExtra("user_id", 1));
        waitFor(() -> screen(friend).contains("发消息"));
        click(friend, "发消息");
        assertEquals(1, shadowOf(friend).getNextStartedActivity().getIntExtra("friend_id", 0));
        // The test expects two events for user 1 from this flow.
        assertEquals(2, backend.where("events", "user_id", 1).size());
    }

    // ---- the server's rules

    @Test public void theServerKeepsRightsGatesPollsAndTheQueue() throws Exception {
        String ming = login("xiaoming").token();
        // A reader may neither edit nor delete someone else's post.
        refused("只有作者或管理员可以管理这个帖子", () -> ApiClient.postJson("community_v4.php", new JSONObject().put("action", "update_post").put("post_id", 1).put("title", "改掉"), ming));
        refused("只有作者或管理员可以管理这个帖子", () -> ApiClient.postJson("community_v4.php", new JSONObject().put("action", "delete_post").put("post_id", 1), ming));
        refused("没有审核帖子的权限", () -> ApiClient.get("review_queue.php?status=pending&page=1&per_page=20", ming));
        // A user who may review posts, used to show that this right does not extend to managing
        // posts.
        backend.insert("users", new JSONObject().put("username", "reviewer").put("can_review_posts", true));
        String reviewer = login("reviewer").token();
        refused("只有作者或管理员可以管理这个帖子", () -> ApiClient.postJson("community_v4.php", new JSONObject().put("action", "delete_post").put("post_id", 2), reviewer));
        // The gate and a poll that is already closed are set on the same post.
        JSONObject gated = post(1, 1, "内部资料", "解压密码是 7788").put("comment_to_view", true)
                .put("poll", new JSONObject().put("question", "好用吗").put("options", new JSONArray().put("好").put("不好")).put("closed", true));
        JSONObject item = ApiClient.get("post_detail.php?id=" + gated.optInt("id") + "&page=1&per_page=20", ming).getJSONObject("item");
        // Before commenting, the detail holds neither the text nor the poll, and is not marked
        // unlocked.
        assertFalse(item.has("text") || item.has("poll") || item.optBoolean("content_unlocked"));
        // The public board list also leaves out the gated post's excerpt; the gated post is the
        // first item here.
        assertFalse(ApiClient.get("moments.php?board_id=1&page=1&per_page=20", "").getJSONArray("items").getJSONObject(0).has("excerpt"));
        ApiClient.postJson("moment_comment.php", new JSONObject().put("moment_id", gated.optInt("id")).put("body", "看看"), ming);
        // Commenting unlocks the post, yet voting is still refused because the poll is closed.
        refused("投票已结束", () -> ApiClient.postJson("community_v4.php", new JSONObject().put("action", "vote").put("post_id", gated.optInt("id")).put("option_ids", new JSONArray().put(1)), ming));
        refused("评论内容不能为空", () -> ApiClient.postJson("moment_comment.php", new JSONObject().put("moment_id", 1).put("body", " "), ming));
        // After the comment the text comes back; record_view=0 keeps this read from counting as a
        // view.
        assertEquals("解压密码是 7788", ApiClient.get("post_detail.php?id=" + gated.optInt("id") + "&record_view=0", ming).getJSONObject("item").optString("text"));
    }
}
