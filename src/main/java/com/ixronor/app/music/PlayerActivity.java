package com.ixronor.app.music;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixronor.app.BaseActivity;
import com.ixronor.app.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The full player sheet: cover over a blurred backdrop, progress, previous/play/next, volume,
 * lyrics that follow the song, and the queue with repeat-one. Int extras sheet_start_x/_y/_w/_h
 * (the mini player's screen rectangle) let it grow from there; without them it slides up.
 */
public class PlayerActivity extends BaseActivity implements MusicPlayerEngine.Listener {
    private static final Pattern LRC_TIME = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d+))?\\]");
    private static final int MODE_COVER = 0, MODE_LYRICS = 1, MODE_QUEUE = 2;

    private MusicPlayerEngine engine;
    private ImageLoader imageLoader;
    private AudioManager audioManager;
    private View root, queueHost;
    private ScrollView lyricsScroll;
    private ImageView backdrop, cover, btnPlay, btnRepeat;
    private TextView title, artist, current, duration, queueCount, lyrics;
    private SeekBar seek, volume;
    private final ArrayList<Song> queue = new ArrayList<Song>();
    private SongAdapter queueAdapter;
    private String shownSongId = "";
    private String parsedLyric = null;
    private final ArrayList<Long> lyricTimes = new ArrayList<Long>();
    private final ArrayList<String> lyricLines = new ArrayList<String>();
    private int lyricIndex = -2;
    private boolean seeking = false;
    private int mode = MODE_COVER;
    private final Handler handler = new Handler();
    private final Runnable ticker = new ProgressTicker();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_activity_player);
        engine = MusicPlayerEngine.get(this);
        imageLoader = new ImageLoader(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        root = findViewById(R.id.playerRoot);
        backdrop = (ImageView) findViewById(R.id.ivBackdrop);
        cover = (ImageView) findViewById(R.id.ivPlayerCover);
        title = (TextView) findViewById(R.id.tvPlayerTitle);
        artist = (TextView) findViewById(R.id.tvPlayerArtist);
        seek = (SeekBar) findViewById(R.id.playerSeek);
        current = (TextView) findViewById(R.id.tvPlayerCurrent);
        duration = (TextView) findViewById(R.id.tvPlayerDuration);
        btnPlay = (ImageView) findViewById(R.id.btnPlayerPlay);
        volume = (SeekBar) findViewById(R.id.volumeSeek);
        queueHost = findViewById(R.id.queueModeHost);
        queueCount = (TextView) findViewById(R.id.tvQueueCount);
        btnRepeat = (ImageView) findViewById(R.id.btnQueueRepeat);
        lyricsScroll = (ScrollView) findViewById(R.id.lyricsScroll);
        lyrics = (TextView) findViewById(R.id.tvLyricsFull);
        ListView queueList = (ListView) findViewById(R.id.queueList);
        queueAdapter = new SongAdapter(this, queue, imageLoader, new DownloadListener());
        queueList.setAdapter(queueAdapter);
        queueList.setOnItemClickListener(new QueueItemClickListener());

        bindClick(R.id.btnDown, new CloseClickListener());
        bindClick(R.id.btnDownload, new DownloadClickListener());
        bindClick(R.id.btnPrev, new PrevClickListener());
        bindClick(R.id.btnPlayerPlay, new PlayClickListener());
        bindClick(R.id.btnNext, new NextClickListener());
        bindClick(R.id.btnLyricsMode, new ModeClickListener(MODE_LYRICS));
        bindClick(R.id.btnQueue, new ModeClickListener(MODE_QUEUE));
        bindClick(R.id.btnQueueRepeat, new RepeatClickListener());
        seek.setOnSeekBarChangeListener(new ProgressSeekListener());
        if (audioManager != null) {
            volume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
        volume.setOnSeekBarChangeListener(new VolumeSeekListener());
        showMode(MODE_COVER);
        render();
        runEntrance();
    }

    private void bindClick(int id, View.OnClickListener listener) {
        View view = findViewById(id);
        view.setOnClickListener(listener);
        MotionUtil.attachPress(view);
    }

    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); render(); }

    @Override protected void onResume() { super.onResume(); engine.addListener(this); render(); handler.removeCallbacks(ticker); handler.post(ticker); }

    @Override protected void onPause() { engine.removeListener(this); handler.removeCallbacks(ticker); super.onPause(); }

    @Override protected void onDestroy() { if (imageLoader != null) imageLoader.shutdown(); super.onDestroy(); }

    @Override public void onBackPressed() { close(); }

    @Override public void onPlayerChanged() { render(); }

    private void close() { finish(); overridePendingTransition(0, R.anim.music_player_out); }

    /** Grows from the mini player's rectangle when one was passed, else slides up from the bottom. */
    private void runEntrance() {
        Intent intent = getIntent();
        root.post(new EntranceRunnable(intent.getIntExtra("sheet_start_x", 0), intent.getIntExtra("sheet_start_y", 0), intent.getIntExtra("sheet_start_w", 0), intent.getIntExtra("sheet_start_h", 0)));
    }

    private void showMode(int next) {
        mode = next;
        cover.setVisibility(mode == MODE_COVER ? View.VISIBLE : View.INVISIBLE);
        lyricsScroll.setVisibility(mode == MODE_LYRICS ? View.VISIBLE : View.GONE);
        queueHost.setVisibility(mode == MODE_QUEUE ? View.VISIBLE : View.GONE);
        lyricIndex = -2;
        updateProgress();
    }

    private void render() {
        Song song = engine.getCurrentSong();
        if (song == null) { finish(); return; }
        title.setText(song.name);
        artist.setText(engine.isPreparing() ? "正在加载…" : song.artist);
        btnPlay.setImageResource(engine.isPlaying() ? R.drawable.music_fl_now_pause : R.drawable.music_fl_now_play);
        btnRepeat.setImageResource(engine.isRepeatOne() ? R.drawable.music_fl_now_repeat_one : R.drawable.music_fl_now_repeat);
        if (!shownSongId.equals(song.id)) {
            shownSongId = song.id == null ? "" : song.id;
            imageLoader.loadMedium(song.coverUrl, cover);
            imageLoader.loadBitmap(song.coverUrl, new BackdropCallback(shownSongId));
        }
        queue.clear();
        queue.addAll(engine.getQueue());
        queueAdapter.notifyDataSetChanged();
        queueCount.setText("播放队列 · " + (engine.getCurrentIndex() + 1) + "/" + queue.size() + (engine.isRepeatOne() ? " · 单曲循环" : ""));
        renderLyrics(song);
        updateProgress();
    }

    private void renderLyrics(Song song) {
        String lyric = song.lyric == null ? "" : song.lyric;
        if (engine.isLyricLoading()) { setLyricMessage("歌词加载中…"); return; }
        String error = engine.getLyricError();
        if (error != null && error.length() > 0) { setLyricMessage("歌词加载失败：" + error); return; }
        if (!lyric.equals(parsedLyric)) { parseLyric(lyric); parsedLyric = lyric; lyricIndex = -2; }
        if (lyricLines.size() == 0) setLyricMessage("暂无歌词");
    }

    private void setLyricMessage(String message) {
        parsedLyric = null;
        lyricLines.clear();
        lyricTimes.clear();
        lyrics.setText(message);
    }

    /** LRC lines "[mm:ss.xx]text" (several time tags allowed), in time order; tag-only lines such as [ti:] are skipped. */
    private void parseLyric(String lyric) {
        lyricTimes.clear();
        lyricLines.clear();
        String[] rows = lyric.split("\r?\n");
        for (int i = 0; i < rows.length; i++) {
            Matcher m = LRC_TIME.matcher(rows[i]);
            int end = 0;
            ArrayList<Long> times = new ArrayList<Long>();
            while (m.find() && m.start() == end) {
                String frac = m.group(3) == null ? "0" : (m.group(3) + "00").substring(0, 3);
                times.add(Long.parseLong(m.group(1)) * 60000L + Long.parseLong(m.group(2)) * 1000L + Long.parseLong(frac));
                end = m.end();
            }
            String text = rows[i].substring(end).trim();
            for (int t = 0; t < times.size(); t++) {
                int at = 0;
                while (at < lyricTimes.size() && lyricTimes.get(at) <= times.get(t)) at++;
                lyricTimes.add(at, times.get(t));
                lyricLines.add(at, text);
            }
        }
    }

    private void updateProgress() {
        Song song = engine.getCurrentSong();
        if (song == null) return;
        int position = engine.getPosition();
        int total = engine.getDuration();
        if (total <= 0) total = song.duration * 1000;
        seek.setMax(Math.max(1, total));
        if (!seeking) { seek.setProgress(position); current.setText(time(position)); }
        duration.setText(time(total));
        highlightLyric(position);
    }

    /** Shows every lyric line with the one being sung in white and bold, and keeps it in view. */
    private void highlightLyric(int position) {
        if (lyricLines.size() == 0) return;
        int index = -1;
        while (index + 1 < lyricTimes.size() && lyricTimes.get(index + 1) <= position) index++;
        if (index == lyricIndex) return;
        lyricIndex = index;
        SpannableStringBuilder text = new SpannableStringBuilder();
        int start = 0;
        for (int i = 0; i < lyricLines.size(); i++) {
            if (i == index) start = text.length();
            text.append(lyricLines.get(i));
            if (i == index) {
                text.setSpan(new ForegroundColorSpan(Color.WHITE), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new StyleSpan(Typeface.BOLD), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            text.append("\n\n");
        }
        lyrics.setText(text);
        Layout layout = lyrics.getLayout();
        if (index >= 0 && layout != null && mode == MODE_LYRICS) lyricsScroll.smoothScrollTo(0, Math.max(0, layout.getLineTop(layout.getLineForOffset(start)) - lyricsScroll.getHeight() / 3));
    }

    private static String time(int millis) {
        int seconds = Math.max(0, millis / 1000);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    private class ProgressTicker implements Runnable {
        @Override public void run() { updateProgress(); handler.postDelayed(this, 500); }
    }

    private class EntranceRunnable implements Runnable {
        private final int x, y, w, h;
        EntranceRunnable(int x, int y, int w, int h) { this.x = x; this.y = y; this.w = w; this.h = h; }
        @Override public void run() {
            int width = root.getWidth(), height = root.getHeight();
            if (width <= 0 || height <= 0) return;
            if (w > 0 && h > 0) {
                int[] at = new int[]{0, 0};
                root.getLocationOnScreen(at);
                root.setPivotX(0);
                root.setPivotY(0);
                root.setScaleX(w / (float) width);
                root.setScaleY(h / (float) height);
                root.setTranslationX(x - at[0]);
                root.setTranslationY(y - at[1]);
                root.setAlpha(0.6f);
            } else root.setTranslationY(height);
            root.animate().scaleX(1f).scaleY(1f).translationX(0).translationY(0).alpha(1f).setDuration(320).setInterpolator(new DecelerateInterpolator()).start();
        }
    }

    private class BackdropCallback implements ImageLoader.Callback {
        private final String songId;
        BackdropCallback(String songId) { this.songId = songId; }
        @Override public void onLoaded(Bitmap bitmap) {
            if (bitmap == null || !songId.equals(shownSongId) || isFinishing()) return;
            Bitmap blurred = BackdropProcessor.create(PlayerActivity.this, bitmap, root.getWidth(), root.getHeight());
            if (blurred != null) backdrop.setImageBitmap(blurred);
        }
    }

    private class CloseClickListener implements View.OnClickListener {
        @Override public void onClick(View v) { close(); }
    }

    private class DownloadClickListener implements View.OnClickListener {
        @Override public void onClick(View v) { MotionUtil.pop(v); MusicDownloadHelper.show(PlayerActivity.this, engine.getCurrentSong()); }
    }

    private class DownloadListener implements SongAdapter.DownloadClickListener {
        @Override public void onDownloadClick(Song song) { MusicDownloadHelper.show(PlayerActivity.this, song); }
    }

    private class PrevClickListener implements View.OnClickListener {
        @Override public void onClick(View v) { MotionUtil.pop(v); engine.previous(); }
    }

    private class PlayClickListener implements View.OnClickListener {
        @Override public void onClick(View v) { MotionUtil.pop(v); engine.toggle(); }
    }

    private class NextClickListener implements View.OnClickListener {
        @Override public void onClick(View v) { MotionUtil.pop(v); engine.next(); }
    }

    private class RepeatClickListener implements View.OnClickListener {
        @Override public void onClick(View v) { MotionUtil.pop(v); engine.toggleRepeatOne(); }
    }

    /** A second tap on the open panel goes back to the cover. */
    private class ModeClickListener implements View.OnClickListener {
        private final int target;
        ModeClickListener(int target) { this.target = target; }
        @Override public void onClick(View v) { MotionUtil.pop(v); showMode(mode == target ? MODE_COVER : target); }
    }

    private class QueueItemClickListener implements AdapterView.OnItemClickListener {
        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) { engine.playAt(position); }
    }

    private class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) { if (fromUser) current.setText(time(progress)); }
        @Override public void onStartTrackingTouch(SeekBar bar) { seeking = true; }
        @Override public void onStopTrackingTouch(SeekBar bar) { seeking = false; engine.seekTo(bar.getProgress()); }
    }

    private class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) { if (fromUser && audioManager != null) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0); }
        @Override public void onStartTrackingTouch(SeekBar bar) {}
        @Override public void onStopTrackingTouch(SeekBar bar) {}
    }
}
