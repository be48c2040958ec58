/*
 * Runs on the UI thread once CatalogLoadTask finishes. It removes the spinner and renders
 * whichever of the three lists matches the activity's kind; any other kind falls through to the
 * artists grid. The lists are raw types, so element types are not checked here.
 */
package com.ixronor.app.music;

import java.util.ArrayList;

class RenderResultsTask implements Runnable {
	private final MusicBrowseActivity activity;
	private final ArrayList ranks;
	private final ArrayList lists;
	private final ArrayList artists;

	RenderResultsTask(MusicBrowseActivity activity, ArrayList ranks, ArrayList lists, ArrayList artists) {
		this.activity = activity;
		this.ranks = ranks;
		this.lists = lists;
		this.artists = artists;
	}

	public void run() {
		// The spinner is removed, not hidden, because results replace it; only the error path
		// hides it, so a retry can show it again.
		activity.content.removeView(activity.progress);
		if ("rankings".equals(activity.kind)) activity.renderRankings(ranks);
		else if ("playlists".equals(activity.kind)) activity.renderPlaylists(lists);
		else activity.renderArtists(artists);
	}
}
