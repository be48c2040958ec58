/*
 * Shows every download record from DownloadRecordStore as a card and keeps each card's status,
 * byte counts and progress bar in step with the system DownloadManager. rebuild reads the store
 * and creates one RowRef per record through buildRow. refreshRows then queries each download id
 * through query, writes the result into the row with updateRow, and totals running, finished and
 * failed downloads for the summary line. While the activity is resumed, a ticker posted on the
 * handler repeats refreshRows every 520 ms, and onPause and onDestroy remove it. Tapping a card
 * opens the file only once its download reports success.
 */
package com.ixronor.app.music;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixronor.app.BaseActivity;
import com.ixronor.app.R;

import java.util.ArrayList;
import java.util.Locale;

public class DownloadActivity extends BaseActivity {
    private LinearLayout list;
    private View empty;
    private TextView summary;
    private ImageLoader imageLoader;
    /**
     * Created together with the activity, so it posts to the thread that constructed it; the
     * ticker and all row updates run there.
     */
    private Handler handler = new Handler();
    /**
     * Holds one entry per card in list, in the order the store returned them; rebuild clears and
     * refills both together so indexes stay aligned.
     */
    private final ArrayList<RowRef> rows = new ArrayList<RowRef>();

    /**
     * A single shared instance, so removeCallbacks can cancel exactly the posts made with it.
     */
    private final Runnable ticker = new RowRefreshTicker();

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        configureSystemBars();
        setContentView(R.layout.music_activity_downloads);

