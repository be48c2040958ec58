/*
 * Background job started by MusicBrowseActivity.loadData. It fetches only the catalog list that
 * matches the activity's kind and passes empty lists for the other two. It then posts
 * RenderResultsTask back to the UI thread, or ShowLoadErrorTask if any fetch throws.
 */
package com.ixronor.app.music;

import java.util.ArrayList;

class CatalogLoadTask implements Runnable {
	private final MusicBrowseActivity activity;

	CatalogLoadTask(MusicBrowseActivity activity) {
		this.activity = activity;
	}

	public void run() {
		try {
			final ArrayList<MusicCatalogApi.Ranking> ranks = "rankings".equals(activity.kind) ? MusicCatalogApi.rankings() : new ArrayList<MusicCatalogApi.Ranking>();
			final ArrayList<MusicCatalogApi.Playlist> lists = "playlists".equals(activity.kind) ? MusicCatalogApi.playlists(1, 30, "hot") : new ArrayList<MusicCatalogApi.Playlist>();
			final ArrayList<MusicCatalogApi.Artist> artists = "artists".equals(activity.kind) ? MusicCatalogApi.artists(1, 40, "") : new ArrayList<MusicCatalogApi.Artist>();
			activity.runOnUiThread(new RenderResultsTask(activity, ranks, lists, artists));
		} catch (Exception error) {
			activity.runOnUiThread(new ShowLoadErrorTask(activity));
		}
	}
}
