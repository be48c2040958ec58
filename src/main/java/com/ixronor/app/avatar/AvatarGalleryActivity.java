/*
 * Shows a three-column avatar grid in two modes: a category list, whose cells open a new instance
 * of this screen for that category, or a paged image list, whose cells open the image viewer.
 * onCreate checks the session, builds the view tree in code, then starts the category load or the
 * first image page depending on the intent's category id. Each load calls AvatarApi on a new
 * thread and posts a runnable back to the UI thread that appends to items and refreshes the
 * adapter. requestGeneration and showingCategories decide whether a posted result still applies,
 * and scrolling near the end fetches the next page.
 */
package com.ixronor.app.avatar;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixronor.app.BaseActivity;
import com.ixronor.app.ImageViewerActivity;
import com.ixronor.app.R;
import com.ixronor.app.SessionManager;
import com.ixronor.app.ToolGate;
import com.ixronor.app.UiUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AvatarGalleryActivity extends BaseActivity {
    /**
     * Rows requested per image page; a reply shorter than this ends paging by clearing hasMore.
     */
    private static final int PAGE_SIZE = 24;

    private final int accent = Color.parseColor("#FF4F61");
    /**
     * Rows currently bound by the adapter in either mode; only changed on the UI thread, since
     * loaders hand results over through runOnUiThread.
     */
    private final ArrayList<JSONObject> items = new ArrayList<JSONObject>();
    private GridView grid;
    private AvatarAdapter adapter;
    private ProgressBar progress;
    private TextView empty;
    private TextView categoryTab;
    private TextView latestTab;
    private View categoryLine;
    private View latestLine;
    /**
     * Empty on the top-level screen with tabs; non-empty when opened from a category cell, in
     * which case no tabs are built and only images load.
     */
    private String categoryId = "";
    private String categoryName = "";
    /**
     * Current mode, read by getView, the item listener and the scroll listener at the moment they
     * run, so one adapter serves both modes.
     */
    private boolean showingCategories = true;
    /**
     * loading blocks a second page request while one is in flight; hasMore stays false in category
     * mode so scrolling never pages categories; skip is the offset for the next image page.
     */
    private boolean loading;
    private boolean hasMore = true;
    private int skip;
    // Bumped on every new load so that results of outdated requests are ignored.
    private int requestGeneration;
    private int cellSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager session = new SessionManager(this);
        // Without a login the gate runs and the activity finishes before any view is built, so no
        // view field is set on that path.
        if (!session.isLoggedIn()) {
            ToolGate.require(this, session, "", "个性头像");
            finish();
            return;
        }
        // value turns a missing extra into an empty string, which the length checks below treat as
        // the top-level screen.
        categoryId = value(getIntent().getStringExtra("category_id"));
        categoryName = value(getIntent().getStringExtra("category_name"));
        showingCategories = categoryId.length() == 0;
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(Color.parseColor("#F7FBFD"));
            getWindow().setNavigationBarColor(Color.WHITE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        buildPage();
        if (categoryId.length() > 0) loadImages(true);
        else loadCategories();
    }

    private void buildPage() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#F7FBFD"));
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        root.addView(content, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(UiUtil.dp(this, 12), UiUtil.dp(this, 12), UiUtil.dp(this, 18), UiUtil.dp(this, 8));
        ImageView back = new ImageView(this);
        back.setImageResource(R.drawable.ic_back);
        back.setPadding(UiUtil.dp(this, 11), UiUtil.dp(this, 11), UiUtil.dp(this, 11), UiUtil.dp(this, 11));
        back.setColorFilter(Color.parseColor("#12171A"));
        top.addView(back, new LinearLayout.LayoutParams(UiUtil.dp(this, 52), UiUtil.dp(this, 52)));
        // Category screens show the passed name, falling back to a fixed label when it is blank;
        // the top-level screen uses its own title.
        TextView title = label(categoryId.length() > 0 ? (categoryName.length() > 0 ? categoryName : "个性头像") : "头像大全", 28, Color.parseColor("#12171A"));
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(UiUtil.dp(this, 8), 0, 0, 0);
        top.addView(title, new LinearLayout.LayoutParams(0, UiUtil.dp(this, 64), 1));
        content.addView(top, new LinearLayout.LayoutParams(-1, UiUtil.dp(this, 84)));
        back.setOnClickListener(new BackClickListener());
        // Tabs exist only on the top-level screen, so the tab and line fields stay null on
        // category screens; selectTab is only reached through these tab listeners.
        if (categoryId.length() == 0) {
            LinearLayout tabs = new LinearLayout(this);
            tabs.setOrientation(LinearLayout.HORIZONTAL);
            tabs.setPadding(UiUtil.dp(this, 22), 0, UiUtil.dp(this, 22), 0);
            LinearLayout firstTab = tab("头像分类", true);
            // tab puts the label at child 0 and the underline at child 1, and these casts rely on
            // that order.
            categoryTab = (TextView) firstTab.getChildAt(0);
            categoryLine = firstTab.getChildAt(1);
            LinearLayout secondTab = tab("最新图片", false);
            latestTab = (TextView) secondTab.getChildAt(0);
            latestLine = secondTab.getChildAt(1);
            tabs.addView(firstTab, new LinearLayout.LayoutParams(UiUtil.dp(this, 96), UiUtil.dp(this, 62)));
            LinearLayout.LayoutParams latest = new LinearLayout.LayoutParams(UiUtil.dp(this, 96), UiUtil.dp(this, 62));
            latest.leftMargin = UiUtil.dp(this, 8);
            tabs.addView(secondTab, latest);
            content.addView(tabs, new LinearLayout.LayoutParams(-1, UiUtil.dp(this, 62)));
            firstTab.setOnClickListener(new CategoryTabClickListener());
            secondTab.setOnClickListener(new LatestTabClickListener());
            View divider = new View(this);
            divider.setBackgroundColor(Color.parseColor("#18000000"));
            content.addView(divider, new LinearLayout.LayoutParams(-1, 1));
        }
        int outer = UiUtil.dp(this, 10);
        int gap = UiUtil.dp(this, 5);
        // Example: a 1080 px wide screen at density 3 gives outer 30 and gap 15, so (1080 - 60 -
        // 60) / 3 = 320 px per cell. It is fixed here and reused by createCell for every cell.
        cellSize = (getResources().getDisplayMetrics().widthPixels - outer * 2 - gap * 4) / 3;
        grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setColumnWidth(cellSize);
        grid.setHorizontalSpacing(gap);
        grid.setVerticalSpacing(gap);
        grid.setPadding(outer, UiUtil.dp(this, 10), outer, UiUtil.dp(this, 22));
        grid.setClipToPadding(false);
        grid.setStretchMode(GridView.NO_STRETCH);
        grid.setSelector(android.R.color.transparent);
        grid.setOverScrollMode(View.OVER_SCROLL_NEVER);
        adapter = new AvatarAdapter();
        grid.setAdapter(adapter);
        content.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        grid.setOnScrollListener(new LoadMoreScrollListener());
        // Added after content, so the spinner and the empty label are drawn over the grid in the
        // centre of the root frame.
        progress = new ProgressBar(this);
        root.addView(progress, new FrameLayout.LayoutParams(UiUtil.dp(this, 46), UiUtil.dp(this, 46), Gravity.CENTER));
        empty = label("", 15, Color.parseColor("#7D858B"));
        empty.setGravity(Gravity.CENTER);
        empty.setVisibility(View.GONE);
        FrameLayout.LayoutParams emptyPadding = new FrameLayout.LayoutParams(-1, UiUtil.dp(this, 120), Gravity.CENTER);
        emptyPadding.leftMargin = UiUtil.dp(this, 24);
        emptyPadding.rightMargin = UiUtil.dp(this, 24);
        root.addView(empty, emptyPadding);
        setContentView(root);
    }

    private LinearLayout tab(String text, boolean active) {
        LinearLayout wrapper = new LinearLayout(this);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView label = label(text, 16, active ? accent : Color.parseColor("#4D555A"));
        label.setGravity(Gravity.CENTER);
        wrapper.addView(label, new LinearLayout.LayoutParams(-1, 0, 1));
        View line = new View(this);
        line.setBackgroundColor(accent);
        line.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
        wrapper.addView(line, new LinearLayout.LayoutParams(-1, UiUtil.dp(this, 3)));
        return wrapper;
    }

    private void showCategories() {
        // A repeated tap on the active tab does nothing. The generation bump makes any in-flight
        // image page be dropped when it arrives.
        if (showingCategories) return;
        requestGeneration += 1;
        loading = false;
        showingCategories = true;
        selectTab(true);
        loadCategories();
    }

    private void showLatest() {
        // Leaving category mode also makes a late category reply fail its showingCategories check;
        // the first page is then requested with the empty category id.
        if (!showingCategories) return;
        requestGeneration += 1;
        loading = false;
        showingCategories = false;
        selectTab(false);
        loadImages(true);
    }

    private void selectTab(boolean categorySelected) {
        categoryTab.setTextColor(categorySelected ? accent : Color.parseColor("#4D555A"));
        latestTab.setTextColor(categorySelected ? Color.parseColor("#4D555A") : accent);
        categoryLine.setVisibility(categorySelected ? View.VISIBLE : View.INVISIBLE);
        latestLine.setVisibility(categorySelected ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Clears the grid, scrolls back to the top and hides any retry message; callers handle the
     * spinner themselves.
     */
    private void resetItems() {
        items.clear();
        adapter.notifyDataSetChanged();
        grid.setSelection(0);
        empty.setVisibility(View.GONE);
    }

    private void loadCategories() {
        // Pre-increments the generation so only this request's reply matches; hasMore false keeps
        // the scroll listener from calling loadImages while categories show.
        int token = ++requestGeneration;
        loading = true;
        hasMore = false;
        resetItems();
        progress.setVisibility(View.VISIBLE);
        new Thread(new CategoryLoader(token)).start();
    }

    private void loadImages(boolean reset) {
        // A reset invalidates any page still in flight and clears loading, so the request below is
        // not blocked by it.
        if (reset) {
            requestGeneration += 1;
            loading = false;
            skip = 0;
            hasMore = true;
            resetItems();
        }
        // Without a reset this is a load-more call, skipped while a page is loading or after a
        // short page ended paging.
        if (loading || !hasMore) return;
        loading = true;
        // Copied before the thread starts so the loader keeps this moment's offset, category and
        // generation even if the fields change later.
        int token = requestGeneration;
        int requestSkip = skip;
        String type = categoryId;
        // The centre spinner appears only for the first page; later pages load without it.
        if (requestSkip == 0) progress.setVisibility(View.VISIBLE);
        new Thread(new AvatarPageLoader(type, requestSkip, token)).start();
    }

    private Cell createCell() {
        Cell cell = new Cell();
        cell.root = new FrameLayout(this);
        cell.root.setBackgroundResource(R.drawable.bg_avatar_grid_placeholder);
        cell.root.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
        // Clips the image to the outline of the placeholder background.
        if (Build.VERSION.SDK_INT >= 21) cell.root.setClipToOutline(true);
        UiUtil.liquidPress(cell.root);
        cell.image = new ImageView(this);
        cell.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cell.root.addView(cell.image, new FrameLayout.LayoutParams(-1, -1));
        cell.name = label("", 17, Color.WHITE);
        cell.name.setTypeface(Typeface.DEFAULT_BOLD);
        cell.name.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        cell.name.setPadding(UiUtil.dp(this, 10), 0, UiUtil.dp(this, 8), UiUtil.dp(this, 9));
        cell.name.setBackgroundResource(R.drawable.bg_avatar_label_gradient);
        // The name overlay fills the cell, with its text anchored bottom-left over the gradient
        // background.
        cell.root.addView(cell.name, new FrameLayout.LayoutParams(-1, -1));
        return cell;
    }

    /**
     * Reuses the empty label as a tap target; each call replaces its listener, so the flag picks
     * which loader a tap restarts.
     */
    private void showRetry(String text, boolean categories) {
        empty.setText(text);
        empty.setVisibility(View.VISIBLE);
        empty.setOnClickListener(new RetryClickListener(categories));
    }

    private TextView label(String text, int size, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * Null becomes empty and surrounding whitespace is dropped, so a blank extra counts as absent.
     */
    private static String value(String text) { return text == null ? "" : text.trim(); }

    /**
     * View holder stored as the cell root's tag so recycled views skip createCell.
     */
    private static final class Cell {
        FrameLayout root;
        ImageView image;
        TextView name;
    }

    private final class AvatarAdapter extends BaseAdapter {
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int position) { return items.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            Cell cell;
            View view = convertView;
            // A recycled view is reused only if it carries a Cell tag; otherwise a new cell is
            // built and tagged.
            if (view instanceof FrameLayout && view.getTag() instanceof Cell) cell = (Cell) view.getTag();
            else {
                cell = createCell();
                view = cell.root;
                view.setTag(cell);
            }
            final JSONObject row = items.get(position);
            final String original = AvatarApi.originalUrl(row);
            // Clears the old picture first so a recycled cell does not briefly show another row's
            // image while the thumbnail loads.
            cell.image.setImageDrawable(null);
            cell.image.setBackgroundColor(Color.parseColor("#E8EEF1"));
            UiUtil.loadImage(cell.image, AvatarApi.thumbnailUrl(row));
            if (showingCategories) {
                cell.name.setVisibility(View.VISIBLE);
                cell.name.setText(row.optString("name", "头像"));
            } else cell.name.setVisibility(View.GONE);
            // A new listener per bind captures this row; the mode is checked at tap time, not
            // here.
            view.setOnClickListener(new ItemClickListener(row, original));
            return view;
        }
    }

    private final class CategoryLoader implements Runnable {
        private final int generation;
        CategoryLoader(int generation) { this.generation = generation; }
        @Override public void run() {
            // Runs off the UI thread; any Exception from the API call becomes a failure runnable
            // carrying the same generation.
            try {
                final JSONArray array = AvatarApi.categories();
                runOnUiThread(new CategoriesLoadedRunnable(generation, array));
            } catch (Exception ignored) {
                runOnUiThread(new CategoriesFailedRunnable(generation));
            }
        }
    }

    private final class AvatarPageLoader implements Runnable {
        private final String requestedCategory;
        private final int requestedSkip;
        private final int generation;
        AvatarPageLoader(String category, int skip, int generation) {
            requestedCategory = category; requestedSkip = skip; this.generation = generation;
        }
        @Override public void run() {
            try {
                final JSONArray array = AvatarApi.avatars(requestedCategory, requestedSkip, PAGE_SIZE);
                runOnUiThread(new AvatarPageLoadedRunnable(generation, array, requestedSkip));
            } catch (Exception ignored) {
                runOnUiThread(new AvatarPageFailedRunnable(generation));
            }
        }
    }

    private final class CategoriesLoadedRunnable implements Runnable {
        private final int generation;
        private final JSONArray rows;
        CategoriesLoadedRunnable(int generation, JSONArray rows) {
            this.generation = generation; this.rows = rows;
        }
        @Override public void run() {
            // Dropped when a newer load has started or the user switched to the image tab before
            // the reply arrived. Null or non-object entries are skipped when appending.
            if (generation != requestGeneration || !showingCategories) return;
            loading = false; progress.setVisibility(View.GONE);
            for (int i = 0; i < rows.length(); i++) if (rows.optJSONObject(i) != null) items.add(rows.optJSONObject(i));
            adapter.notifyDataSetChanged();
            if (items.isEmpty()) showRetry("暂无头像分类，点击重试", true);
        }
    }

    private final class CategoriesFailedRunnable implements Runnable {
        private final int generation;
        CategoriesFailedRunnable(int generation) { this.generation = generation; }
        @Override public void run() {
            // Checks only the generation; a tab switch bumps it, so a stale failure is still
            // dropped.
            if (generation != requestGeneration) return;
            loading = false; progress.setVisibility(View.GONE);
            showRetry("分类加载失败，点击重试", true);
        }
    }

    private final class AvatarPageLoadedRunnable implements Runnable {
        private final int generation;
        private final JSONArray rows;
        private final int requestedSkip;
        AvatarPageLoadedRunnable(int generation, JSONArray rows, int requestedSkip) {
            this.generation = generation; this.rows = rows; this.requestedSkip = requestedSkip;
        }
        @Override public void run() {
            // Dropped when a newer load has started or category mode was entered meanwhile.
            if (generation != requestGeneration || showingCategories) return;
            loading = false; progress.setVisibility(View.GONE);
            for (int i = 0; i < rows.length(); i++) if (rows.optJSONObject(i) != null) items.add(rows.optJSONObject(i));
            // Example: a reply to skip 24 with 24 rows sets skip to 48 and keeps hasMore true; 10
            // rows sets skip to 34 and ends paging. The offset counts every entry, including ones
            // skipped as non-objects.
            skip = requestedSkip + rows.length();
            hasMore = rows.length() >= PAGE_SIZE;
            adapter.notifyDataSetChanged();
            if (items.isEmpty()) showRetry("暂无图片，点击刷新", false);
        }
    }

    private final class AvatarPageFailedRunnable implements Runnable {
        private final int generation;
        AvatarPageFailedRunnable(int generation) { this.generation = generation; }
        @Override public void run() {
            if (generation != requestGeneration) return;
            loading = false; progress.setVisibility(View.GONE);
            // A failed later page keeps the rows shown and leaves hasMore unchanged, so the next
            // scroll near the end retries; only an empty grid gets the retry message.
            if (items.isEmpty()) showRetry("图片加载失败，点击重试", false);
        }
    }

    private final class RetryClickListener implements View.OnClickListener {
        private final boolean categories;
        RetryClickListener(boolean categories) { this.categories = categories; }
        @Override public void onClick(View v) {
            empty.setVisibility(View.GONE);
            if (categories) loadCategories();
            else loadImages(true);
        }
    }

    private final class ItemClickListener implements View.OnClickListener {
        private final JSONObject row;
        private final String original;
        ItemClickListener(JSONObject row, String original) {
            this.row = row;
            this.original = original;
        }
        @Override public void onClick(View v) {
            if (showingCategories) {
                // In category mode the row's _id and name open a new instance of this screen,
                // which then loads that category's images.
                startActivity(new Intent(AvatarGalleryActivity.this, AvatarGalleryActivity.class)
                        .putExtra("category_id", row.optString("_id", ""))
                        .putExtra("category_name", row.optString("name", "个性头像")));
            } else if (original.length() > 0) {
                // In image mode the viewer opens only when the row yields a non-empty original
                // URL, passed as both url and direct_url.
                Intent intent = new Intent(AvatarGalleryActivity.this, ImageViewerActivity.class);
                intent.putExtra("url", original);
                intent.putExtra("direct_url", original);
                intent.putExtra("title", "图片预览");
                intent.putExtra("avatar_mode", true);
                startActivity(intent);
            }
        }
    }

    private final class BackClickListener implements View.OnClickListener {
        @Override public void onClick(View v) { finish(); }
    }

    private final class CategoryTabClickListener implements View.OnClickListener {
        @Override public void onClick(View v) { showCategories(); }
    }

    private final class LatestTabClickListener implements View.OnClickListener {
        @Override public void onClick(View v) { showLatest(); }
    }

    private final class LoadMoreScrollListener implements AbsListView.OnScrollListener {
        @Override public void onScrollStateChanged(AbsListView view, int scrollState) {}
        @Override public void onScroll(AbsListView view, int first, int visible, int total) {
            // Example: with total 48, first 36 and visible 6, 42 >= 40 so the next page is
            // requested; total > 0 skips the call before anything has loaded.
            if (!showingCategories && !loading && hasMore && total > 0 && first + visible >= total - 8) loadImages(false);
        }
    }
}
