/*
 * Draws its bitmap as an oval that fills the view, scaled like center crop. onDraw positions a
 * BitmapShader with a scale-and-translate matrix and paints an oval with it. Drawables that aren't
 * bitmaps, or empty bitmaps, fall back to normal ImageView drawing, which the constructors set to
 * CENTER_CROP.
 */
package com.ixronor.app.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircleImageView extends ImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final RectF rect = new RectF();

    public CircleImageView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            super.onDraw(canvas);
            return;
        }

        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            super.onDraw(canvas);
            return;
        }

        float width = getWidth();
        float height = getHeight();
        // Before layout there is no area to draw into, so nothing is drawn at all.
        if (width <= 0 || height <= 0) {
            return;
        }

        // Center-crop scaling, then clip to an oval via the shader.
        float scale = Math.max(width / bitmap.getWidth(), height / bitmap.getHeight());
        float dx = (width - bitmap.getWidth() * scale) * 0.5f;
        float dy = (height - bitmap.getHeight() * scale) * 0.5f;
        matrix.reset();
        matrix.setScale(scale, scale);
        matrix.postTranslate(dx, dy);

        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        rect.set(0, 0, width, height);
        canvas.drawOval(rect, paint);
        // Clearing the shader stops the reused paint from holding this bitmap between draws.
        paint.setShader(null);
    }
}