        imageLoader = new ImageLoader(this);
        list = (LinearLayout) findViewById(R.id.downloadList);
        empty = (View) findViewById(R.id.downloadEmpty);
        summary = (TextView) findViewById(R.id.tvDownloadSummary);
        View back = (View) findViewById(R.id.btnBackDownloads);
        back.setOnClickListener(new BackClickListener());
        MotionUtil.attachPress(back);
        // Fills the list before the first frame is drawn; onResume rebuilds it again so records
        // added while away also appear.
        rebuild();
    }

    @Override protected void onResume() {
        super.onResume();
        // Re-reading the store picks up downloads added while paused, and removing before posting
        // keeps exactly one ticker chain alive.
        rebuild();
        handler.removeCallbacks(ticker);
        handler.post(ticker);
    }

    @Override protected void onPause() {
        // Stops the polling loop so no DownloadManager queries run while the screen is not in
        // front.
        handler.removeCallbacks(ticker);
        super.onPause();
    }

    @Override public void onBackPressed() {
        finishWithMotion();
    }

    private void finishWithMotion() {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void rebuild() {
        // Guards against a call made before onCreate has looked up the views.
        if (list == null) return;
        list.removeAllViews();
        rows.clear();
        ArrayList<DownloadRecordStore.Record> records = DownloadRecordStore.get(this);
        // The empty placeholder and the list are shown in turn, never both at once.
        empty.setVisibility(records.size() == 0 ? View.VISIBLE : View.GONE);
        list.setVisibility(records.size() == 0 ? View.GONE : View.VISIBLE);
        if (records.size() == 0) {
            summary.setText("已下载和正在下载的歌曲");
            return;
        }
        for (int i = 0; i < records.size(); i++) {
            RowRef row = buildRow(records.get(i));
            rows.add(row);
            // -1 is MATCH_PARENT; each card is 92 dp tall, with a 10 dp gap above every card
            // except the first.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(92));
            if (i > 0) lp.topMargin = dp(10);
            list.addView(row.root, lp);
        }
        // Fills each new row at once instead of leaving it blank until the next tick.
        refreshRows(true);
    }

    /**
     * Builds one card: a 64 dp cover, a text column (title, meta line, thin progress bar) and a 70
     * by 34 dp state badge. The meta, state and progress views are kept on the RowRef so that
     * updateRow can change them later without another lookup.
     */
    private RowRef buildRow(DownloadRecordStore.Record record) {
        RowRef row = new RowRef();
        row.record = record;

        LinearLayout card = new LinearLayout(this);
        row.root = card;
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(10), dp(9), dp(12), dp(9));
        card.setBackgroundResource(R.drawable.music_bg_download_item);
        if (Build.VERSION.SDK_INT >= 21) card.setElevation(dp(2));

        RoundImageView cover = new RoundImageView(this);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        card.addView(cover, new LinearLayout.LayoutParams(dp(64), dp(64)));
        // Without a cover URL, a tinted placeholder icon is padded 17 dp inward so it sits small
        // inside the 64 dp frame.
        if (record.coverUrl != null && record.coverUrl.length() > 0) {
            imageLoader.load(record.coverUrl, cover);
        } else {
            cover.setImageResource(R.drawable.music_ic_music);
            cover.setPadding(dp(17), dp(17), dp(17), dp(17));
            cover.setColorFilter(Color.rgb(132, 128, 138));
        }

        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setPadding(dp(13), 0, dp(8), 0);

        TextView name = new TextView(this);
        // An empty title falls back to the file name, and then to a fixed label, through
        // displayName.
        name.setText(record.name != null && record.name.length() != 0 ? record.name : displayName(record));
        name.setTextColor(Color.rgb(31, 30, 35));
        name.setTextSize(16);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(name, new LinearLayout.LayoutParams(-1, -2));

        row.meta = new TextView(this);
        row.meta.setTextColor(Color.rgb(126, 121, 132));
        row.meta.setTextSize(12);
        row.meta.setSingleLine(true);
        row.meta.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams metaLp = new LinearLayout.LayoutParams(-1, -2);
        metaLp.topMargin = dp(4);
        text.addView(row.meta, metaLp);

        row.progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A max of 1000 lets updateRow map each whole percent onto ten steps (42% becomes 420).
        row.progress.setMax(1000);
        if (Build.VERSION.SDK_INT >= 21) {
            row.progress.setProgressTintList(ColorStateList.valueOf(Color.rgb(86, 79, 99)));
            row.progress.setProgressBackgroundTintList(ColorStateList.valueOf(Color.rgb(228, 225, 232)));
        }
        LinearLayout.LayoutParams progressLp = new LinearLayout.LayoutParams(-1, dp(3));
        progressLp.topMargin = dp(7);
        text.addView(row.progress, progressLp);
        // Width 0 with weight 1 makes the text column take whatever width the cover and the badge
        // leave.
        card.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));

        row.state = new TextView(this);
        row.state.setGravity(Gravity.CENTER);
        row.state.setTextSize(11);
        row.state.setTextColor(Color.rgb(94, 89, 101));
        card.addView(row.state, new LinearLayout.LayoutParams(dp(70), dp(34)));

        card.setOnClickListener(new RowClickListener(record));
        MotionUtil.attachPress(card);
        return row;
    }

    /**
     * Queries the status at tap time instead of reading the row, so a download that has just
     * finished opens even before the next tick.
     */
    class RowClickListener implements View.OnClickListener {
        private final DownloadRecordStore.Record record;
        RowClickListener(DownloadRecordStore.Record record) { this.record = record; }
        public void onClick(View v) {
            Snapshot snapshot = query(record.downloadId);
            if (snapshot.status == DownloadManager.STATUS_SUCCESSFUL) openDownloaded(record);
        }
    }

    /**
     * Reschedules itself after every refresh, forming a loop that runs until its callbacks are
     * removed.
     */
    class RowRefreshTicker implements Runnable {
        public void run() {
            refreshRows(false);
            handler.postDelayed(this, 520);
        }
    }

    /**
     * Anything neither successful nor failed counts as running, including paused downloads and
     * unknown ids, which query reports as pending. Any running download gives the
     * running-plus-finished summary; otherwise finished downloads give a finished count; otherwise
     * failures alone give a fixed attention text. When all three counts are zero, the previous
     * summary text stays.
     */
    private void refreshRows(boolean force) {
        int running = 0;
        int finished = 0;
        int failed = 0;
        for (int i = 0; i < rows.size(); i++) {
            RowRef row = rows.get(i);
            Snapshot snapshot = query(row.record.downloadId);
            updateRow(row, snapshot);
            if (snapshot.status == DownloadManager.STATUS_SUCCESSFUL) {
                finished++;
            } else if (snapshot.status == DownloadManager.STATUS_FAILED) {
                failed++;
            } else {
                running++;
            }
        }
        if (rows.size() > 0 || force) {
            if (running > 0) {
                summary.setText(new StringBuffer()
                        .append(running).append(" 首正在下载")
                        .append(" · ").append(finished).append(" 首已完成").toString());
            } else if (finished > 0) {
                summary.setText(new StringBuffer()
                        .append(finished).append(" 首已下载到本地").toString());
            } else if (failed > 0) {
                summary.setText("下载任务需要处理");
            }
        }
    }

    private void updateRow(RowRef row, Snapshot snapshot) {
        if (row == null || snapshot == null) return;
        String artist = safe(row.record.artist);
        String quality = safe(row.record.quality);
        // Without an artist the quality alone is shown
        String details = quality;
        // With an artist, this gives "artist · quality", or just the artist when quality is empty;
        // for example, artist A and quality B give "A · B".
        if (artist.length() != 0) details = new StringBuffer().append(artist).append(quality.length() == 0 ? "" : " · " + quality).toString();
        String progress = progressText(snapshot);
        // A non-empty progress text is appended after one more separator, and an empty one adds
        // nothing.
        row.meta.setText(new StringBuffer()
                .append(details)
                .append(progress.length() == 0 ? "" : " · " + progress).toString());

        if (snapshot.status == DownloadManager.STATUS_SUCCESSFUL) {
            row.state.setText("已完成");
            row.state.setTextColor(Color.rgb(54, 110, 63));
            row.state.setBackgroundResource(R.drawable.music_bg_download_state_done);
            row.progress.setVisibility(View.GONE);
        } else if (snapshot.status == DownloadManager.STATUS_FAILED) {
            row.state.setText("失败");
            row.state.setTextColor(Color.rgb(150, 59, 59));
            row.state.setBackgroundResource(R.drawable.music_bg_download_state_failed);
            row.progress.setVisibility(View.GONE);
        } else {
            // Every status other than success, failure, paused or pending, including running, is
            // shown as downloading with the bar visible.
            row.state.setText(snapshot.status == DownloadManager.STATUS_PAUSED ? "已暂停" : (snapshot.status == DownloadManager.STATUS_PENDING ? "等待中" : "下载中"));
            row.state.setTextColor(Color.rgb(92, 87, 100));
            row.state.setBackgroundResource(R.drawable.music_bg_download_state_active);
            row.progress.setVisibility(View.VISIBLE);
            // An unknown size (percent -1) shows an empty bar; otherwise the percent is scaled to
            // the 1000 max, so 37% becomes 370.
            row.progress.setProgress(snapshot.percent < 0 ? 0 : snapshot.percent * 10);
        }
    }

    /**
     * The snapshot defaults to pending, with percent -1 and zero bytes. A missing service, a
     * non-positive id, no matching row or any query error all leave those defaults, so a download
     * that has been removed reads as pending.
     */
    private Snapshot query(long downloadId) {
        Snapshot snapshot = new Snapshot();
        snapshot.status = DownloadManager.STATUS_PENDING;
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null || downloadId <= 0) return snapshot;
        Cursor c = null;
        try {
            c = manager.query(new DownloadManager.Query().setFilterById(new long[]{downloadId}));
            if (c != null && c.moveToFirst()) {
                // If the status column were absent, getInt(-1) would throw; the catch below
                // absorbs it and the pending default stays.
                snapshot.status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                int soFar = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                int total = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                if (soFar >= 0) snapshot.bytes = c.getLong(soFar);
                if (total >= 0) snapshot.total = c.getLong(total);
                if (snapshot.total > 0) {
                    // Capped at 100; for example, 3,145,728 of 6,291,456 bytes gives 50. An
                    // unknown total (0 or negative) gives -1 instead.
                    snapshot.percent = (int) Math.min(100, snapshot.bytes * 100 / snapshot.total);
                } else {
                    snapshot.percent = -1;
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) try { c.close(); } catch (Exception ignored) { }
        }
        return snapshot;
    }

    /**
     * Success gives a fixed saved text, and a known total gives "done / total · percent", for
     * example 1,572,864 of 4,194,304 bytes gives "1.5 MB / 4.0 MB · 37%". Bytes alone give just
     * the size. Otherwise, pending gives a waiting text and other states give an empty string,
     * which updateRow drops along with its separator.
     */
    private String progressText(Snapshot snapshot) {
        if (snapshot.status == DownloadManager.STATUS_SUCCESSFUL) return "已保存到本地";
        if (snapshot.total > 0) {
            return new StringBuffer()
                    .append(formatBytes(snapshot.bytes)).append(" / ").append(formatBytes(snapshot.total))
                    .append(snapshot.percent >= 0 ? " · " + snapshot.percent + "%" : "").toString();
        }
        if (snapshot.bytes > 0) return formatBytes(snapshot.bytes);
        return snapshot.status == DownloadManager.STATUS_PENDING ? "等待系统下载" : "";
    }

    /**
     * Resolves the finished file's content Uri through DownloadManager and hands it to an app that
     * can view it, granting read permission. A null Uri is turned into an exception so that every
     * failure ends in the same toast.
     */
    private void openDownloaded(DownloadRecordStore.Record record) {
        try {
            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = manager == null ? null : manager.getUriForDownloadedFile(record.downloadId);
            if (uri == null) throw new Exception("文件地址不可用");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, safe(record.mime).length() == 0 ? "audio/*" : record.mime);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (Exception ignored) {
            Toast.makeText(this, "无法打开文件", Toast.LENGTH_SHORT).show();
        }
    }

    private String displayName(DownloadRecordStore.Record record) {
        String name = safe(record.fileName);
        return name.length() == 0 ? "已下载歌曲" : name;
    }

    /**
     * Uses 1024-based units. Below 1 MB it shows whole KB (512,000 bytes gives 500 KB). From 1 MB
     * to below 100 MB it shows one decimal (1,572,864 bytes gives 1.5 MB), and from 100 MB up it
     * shows whole MB. Locale.US keeps the decimal point a dot.
     */
    private String formatBytes(long bytes) {
        if (bytes <= 0) return "0 B";
        double mb = bytes / (1024.0 * 1024.0);
        if (mb >= 1) return mb >= 100 ? String.format(Locale.US, "%.0f MB", mb) : String.format(Locale.US, "%.1f MB", mb);
        return String.format(Locale.US, "%.0f KB", bytes / 1024.0);
    }

    /**
     * Colours the status and navigation bars light from API 21, and from API 23 asks for dark
     * status-bar icons so they stay readable on the light bar.
     */
    @SuppressWarnings("deprecation")
    private void configureSystemBars() {
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.rgb(249, 249, 251));
            getWindow().setNavigationBarColor(Color.rgb(249, 249, 251));
        }
        if (Build.VERSION.SDK_INT >= 23) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel; for example, 92 dp at density 2.75
     * gives 253.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
    private static String safe(String value) { return value == null ? "" : value; }

    @Override protected void onDestroy() {
        handler.removeCallbacks(ticker);
        // Runs after the ticker is removed, so no refresh is still queued when the loader shuts
        // down.
        if (imageLoader != null) imageLoader.shutdown();
        super.onDestroy();
    }

    /**
     * Holds the views of one card that refreshRows updates, paired with the record whose
     * downloadId it polls.
     */
    private static final class RowRef {
        LinearLayout root;
        DownloadRecordStore.Record record;
        TextView meta;
        TextView state;
        ProgressBar progress;
    }

    /**
     * A percent of -1 means the total size is unknown; query sets status before reading anything
     * else.
     */
    private static final class Snapshot {
        int status;
        int percent = -1;
        long bytes = 0L;
        long total = 0L;
    }
    class BackClickListener implements View.OnClickListener {
        public void onClick(View v) { finishWithMotion(); }
    }
}
