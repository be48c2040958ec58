/*
 * Click handler on the load-error message: it removes that message, shows the hidden spinner again
 * and restarts loading.
 */
package com.ixronor.app.music;

import android.view.View;

class RetryLoadClickListener implements View.OnClickListener {
	private final MusicBrowseActivity activity;

	RetryLoadClickListener(MusicBrowseActivity activity) {
		this.activity = activity;
	}

	public void onClick(View view) {
		activity.content.removeView(view);
		activity.progress.setVisibility(View.VISIBLE);
		activity.loadData();
	}
}
