/*
 * Plays one video from the URL in the video_url extra, full-screen in landscape, and closes at
 * once when that extra is missing or blank. A spinner covers start-up and buffering: it is shown
 * before the source is set, and hidden by buffering-end or render-start events, by a delayed check
 * after playback starts, or on error. Standard media controls are attached, and the immersive
 * system UI flags are reapplied whenever the window regains focus. Playback pauses when the
 * activity pauses.
 */
package com.ixronor.app;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

public class VideoPlayerActivity extends BaseActivity {
    private VideoView videoView;
    private ProgressBar progress;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(0xff000000);
        // -1 is MATCH_PARENT, so the video fills the black frame and is centered in it.
        videoView = new VideoView(this); root.addView(videoView, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        progress = new ProgressBar(this); root.addView(progress, new FrameLayout.LayoutParams(UiUtil.dp(this, 48), UiUtil.dp(this, 48), Gravity.CENTER));
        setContentView(root);
        String url = value(getIntent().getStringExtra("video_url"));
        // Finishing here skips all player setup, so no source is ever set.
        if (url.length() == 0) { finish(); return; }
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        class PreparedListener implements android.media.MediaPlayer.OnPreparedListener {
            private final VideoPlayerActivity owner = VideoPlayerActivity.this;
            public void onPrepared(MediaPlayer mediaPlayer) {
                // With looping off, playback stops at the end.
                mediaPlayer.setLooping(false);
                class InfoListener implements android.media.MediaPlayer.OnInfoListener {
                    private final PreparedListener prepared = PreparedListener.this;
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) prepared.owner.progress.setVisibility(View.VISIBLE);
                        else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END || what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) prepared.owner.progress.setVisibility(View.GONE);
                        // Returns false, reporting the event as not handled.
                        return false;
                    }
                }
                // Hides the spinner shortly after start if playback is already running
                class DelayedHideRunnable implements Runnable {
                    private final PreparedListener prepared = PreparedListener.this;
                    public void run() { if (prepared.owner.videoView.isPlaying()) prepared.owner.progress.setVisibility(View.GONE); }
                }
                mediaPlayer.setOnInfoListener(new InfoListener());
                owner.videoView.start();
                // The 700 ms check covers playback that starts without any buffering or
                // render-start event to hide the spinner.
                owner.progress.postDelayed(new DelayedHideRunnable(), 700);
            }
        }
        class ErrorListener implements android.media.MediaPlayer.OnErrorListener {
            private final VideoPlayerActivity owner = VideoPlayerActivity.this;
            /**
             * Returning true marks the error as handled, so VideoView shows no default error
             * dialog; the spinner is hidden and the screen stays black.
             */
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) { owner.progress.setVisibility(View.GONE); return true; }
        }
        videoView.setOnPreparedListener(new PreparedListener());
        videoView.setOnErrorListener(new ErrorListener());
        // The spinner is shown before the source is set so it covers preparation until a listener
        // hides it.
        progress.setVisibility(View.VISIBLE); videoView.setVideoURI(Uri.parse(url)); videoView.requestFocus();
    }
    /**
     * System bars can reappear when focus moves to a dialog or the shade, so the immersive flags
     * are reapplied each time focus returns.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); if (hasFocus) getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); }
    @Override protected void onPause() { super.onPause(); try { videoView.pause(); } catch (Exception ignored) {} }
    /**
     * Turns a null extra into the empty string and trims spaces, so a blank URL counts as missing.
     */
    private String value(String item) { return item == null ? "" : item.trim(); }
}
