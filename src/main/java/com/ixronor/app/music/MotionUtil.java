package com.ixronor.app.music;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

/** Short view animations of the music screens. */
public final class MotionUtil {
    MotionUtil() {}

    /** Shrinks the view slightly while pressed; the touch still reaches its click listener. */
    public static void attachPress(View view) {
        if (view != null) view.setOnTouchListener(new PressTouchListener());
    }

    /** A quick bounce. */
    public static void pop(View view) {
        if (view == null) return;
        view.animate().cancel();
        view.setScaleX(0.9f);
        view.setScaleY(0.9f);
        view.animate().scaleX(1f).scaleY(1f).setDuration(260).setInterpolator(new OvershootInterpolator(2.4f)).start();
    }

    /** Slides up from a little below while fading in. */
    public static void showFromBottom(View view) {
        if (view == null) return;
        view.animate().cancel();
        view.setAlpha(0f);
        view.setTranslationY(view.getResources().getDisplayMetrics().density * 24);
        view.animate().alpha(1f).translationY(0).setDuration(280).setInterpolator(new DecelerateInterpolator()).start();
    }

    /** Staggered entrance: fades and rises in after delayMs. */
    public static void enter(View view, int delayMs) {
        if (view == null) return;
        view.setAlpha(0f);
        view.setTranslationY(view.getResources().getDisplayMetrics().density * 14);
        view.animate().alpha(1f).translationY(0).setStartDelay(Math.max(0, delayMs)).setDuration(320).setInterpolator(new DecelerateInterpolator()).start();
    }

    private static class PressTouchListener implements View.OnTouchListener {
        @Override public boolean onTouch(View v, MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) v.animate().scaleX(0.96f).scaleY(0.96f).setDuration(90).start();
            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) v.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
            return false;
        }
    }
}
