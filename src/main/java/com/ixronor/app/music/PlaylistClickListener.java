/*
 * Click handler for one playlist card: on click it opens the detail screen with kind "playlist",
 * passing the playlist's fields and its author.
 */
package com.ixronor.app.music;

import android.view.View;

class PlaylistClickListener implements View.OnClickListener {
	private final MusicBrowseActivity activity;
	private final MusicCatalogApi.Playlist item;

	PlaylistClickListener(MusicBrowseActivity activity, MusicCatalogApi.Playlist item) {
		this.activity = activity;
		this.item = item;
	}

	public void onClick(View view) {
		activity.openDetail("playlist", item.id, item.name, item.image, item.description, item.author);
	}
}
