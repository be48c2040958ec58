package com.ixronor.app.music;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** A ScrollView that reports its vertical scroll to one listener. */
public class ObservableScrollView extends ScrollView {
    public interface ScrollListener {
        void onScrollChanged(int scrollY);
    }

    private ScrollListener listener;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollListener(ScrollListener listener) { this.listener = listener; }

    @Override protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) listener.onScrollChanged(t);
    }
}
