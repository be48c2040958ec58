package com.ixronor.app.music;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixronor.app.BaseActivity;
import com.ixronor.app.R;

import java.util.ArrayList;

/**
 * A ranking, playlist or artist with its songs (built in code). String extras: kind
 * ("ranking"/"playlist"/"artist"), id, title, image, description, author. The info fetched from
 * the source fills what the extras leave empty. Rows play the list from there; their download
 * buttons open the quality sheet.
 */
public class MusicDetailActivity extends BaseActivity {
    private String kind;
    private String id;
    private ImageLoader loader;
    private MusicMiniBar miniBar;
    private ListView list;
    private RoundImageView cover;
    private TextView titleView, authorView, descriptionView, stateView, playAll;
    private final ArrayList<Song> songs = new ArrayList<Song>();
    private SongAdapter adapter;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 23) getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        kind = extra("kind");
        if (kind.length() == 0) kind = "ranking";
        id = extra("id");
        loader = new ImageLoader(this);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(245, 250, 253));

        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.VERTICAL);
        head.addView(MusicUi.header(this, extra("title")), new LinearLayout.LayoutParams(-1, dp(58)));
        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.HORIZONTAL);
        info.setPadding(0, dp(8), 0, dp(12));
        cover = new RoundImageView(this);
        cover.setCornerRadiusDp("artist".equals(kind) ? 60 : 20);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        info.addView(cover, new LinearLayout.LayoutParams(dp(120), dp(120)));
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(14), dp(4), 0, 0);
        titleView = MusicUi.text(this, extra("title"), 20, Color.rgb(20, 28, 32), true);
        titleView.setMaxLines(2);
        texts.addView(titleView);
        authorView = MusicUi.text(this, extra("author"), 13, Color.rgb(14, 132, 148), false);
        authorView.setPadding(0, dp(4), 0, 0);
        texts.addView(authorView);
        descriptionView = MusicUi.text(this, extra("description"), 13, Color.rgb(112, 126, 132), false);
        descriptionView.setMaxLines(3);
        descriptionView.setEllipsize(TextUtils.TruncateAt.END);
        descriptionView.setPadding(0, dp(6), 0, 0);
        texts.addView(descriptionView);
        info.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f));
        head.addView(info);
        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        playAll = MusicUi.text(this, "播放全部", 15, Color.WHITE, true);
        playAll.setGravity(Gravity.CENTER);
        playAll.setBackground(MusicUi.round(getResources().getColor(R.color.music_accent), 20, this));
        playAll.setOnClickListener(new PlayAllClickListener());
        MotionUtil.attachPress(playAll);
        actions.addView(playAll, new LinearLayout.LayoutParams(dp(120), dp(40)));
        stateView = MusicUi.text(this, "", 13, Color.rgb(112, 126, 132), false);
        stateView.setPadding(dp(14), 0, 0, 0);
        stateView.setOnClickListener(new RetryClickListener());
        actions.addView(stateView, new LinearLayout.LayoutParams(0, -2, 1f));
        head.addView(actions, new LinearLayout.LayoutParams(-1, -2));

        list = new ListView(this);
        list.setDivider(null);
        list.setClipToPadding(false);
        list.setPadding(dp(14), dp(2), dp(14), dp(100));
        list.addHeaderView(head, null, false);
        adapter = new SongAdapter(this, songs, loader, new RowDownloadListener());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new SongClickListener());
        root.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        miniBar = new MusicMiniBar(this);
        FrameLayout.LayoutParams miniParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(62), Gravity.BOTTOM | Gravity.LEFT);
        miniParams.setMargins(dp(12), 0, dp(12), dp(10));
        root.addView(miniBar, miniParams);
        setContentView(root);
        loader.load(extra("image"), cover);
        loadData();
    }

    private String extra(String key) {
        String value = getIntent().getStringExtra(key);
        return value == null ? "" : value;
    }

    private void loadData() {
        stateView.setText("正在加载歌曲…");
        new Thread(new DetailLoadTask()).start();
    }

    private void play(int index) {
        if (index < 0 || index >= songs.size()) return;
        MusicPlayerEngine.get(this).setQueue(new ArrayList<Song>(songs), index);
        MotionUtil.pop(miniBar);
    }

    @Override protected void onResume() { super.onResume(); if (miniBar != null) miniBar.attach(); }

    @Override protected void onPause() { if (miniBar != null) MusicPlayerEngine.get(this).removeListener(miniBar); super.onPause(); }

    @Override protected void onDestroy() { if (loader != null) loader.shutdown(); if (miniBar != null) miniBar.detach(); super.onDestroy(); }

    private int dp(int value) { return MusicUi.dp(this, value); }

    /** Info failures are ignored (the extras stay); a songs failure shows the retry text. */
    private class DetailLoadTask implements Runnable {
        @Override public void run() {
            String[] info = new String[]{"", "", "", ""};
            try {
                if ("playlist".equals(kind)) { MusicCatalogApi.Playlist p = MusicCatalogApi.playlistInfo(id); info = new String[]{p.name, p.image, p.description, p.author}; }
                else if ("artist".equals(kind)) { MusicCatalogApi.Artist a = MusicCatalogApi.artistInfo(id); info = new String[]{a.name, a.image, a.info, a.songCount > 0 ? a.songCount + " 首歌曲" : ""}; }
                else { MusicCatalogApi.Ranking r = MusicCatalogApi.rankingInfo(id); info = new String[]{r.name, r.image, r.description, r.section}; }
            } catch (Exception ignored) {}
            try {
                ArrayList<Song> result = "playlist".equals(kind) ? MusicCatalogApi.playlistSongs(id) : "artist".equals(kind) ? MusicCatalogApi.artistSongs(id, 1, 100) : MusicCatalogApi.rankingSongs(id);
                runOnUiThread(new ApplyResultRunnable(info, result));
            } catch (Exception e) {
                runOnUiThread(new ApplyResultRunnable(info, null));
            }
        }
    }

    private class ApplyResultRunnable implements Runnable {
        private final String[] info;
        private final ArrayList<Song> result;
        ApplyResultRunnable(String[] info, ArrayList<Song> result) { this.info = info; this.result = result; }
        @Override public void run() {
            if (isFinishing()) return;
            if (titleView.getText().length() == 0) titleView.setText(info[0]);
            if (extra("image").length() == 0 && info[1].length() > 0) loader.load(info[1], cover);
            if (descriptionView.getText().length() == 0) descriptionView.setText(info[2]);
            if (authorView.getText().length() == 0) authorView.setText(info[3]);
            if (result == null) { stateView.setText("加载失败，点击重试"); return; }
            songs.clear();
            songs.addAll(result);
            adapter.notifyDataSetChanged();
            stateView.setText(songs.size() > 0 ? "共 " + songs.size() + " 首" : "暂无歌曲");
        }
    }

    private class RetryClickListener implements View.OnClickListener {
        @Override public void onClick(View v) { if ("加载失败，点击重试".contentEquals(stateView.getText())) loadData(); }
    }

    private class PlayAllClickListener implements View.OnClickListener {
        @Override public void onClick(View v) { play(0); }
    }

    private class SongClickListener implements AdapterView.OnItemClickListener {
        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) { play(position - list.getHeaderViewsCount()); }
    }

    private class RowDownloadListener implements SongAdapter.DownloadClickListener {
        @Override public void onDownloadClick(Song song) { MusicDownloadHelper.show(MusicDetailActivity.this, song); }
    }
}
