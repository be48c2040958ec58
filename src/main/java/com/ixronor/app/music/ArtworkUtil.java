package com.ixronor.app.music;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/** Softened artwork panels for the home cards. */
public final class ArtworkUtil {
    ArtworkUtil() {}

    /**
     * The cover scaled down to a few pixels and back up to w x h (a cheap blur), under a light
     * veil. Null for a missing source or size.
     */
    public static Bitmap softArtwork(Bitmap source, int w, int h) {
        if (source == null || source.isRecycled() || w <= 0 || h <= 0) return null;
        Bitmap tiny = Bitmap.createScaledBitmap(source, Math.max(1, w / 24), Math.max(1, h / 24), true);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(tiny, null, new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
        canvas.drawColor(Color.argb(90, 255, 255, 255));
        if (tiny != source) tiny.recycle();
        return out;
    }
}
