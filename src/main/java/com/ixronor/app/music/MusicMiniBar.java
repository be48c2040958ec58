/*
 * Shows a compact now-playing bar: a horizontal row with a rounded cover, a single-line title, and
 * play/pause and next buttons. A tap elsewhere on the bar opens the full player. All state comes
 * from the shared MusicPlayerEngine. attach registers the bar as a listener, so each
 * onPlayerChanged redraws it through update, and detach unregisters it and shuts down the image
 * loader. The bar hides itself whenever there is no current song.
 */
package com.ixronor.app.music;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixronor.app.R;

public final class MusicMiniBar extends LinearLayout implements MusicPlayerEngine.Listener {
    private final Activity activity;
    private final MusicPlayerEngine engine;
    private final RoundImageView cover;
    private final TextView title;
    private final ImageView play;
    private final ImageView next;
    private final ImageLoader loader;

    /**
     * Builds every child view, then calls update once so the bar shows the right state before
     * attach is called.
     */
    public MusicMiniBar(Activity activity) {
        super(activity);
        this.activity = activity;
        engine = MusicPlayerEngine.get(activity);
        loader = new ImageLoader(activity);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(7), dp(6), dp(10), dp(6));
        setBackgroundResource(R.drawable.music_bg_catalog_mini);
        // Elevation is only set on API 21 and above.
        if (Build.VERSION.SDK_INT >= 21) setElevation(dp(15));

        cover = new RoundImageView(activity);
        cover.setCornerRadiusDp(12);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(cover, new LayoutParams(dp(48), dp(48)));

        title = MusicUi.text(activity, "选择一首音乐", 17, Color.rgb(11, 13, 15), false);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(dp(13), 0, dp(8), 0);
        // Width 0 with weight 1 lets the title take the space left between the cover and the
        // buttons; a height of -1 is MATCH_PARENT.
        addView(title, new LayoutParams(0, -1, 1f));
        title.setGravity(Gravity.CENTER_VERTICAL);

        play = action(R.drawable.music_ic_mini_play, 10);
        next = action(R.drawable.music_ic_mini_next, 8);
        addView(play, new LayoutParams(dp(46), dp(46)));
        LayoutParams nextParams = new LayoutParams(dp(48), dp(46));
        nextParams.leftMargin = dp(1);
        addView(next, nextParams);
        next.setOnClickListener(new NextClickListener());
        play.setOnClickListener(new PlayClickListener());
        setOnClickListener(new OpenPlayerClickListener());
        MotionUtil.attachPress(this);
        update();
    }

    /**
     * Builds an icon button with equal padding on all sides and a transparent background.
     */
    private ImageView action(int resource, int paddingDp) {
        ImageView image = new ImageView(activity);
        image.setImageResource(resource);
        image.setPadding(dp(paddingDp), dp(paddingDp), dp(paddingDp), dp(paddingDp));
        image.setBackgroundColor(0);
        return image;
    }

    /**
     * Registers the listener first, then calls update so any change made while detached is shown
     * at once.
     */
    public void attach() {
        engine.addListener(this);
        update();
    }

    /**
     * Stops player callbacks and shuts down the cover loader; the two are undone together.
     */
    public void detach() {
        engine.removeListener(this);
        loader.shutdown();
    }

    @Override
    public void onPlayerChanged() {
        update();
    }

    /**
     * Resets the background on each call; the button shows the pause icon while playing and the
     * play icon otherwise, and the cover image is reloaded from the song's URL.
     */
    private void update() {
        Song song = engine.getCurrentSong();
        setBackgroundResource(R.drawable.music_bg_catalog_mini);
        if (song == null) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        cover.clearColorFilter();
        title.setText(song.name);
        play.setImageResource(engine.isPlaying() ? R.drawable.music_ic_mini_pause : R.drawable.music_ic_mini_play);
        play.setAlpha(1f);
        next.setAlpha(1f);
        loader.load(song.coverUrl, cover);
    }

    /**
     * Converts a dp value to pixels through MusicUi for this activity.
     */
    private int dp(int value) {
        return MusicUi.dp(activity, value);
    }

    private class NextClickListener implements View.OnClickListener {
        public void onClick(View view) {
            // next is called even when there is no current song.
            engine.next();
            MotionUtil.pop(view);
        }
    }

    private class PlayClickListener implements View.OnClickListener {
        public void onClick(View view) {
            // A tap with no current song does nothing.
            if (engine.getCurrentSong() != null) {
                engine.toggle();
                MotionUtil.pop(view);
            }
        }
    }

    private class OpenPlayerClickListener implements View.OnClickListener {
        public void onClick(View view) {
            MusicUi.openPlayer(activity, MusicMiniBar.this);
        }
    }
}
