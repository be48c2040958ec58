/*
 * Builds a clickable poster card in code: a rounded frame holding the poster, a small loading
 * spinner and a remark badge, with a one-line title below. bind fills the card from a Movie,
 * loading a remote poster through ImageLoader or showing a bundled resource. A click opens
 * DetailActivity with the bound movie as a serializable extra.
 */
package com.ixronor.app.cinema;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Outline;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class MovieCardView extends LinearLayout {
    private final ImageView poster;
    private final ProgressBar posterLoading;
    private final TextView remark;
    private final TextView title;
    /**
     * Set by bind and null until then, which makes clicks do nothing.
     */
    private Movie movie;

    public MovieCardView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setClickable(true);
        setFocusable(true);
        setBackgroundColor(Color.TRANSPARENT);

        FrameLayout media = new FrameLayout(context);
        media.setClipToOutline(true);
        // The outline provider supplies the rounded shape that setClipToOutline clips the poster
        // and badge to.
        if (Build.VERSION.SDK_INT >= 21) {
            media.setOutlineProvider(new PosterOutline(context));
        }

        poster = new ImageView(context);
        Ui.crop(poster);
        media.addView(poster, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        posterLoading = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        media.addView(posterLoading, new FrameLayout.LayoutParams(
                Ui.dp(context, 30),
                Ui.dp(context, 30),
                Gravity.CENTER));

        remark = Ui.text(context, "", 12, Color.WHITE, false);
        remark.setSingleLine(true);
        remark.setEllipsize(TextUtils.TruncateAt.END);
        remark.setPadding(Ui.dp(context, 9), Ui.dp(context, 5), Ui.dp(context, 9), Ui.dp(context, 5));
        remark.setBackground(Ui.rounded(Color.argb(168, 8, 19, 24), 9, context));
        FrameLayout.LayoutParams remarkParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Ui.dp(context, 27),
                Gravity.BOTTOM | Gravity.LEFT);
        remarkParams.setMargins(Ui.dp(context, 8), 0, Ui.dp(context, 8), Ui.dp(context, 8));
        media.addView(remark, remarkParams);
        // Zero height with weight 1 gives the poster frame all the height left after the 43dp
        // title row.
        addView(media, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        title = Ui.text(context, "", 15, Ui.INK, true);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(context, 43)));
        setOnClickListener(new OpenDetailListener(context));
    }

    public void bind(Movie item) {
        movie = item;
        // Clearing the tag makes any pending ImageLoader result for an earlier URL fail its tag
        // check, so it cannot replace the resource poster set below.
        poster.setTag(null);
        poster.setImageDrawable(null);
        if (item.posterUrl != null && item.posterUrl.length() > 0) {
            ImageLoader.load(poster, posterLoading, item.posterUrl);
        } else {
            posterLoading.setVisibility(GONE);
            poster.setImageResource(item.posterRes);
        }
        remark.setText(item.remark);
        title.setText(item.title);
    }

    public Movie getMovie() {
        return movie;
    }

    class PosterOutline extends ViewOutlineProvider {
        private final Context context;

        PosterOutline(Context context) {
            this.context = context;
        }

        @Override
        public void getOutline(View view, Outline outline) {
            // The outline is recomputed from the view's current size, with an 18dp corner radius.
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), Ui.dp(context, 18));
        }
    }

    class OpenDetailListener implements OnClickListener {
        private final Context context;

        OpenDetailListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View view) {
            // Clicks before the first bind are ignored.
            if (movie != null) {
                try {
                    // The activity class is looked up by name at click time. A
                    // ClassNotFoundException is rethrown as the unchecked NoClassDefFoundError
                    // with the same message, since onClick cannot throw checked exceptions.
                    Intent intent = new Intent(context, Class.forName("com.ixronor.app.cinema.DetailActivity"));
                    intent.putExtra("movie", movie);
                    context.startActivity(intent);
                } catch (ClassNotFoundException error) {
                    String message = error.getMessage();
                    NoClassDefFoundError converted = message == null ? new NoClassDefFoundError() : new NoClassDefFoundError(message);
                    throw converted;
                }
            }
        }
    }
}
