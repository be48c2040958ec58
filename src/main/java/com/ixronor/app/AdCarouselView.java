package com.ixronor.app;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds the ad slide and turns horizontal drags into SwipeListener calls. A drag is taken over only
 * once it moves sideways past the touch slop, so a plain tap still reaches the card's own click
 * listener. On release a drag past a quarter of the width is a swipe, anything shorter a cancel.
 */
public class AdCarouselView extends FrameLayout {
    public interface SwipeListener { void onDrag(float dx); void onCancel(); void onSwipeLeft(); void onSwipeRight(); }

    private SwipeListener listener; private final int slop; private float downX, downY; private boolean dragging;

    public AdCarouselView(Context context) { super(context); slop = ViewConfiguration.get(context).getScaledTouchSlop(); }

    public void setSwipeListener(SwipeListener listener) { this.listener = listener; }

    @Override public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) { downX = e.getX(); downY = e.getY(); dragging = false; }
        else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            float dx = e.getX() - downX;
            if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(e.getY() - downY)) { dragging = true; if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true); }
        }
        return dragging;
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        float dx = e.getX() - downX;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: downX = e.getX(); downY = e.getY(); dragging = false; return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(dx) > slop) dragging = true;
                if (dragging && listener != null) listener.onDrag(dx);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean was = dragging; dragging = false;
                if (!was || listener == null) return true;
                if (e.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > getWidth() / 4f) { if (dx < 0) listener.onSwipeLeft(); else listener.onSwipeRight(); }
                else listener.onCancel();
                return true;
        }
        return super.onTouchEvent(e);
    }
}
