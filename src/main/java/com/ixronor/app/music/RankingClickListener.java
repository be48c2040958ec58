/*
 * Click handler for one ranking card: on click it opens the detail screen with kind "ranking" and
 * that ranking's id, name, image and description.
 */
package com.ixronor.app.music;

import android.view.View;

class RankingClickListener implements View.OnClickListener {
	private final MusicBrowseActivity activity;
	private final MusicCatalogApi.Ranking item;

	RankingClickListener(MusicBrowseActivity activity, MusicCatalogApi.Ranking item) {
		this.activity = activity;
		this.item = item;
	}

	public void onClick(View view) {
		activity.openDetail("ranking", item.id, item.name, item.image, item.description);
	}
}
