/*
 * Posted to the UI thread when loading fails. It hides the spinner but leaves it in place, then
 * adds a centred message whose RetryLoadClickListener removes the message and reloads.
 */
package com.ixronor.app.music;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

class ShowLoadErrorTask implements Runnable {
	private final MusicBrowseActivity activity;

	ShowLoadErrorTask(MusicBrowseActivity activity) {
		this.activity = activity;
	}

	public void run() {
		activity.progress.setVisibility(View.GONE);
		TextView error = MusicUi.text(activity, "加载失败，点击重试", 16, Color.rgb(112, 126, 132), false);
		error.setGravity(Gravity.CENTER);
		// Large top and bottom padding turn the message into a big tap target in the otherwise
		// empty area.
		error.setPadding(0, activity.dp(110), 0, activity.dp(110));
		error.setOnClickListener(new RetryLoadClickListener(activity));
		activity.content.addView(error, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
}
