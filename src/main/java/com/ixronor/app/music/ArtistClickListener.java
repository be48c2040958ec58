/*
 * Click handler for one artist card: it keeps the activity and the artist it was built for, and on
 * click opens the detail screen with kind "artist" and that artist's id, name, image and info.
 */
package com.ixronor.app.music;

import android.view.View;

class ArtistClickListener implements View.OnClickListener {
	private final MusicBrowseActivity activity;
	private final MusicCatalogApi.Artist item;

	ArtistClickListener(MusicBrowseActivity activity, MusicCatalogApi.Artist item) {
		this.activity = activity;
		this.item = item;
	}

	public void onClick(View view) {
		activity.openDetail("artist", item.id, item.name, item.image, item.info);
	}
}
