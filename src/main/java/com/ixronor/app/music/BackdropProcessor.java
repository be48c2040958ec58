/*
 * Turns a bitmap into a small, saturated, blurred backdrop that matches a view's aspect ratio.
 * create crops the source around its center, scales it to 96 pixels wide, redraws it with extra
 * saturation, then on API 17 and later passes it to blurWithRenderScript. Each intermediate is
 * recycled once the next exists, but the caller's original is left alone; on failure the latest
 * surviving stage, or null, is returned.
 */
package com.ixronor.app.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public final class BackdropProcessor {

    private static final int TARGET_WIDTH = 96;

    BackdropProcessor() { }

    public static Bitmap create(Context context, Bitmap original, int viewWidth, int viewHeight) {
        if (original == null || original.isRecycled()) {
            return null;
        }

        // Non-positive view sizes fall back to a 1080 by 1920 portrait ratio, which keeps the
        // ratio below from dividing by zero.
        int safeWidth = viewWidth > 0 ? viewWidth : 1080;
        int safeHeight = viewHeight > 0 ? viewHeight : 1920;

        Bitmap cropped = null;
        Bitmap reduced = null;
        Bitmap tinted = null;

        try {
            int originalWidth = original.getWidth();
            int originalHeight = original.getHeight();
            if (originalWidth <= 0 || originalHeight <= 0) {
                return null;
            }

            // Center-crop the source to the target aspect ratio.
            float targetRatio = (float) safeWidth / (float) safeHeight;
            float sourceRatio = (float) originalWidth / (float) originalHeight;
            int x = 0;
            int y = 0;
            int cropWidth = originalWidth;
            int cropHeight = originalHeight;
            // Example: a 1000x1000 source with target ratio 0.5625 is relatively wider, so
            // cropWidth = round(562.5) = 563 and x = (1000 - 563) / 2 = 218; a taller source trims
            // rows instead.
            if (sourceRatio > targetRatio) {
                cropWidth = Math.max(1, Math.round(originalHeight * targetRatio));
                x = Math.max(0, (originalWidth - cropWidth) / 2);
            } else if (sourceRatio < targetRatio) {
                cropHeight = Math.max(1, Math.round(originalWidth / targetRatio));
                y = Math.max(0, (originalHeight - cropHeight) / 2);
            }

            cropped = Bitmap.createBitmap(original, x, y, cropWidth, cropHeight);
            // The height is clamped to 96..224, so extreme ratios lose exact proportion: 1080x1920
            // gives round(96 / 0.5625) = 171, while a 16:9 landscape gives 54 and is raised to 96.
            int reducedHeight = Math.max(96, Math.min(224, Math.round(TARGET_WIDTH / targetRatio)));
            reduced = Bitmap.createScaledBitmap(cropped, TARGET_WIDTH, reducedHeight, true);
            // createBitmap and createScaledBitmap can return their input unchanged, so these
            // identity checks keep a bitmap that is still needed from being recycled.
            if (cropped != original && cropped != reduced && !cropped.isRecycled()) {
                cropped.recycle();
                cropped = null;
            }

            // Redraw with boosted saturation.
            tinted = Bitmap.createBitmap(TARGET_WIDTH, reducedHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(tinted);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            ColorMatrix matrix = new ColorMatrix();
            // 1.18 pushes colours 18% further from grey; 1 would leave them unchanged.
            matrix.setSaturation(1.18f);
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
            canvas.drawBitmap(reduced, 0, 0, paint);
            if (reduced != original && reduced != tinted && !reduced.isRecycled()) {
                reduced.recycle();
                reduced = null;
            }

            // ScriptIntrinsicBlur exists only from API 17, so older devices, or a blur that
            // returns null, get the unblurred tinted bitmap.
            if (Build.VERSION.SDK_INT >= 17) {
                Bitmap blurred = blurWithRenderScript(context, tinted, 22.5f);
                if (blurred != null) {
                    if (tinted != blurred && !tinted.isRecycled()) {
                        tinted.recycle();
                    }
                    return blurred;
                }
            }

            return tinted;
        } catch (Throwable ignored) {
            // Fall back to the furthest intermediate result still alive.
            if (tinted != null && !tinted.isRecycled()) {
                return tinted;
            }
            if (reduced != null && !reduced.isRecycled()) {
                return reduced;
            }
            return null;
        } finally {
            // Recycles the crop only when an exception skipped the earlier recycle.
            if (cropped != null && cropped != original && cropped != reduced && cropped != tinted && !cropped.isRecycled()) {
                try { cropped.recycle(); } catch (Throwable ignored) { }
            }
        }
    }

    /**
     * Returns a new blurred bitmap of the same size, or null after recycling its partial output;
     * source is never recycled here.
     */
    private static Bitmap blurWithRenderScript(Context context, Bitmap source, float radius) {
        RenderScript renderScript = null;
        Allocation input = null;
        Allocation output = null;
        ScriptIntrinsicBlur blur = null;
        Bitmap blurred = null;
        try {
            blurred = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            renderScript = RenderScript.create(context.getApplicationContext());
            input = Allocation.createFromBitmap(renderScript, source);
            output = Allocation.createFromBitmap(renderScript, blurred);
            blur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            blur.setInput(input);
            // The intrinsic accepts radii above 0 and up to 25, so the value is clamped; 22.5
            // passes through unchanged.
            blur.setRadius(Math.max(0.1f, Math.min(25f, radius)));
            blur.forEach(output);
            // forEach writes into the Allocation, not the bitmap, so the pixels must be copied
            // back.
            output.copyTo(blurred);
            return blurred;
        } catch (Throwable ignored) {
            if (blurred != null && !blurred.isRecycled()) {
                blurred.recycle();
            }
            return null;
        } finally {
            // Runs on both success and failure, releasing the script, both Allocations and the
            // context.
            if (blur != null) {
                try { blur.destroy(); } catch (Throwable ignored) { }
            }
            if (input != null) {
                try { input.destroy(); } catch (Throwable ignored) { }
            }
            if (output != null) {
                try { output.destroy(); } catch (Throwable ignored) { }
            }
            if (renderScript != null) {
                try { renderScript.destroy(); } catch (Throwable ignored) { }
            }
        }
    }
}
