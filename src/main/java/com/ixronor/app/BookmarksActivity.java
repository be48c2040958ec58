/*
 * Shows the signed-in user's bookmarked posts as cards in a scrolling list. Pages of 20 are
 * fetched from the bookmarks endpoint on a background thread. Each resume calls refresh, which
 * resets paging and loads page one. Scrolling near the bottom, or content shorter than the screen,
 * appends the next page. A single loading flag, set and cleared on the UI thread, makes page loads
 * and bookmark removal exclude each other. Worker threads post results back through runOnUiThread
 * runnables, and a successful removal reloads the list from page one.
 */
package com.ixronor.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookmarksActivity extends BaseActivity {
    private SessionManager session;
    private LinearLayout content;
    private ProgressBar progress;
    private ScrollView scroll;
    /**
     * Set before any request starts and cleared only by the UI-thread callbacks; while true,
     * refresh, loadPage, removeBookmark and both auto-load triggers do nothing.
     */
    private boolean loading;
    /**
     * Next page number to request, rewritten by render from the server's pagination data.
     */
    private int page = 1;
    /**
     * Once false, append loads stop until refresh sets it back to true.
     */
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);
        session = new SessionManager(this);
        content = (LinearLayout) findViewById(R.id.content);
        progress = (ProgressBar) findViewById(R.id.progress);
        scroll = (ScrollView) findViewById(R.id.bookmarkScroll);
        findViewById(R.id.back).setOnClickListener(new CloseClickListener());
        findViewById(R.id.refresh).setOnClickListener(new RefreshClickListener());
        scroll.setOnScrollChangeListener(new ScrollLoadListener());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a login, no load is attempted; the shared API error handler receives an
        // auth-expired error instead.
        if (!session.isLoggedIn()) {
            UiUtil.handleApiError(this, session, new ApiClient.AuthExpiredException("登录已失效"));
        } else {
            // Reloading on every resume picks up bookmark changes made while this screen was in
            // the background.
            refresh();
        }
    }

    private void refresh() {
        // A refresh during an in-flight request is dropped, not queued; the refresh button is also
        // disabled then.
        if (loading) return;
        page = 1;
        hasMore = true;
        // The list is cleared before the request starts, so the old cards vanish while page one
        // loads.
        content.removeAllViews();
        scroll.scrollTo(0, 0);
        loadPage(false);
    }

    private void loadPage(final boolean append) {
        // Append loads stop once the server reports no more pages, but a fresh load ignores
        // hasMore.
        if (loading || (append && !hasMore)) return;
        loading = true;
        setLoading(true);
        // The worker gets the page number as it is at this moment, not a live reference to the
        // field.
        final int requestPage = page;
        new Thread(new BookmarkPageLoader(requestPage, append)).start();
    }

    private void render(JSONArray items, JSONObject pagination, boolean append) {
        // A fresh render rebuilds the list, starting with the sync hint above the cards.
        if (!append) {
            content.removeAllViews();
            TextView hint = UiUtil.text(this, "收藏会同步到账号，在其他设备登录后仍可查看。", 14, getResources().getColor(R.color.muted));
            hint.setPadding(UiUtil.dp(this, 4), 0, UiUtil.dp(this, 4), UiUtil.dp(this, 12));
            content.addView(hint);
        }
        // The empty-state text appears only on a fresh load; an empty appended page adds nothing.
        if (items == null || items.length() == 0) {
            if (!append) {
                TextView empty = UiUtil.text(this, "还没有收藏帖子\n打开帖子详情，点击“收藏”即可加入", 16, getResources().getColor(R.color.muted));
                empty.setGravity(Gravity.CENTER);
                empty.setPadding(0, UiUtil.dp(this, 70), 0, UiUtil.dp(this, 70));
                content.addView(empty);
            }
        } else {
            for (int i = 0; i < items.length(); i++) {
                JSONObject post = items.optJSONObject(i);
                if (post == null) continue;
                addPost(post);
            }
        }
        // Missing pagination data counts as the last page.
        hasMore = pagination != null && pagination.optBoolean("has_more");
        // If the server reports page 2 with has_more true, page becomes 3. With has_more false it
        // stays 2, and later appends are blocked anyway.
        int currentPage = pagination == null ? page : pagination.optInt("page", page);
        page = hasMore ? currentPage + 1 : currentPage;
        // The end marker appears only when the final page had items, so an empty list shows only
        // the empty-state text.
        if (!hasMore && items != null && items.length() > 0) {
            TextView done = UiUtil.text(this, "已加载全部收藏", 12, getResources().getColor(R.color.muted));
            done.setGravity(Gravity.CENTER);
            done.setPadding(0, UiUtil.dp(this, 16), 0, UiUtil.dp(this, 24));
            content.addView(done);
        }
        // After each render, checks whether the cards still leave the viewport unfilled.
        autoFillIfNeeded();
    }

    private void addPost(final JSONObject post) {
        JSONObject board = post.optJSONObject("board");
        JSONObject author = post.optJSONObject("author");
        LinearLayout card = UiUtil.card(this);
        // The bookmark time falls back to created_at when bookmarked_at is absent.
        card.addView(UiUtil.text(this, (board == null ? "未分类" : board.optString("name", "未分类")) + " · 收藏于 " + post.optString("bookmarked_at", post.optString("created_at")), 12, getResources().getColor(R.color.accent)));
        String folder = post.optString("bookmark_folder", "默认收藏夹");
        String note = post.optString("bookmark_note");
        TextView folderView = UiUtil.text(this, "收藏夹：" + folder + (note.length() > 0 ? " · 备注：" + note : ""), 12, getResources().getColor(R.color.muted));
        folderView.setPadding(0, UiUtil.dp(this, 6), 0, 0);
        card.addView(folderView);
        TextView title = UiUtil.text(this, post.optString("title", "未命名帖子"), 19, getResources().getColor(R.color.text));
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(0, UiUtil.dp(this, 9), 0, 0);
        card.addView(title);
        String excerpt = post.optString("excerpt");
        if (excerpt.length() > 0) {
            TextView body = UiUtil.text(this, excerpt, 14, getResources().getColor(R.color.muted));
            body.setMaxLines(3);
            body.setPadding(0, UiUtil.dp(this, 7), 0, 0);
            card.addView(body);
        }
        // The image slot is added with a fixed 160 dp height before loading starts, so the card
        // does not resize when the picture arrives.
        if (post.optBoolean("has_image")) {
            String imageUrl = UiUtil.firstPostImageUrl(post);
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackgroundColor(getResources().getColor(R.color.panel2));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, UiUtil.dp(this, 160));
            params.setMargins(0, UiUtil.dp(this, 10), 0, 0);
            card.addView(image, params);
            UiUtil.loadImage(image, imageUrl);
        }
        TextView authorView = UiUtil.text(this, author == null ? "已注销用户" : author.optString("nickname", "已注销用户"), 12, getResources().getColor(R.color.muted));
        authorView.setPadding(0, UiUtil.dp(this, 9), 0, 0);
        card.addView(authorView);
        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setPadding(0, UiUtil.dp(this, 6), 0, 0);
        // The stats row takes weight 1, so the remove chip sits at the right end of the row.
        bottom.addView(UiUtil.postStatsRow(this, post), new LinearLayout.LayoutParams(0, -2, 1));
        TextView remove = UiUtil.text(this, "取消收藏", 13, getResources().getColor(R.color.danger));
        remove.setGravity(Gravity.CENTER);
        remove.setPadding(UiUtil.dp(this, 12), UiUtil.dp(this, 8), UiUtil.dp(this, 12), UiUtil.dp(this, 8));
        remove.setBackgroundResource(R.drawable.bg_chip);
        // Both listeners keep this post's JSON and read its id only when clicked.
        remove.setOnClickListener(new RemoveClickListener(post));
        bottom.addView(remove);
        card.addView(bottom);
        card.setOnClickListener(new OpenPostClickListener(post));
        UiUtil.enablePostCopy(card, post);
        UiUtil.liquidPress(card);
        content.addView(card);
    }

    /**
     * Removal shares the loading flag with paging, so it is ignored while a page loads and blocks
     * paging until the request finishes.
     */
    private void removeBookmark(final int postId) {
        if (loading) return;
        loading = true;
        setLoading(true);
        new Thread(new RemoveBookmarkTask(postId)).start();
    }

    // Loads the next page once layout is done if the content does not yet fill the screen.
    private void autoFillIfNeeded() {
        // Posting to the scroll view runs after the pending layout pass, so measured heights
        // include the cards just added.
        scroll.post(new AutoFillRunnable());
    }

    private void setLoading(boolean value) {
        progress.setVisibility(value ? View.VISIBLE : View.GONE);
        // The refresh button stays disabled for as long as the spinner shows.
        findViewById(R.id.refresh).setEnabled(!value);
    }

    class CloseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) { finish(); }
    }

    class RefreshClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) { refresh(); }
    }

    class ScrollLoadListener implements View.OnScrollChangeListener {
        @Override
        public void onScrollChange(View v, int x, int y, int oldX, int oldY) {
            // Only downward scrolls count, and only while no request runs and more pages exist.
            if (y <= oldY || loading || !hasMore || scroll.getChildCount() == 0) return;
            View child = scroll.getChildAt(0);
            // This is the distance from the viewport bottom to the content bottom. With content
            // bottom 3000 px, viewport 1800 px and y 1100, remaining is 100 px, under the 180 dp
            // threshold, so the next page loads.
            int remaining = child.getBottom() - (scroll.getHeight() + y);
            if (remaining <= UiUtil.dp(BookmarksActivity.this, 180)) loadPage(true);
        }
    }

    class BookmarkPageLoader implements Runnable {
        private final int requestPage;
        private final boolean append;

        BookmarkPageLoader(int requestPage, boolean append) {
            this.requestPage = requestPage;
            this.append = append;
        }

        @Override
        public void run() {
            try {
                // Requests 20 items for the captured page, authenticated with the session token.
                final JSONObject result = ApiClient.get("bookmarks.php?page=" + requestPage + "&per_page=20", session.token());
                runOnUiThread(new PageLoadedRunnable(result, append));
            } catch (Exception error) {
                runOnUiThread(new PageLoadErrorRunnable(error));
            }
        }

        class PageLoadedRunnable implements Runnable {
            private final JSONObject result;
            private final boolean append;

            PageLoadedRunnable(JSONObject result, boolean append) {
                this.result = result;
                this.append = append;
            }

            @Override
            public void run() {
                // The flag must be cleared before render, because the auto-fill check that render
                // schedules skips loading while the flag is set.
                loading = false;
                setLoading(false);
                render(result.optJSONArray("items"), result.optJSONObject("pagination"), append);
            }
        }

        class PageLoadErrorRunnable implements Runnable {
            private final Exception error;

            PageLoadErrorRunnable(Exception error) {
                this.error = error;
            }

            @Override
            public void run() {
                loading = false;
                setLoading(false);
                // Errors the shared handler does not take are shown as a long toast.
                if (!UiUtil.handleApiError(BookmarksActivity.this, session, error)) {
                    Toast.makeText(BookmarksActivity.this, UiUtil.safe(error), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    class RemoveClickListener implements View.OnClickListener {
        private final JSONObject post;

        RemoveClickListener(JSONObject post) {
            this.post = post;
        }

        @Override
        public void onClick(View v) {
            // optInt yields 0 when the post has no id.
            removeBookmark(post.optInt("id"));
        }
    }

    class OpenPostClickListener implements View.OnClickListener {
        private final JSONObject post;

        OpenPostClickListener(JSONObject post) {
            this.post = post;
        }

        @Override
        public void onClick(View v) {
            // The detail screen receives only the post id.
            startActivity(new Intent(BookmarksActivity.this, PostDetailActivity.class)
                    .putExtra("post_id", post.optInt("id")));
        }
    }

    class RemoveBookmarkTask implements Runnable {
        private final int postId;

        RemoveBookmarkTask(int postId) {
            this.postId = postId;
        }

        @Override
        public void run() {
            try {
                JSONObject body = new JSONObject();
                // Sends {"post_id": id} to the bookmark endpoint, which this screen treats as
                // removing the bookmark.
                body.put("post_id", postId);
                final JSONObject result = ApiClient.postJson("post_bookmark.php", body, session.token());
                runOnUiThread(new RemoveSucceededRunnable(result));
            } catch (Exception error) {
                runOnUiThread(new RemoveErrorRunnable(error));
            }
        }

        class RemoveSucceededRunnable implements Runnable {
            private final JSONObject result;

            RemoveSucceededRunnable(JSONObject result) {
                this.result = result;
            }

            @Override
            public void run() {
                loading = false;
                setLoading(false);
                // If the server sends no message, a default cancellation message is shown.
                Toast.makeText(BookmarksActivity.this, result.optString("message", "已取消收藏"), Toast.LENGTH_SHORT).show();
                // The flag is cleared first, since refresh would otherwise return at once; the
                // list is then reloaded from page one rather than dropping a single card.
                refresh();
            }
        }

        class RemoveErrorRunnable implements Runnable {
            private final Exception error;

            RemoveErrorRunnable(Exception error) {
                this.error = error;
            }

            @Override
            public void run() {
                loading = false;
                setLoading(false);
                if (!UiUtil.handleApiError(BookmarksActivity.this, session, error)) {
                    Toast.makeText(BookmarksActivity.this, UiUtil.safe(error), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    class AutoFillRunnable implements Runnable {
        @Override
        public void run() {
            // Loads more when the content is at most 80 dp taller than the viewport. With content
            // 1500 px and viewport 1800 px, the next page loads, and each render repeats the check
            // until the screen fills or hasMore is false.
            if (!loading && hasMore && scroll.getChildCount() != 0 && scroll.getChildAt(0).getMeasuredHeight() <= scroll.getHeight() + UiUtil.dp(BookmarksActivity.this, 80)) {
                loadPage(true);
            }
        }
    }
}
