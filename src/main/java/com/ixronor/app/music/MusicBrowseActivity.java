/*
 * Screen that browses one catalog kind (rankings, playlists or artists), chosen by the "kind"
 * intent extra. onCreate builds a scroll view holding a header and a spinner in the vertical
 * content column, adds a floating mini player bar, and then calls loadData. loadData runs
 * CatalogLoadTask on a new thread, which posts either RenderResultsTask or ShowLoadErrorTask back
 * to the UI thread. The render methods fill grids of image cards whose click listeners call
 * openDetail to start MusicDetailActivity. The package-private fields kind, content and progress
 * are shared with those helper classes.
 */
package com.ixronor.app.music;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixronor.app.BaseActivity;

import java.util.ArrayList;

public class MusicBrowseActivity extends BaseActivity {
	/**
	 * Which list to show; onCreate defaults it to "rankings". Any value other than rankings or
	 * playlists renders the artists grid, and that grid only gets data when the value is exactly
	 * "artists".
	 */
	String kind;
	LinearLayout content;
	ProgressBar progress;
	private ImageLoader loader;
	private MusicMiniBar miniBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		configureBars();
		kind = getIntent().getStringExtra("kind");
		if (kind == null) kind = "rankings";
		loader = new ImageLoader(this);
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.rgb(245, 250, 253));
		ScrollView scroll = new ScrollView(this);
		scroll.setFillViewport(true);
		scroll.setClipToPadding(false);
		// Bottom padding with clipToPadding off lets the last cards scroll up above the floating
		// mini bar instead of staying hidden behind it.
		scroll.setPadding(0, 0, 0, dp(100));
		content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(dp(14), dp(2), dp(14), dp(24));
		scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		String defaultTitle = getIntent().getStringExtra("title");
		// When the title extra is missing or empty, a default title is picked by kind.
		if (defaultTitle == null || defaultTitle.length() == 0) {
			defaultTitle = "artists".equals(kind) ? "歌手大全" : "playlists".equals(kind) ? "歌单大全" : "排行榜";
		}
		content.addView(MusicUi.header(this, defaultTitle), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58)));
		progress = new ProgressBar(this);
		LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(44), dp(44));
		progressParams.gravity = Gravity.CENTER_HORIZONTAL;
		progressParams.topMargin = dp(90);
		// The spinner lives inside the content column so that RenderResultsTask can remove it
		// before it adds results, and the error path can hide and re-show it.
		content.addView(progress, progressParams);
		miniBar = new MusicMiniBar(this);
		FrameLayout.LayoutParams miniParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(62), Gravity.BOTTOM | Gravity.LEFT);
		miniParams.setMargins(dp(12), 0, dp(12), dp(10));
		// The mini bar is added after the scroll view, so it is drawn on top of the list at the
		// bottom edge.
		root.addView(miniBar, miniParams);
		setContentView(root);
		// Loading starts only after the views exist, because the result tasks read content and
		// progress.
		loadData();
	}

	private void addPlaylistFilters() {
		GridLayout tabs = new GridLayout(this);
		tabs.setColumnCount(5);
		tabs.setPadding(0, dp(8), 0, dp(18));
		String[] names = new String[]{"全部", "抖音", "经典", "开车", "DJ", "流行", "华语", "网络", "轻音乐", "伤感"};
		// Tab width is the screen width minus 36dp and four 8dp gaps, split over five columns; for
		// example, 1080px at 3x density gives (1080 - 108 - 96) / 5 = 175px.
		int tabWidth = (getResources().getDisplayMetrics().widthPixels - dp(36) - dp(8) * 4) / 5;
		for (int i = 0; i < names.length; i++) {
			// The first tab is drawn as the selected one, with white text on teal; the others are
			// dark on grey.
			TextView tab = MusicUi.text(this, names[i], 14, i == 0 ? Color.WHITE : Color.rgb(44, 55, 60), false);
			tab.setGravity(Gravity.CENTER);
			tab.setBackground(MusicUi.round(i == 0 ? Color.rgb(14, 132, 148) : Color.rgb(227, 234, 238), 18, this));
			GridLayout.LayoutParams params = new GridLayout.LayoutParams();
			params.width = tabWidth;
			params.height = dp(42);
			// The first tab of each row gets no left margin, so five tabs plus four gaps fill the
			// width used in the tab-width math.
			params.setMargins(i % 5 == 0 ? 0 : dp(8), 0, 0, dp(8));
			tabs.addView(tab, params);
		}
		content.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	void loadData() {
		// A new thread runs each call, so the network fetch stays off the UI thread.
		new Thread(new CatalogLoadTask(this)).start();
	}

	void renderRankings(ArrayList<MusicCatalogApi.Ranking> ranks) {
		// Up to eight rankings go under the first heading and the rest under a second one. For
		// example, 11 rankings split into 8 and 3, while 5 give a single section. An empty list
		// still adds the first heading over an empty grid.
		int officialCount = Math.min(8, ranks.size());
		addSectionTitle("官方榜");
		addRankingGrid(ranks, 0, officialCount);
		if (ranks.size() > officialCount) {
			addSectionTitle("特色榜");
			addRankingGrid(ranks, officialCount, ranks.size());
		}
	}

	/**
	 * Adds one card per ranking from index start up to, but not including, end.
	 */
	private void addRankingGrid(ArrayList<MusicCatalogApi.Ranking> ranks, int start, int end) {
		GridLayout grid = new GridLayout(this);
		grid.setColumnCount(3);
		for (int i = start; i < end; i++) {
			final MusicCatalogApi.Ranking rank = ranks.get(i);
			// An empty badge means the ranking cards get no overlay label.
			View card = imageCard(rank.image, rank.name, "", 3);
			card.setOnClickListener(new RankingClickListener(this, rank));
			grid.addView(card);
		}
		content.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	void renderPlaylists(ArrayList<MusicCatalogApi.Playlist> lists) {
		GridLayout grid = new GridLayout(this);
		grid.setColumnCount(3);
		for (int i = 0; i < lists.size(); i++) {
			final MusicCatalogApi.Playlist list = lists.get(i);
			View card = imageCard(list.image, list.name, MusicCatalogApi.formatCount(list.listens), 3);
			card.setOnClickListener(new PlaylistClickListener(this, list));
			grid.addView(card);
		}
		content.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	void renderArtists(ArrayList<MusicCatalogApi.Artist> artists) {
		GridLayout grid = new GridLayout(this);
		grid.setColumnCount(4);
		grid.setPadding(0, dp(22), 0, 0);
		for (int i = 0; i < artists.size(); i++) {
			final MusicCatalogApi.Artist artist = artists.get(i);
			// The song-count badge appears only when the count is positive; zero or less gives an
			// empty badge and no overlay.
			String badge = artist.songCount > 0 ? artist.songCount + "首" : "";
			View card = imageCard(artist.image, artist.name, badge, 4);
			card.setOnClickListener(new ArtistClickListener(this, artist));
			grid.addView(card);
		}
		content.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private View imageCard(String url, String caption, String badge, int columns) {
		int gap = dp(7);
		// The cell is the screen width minus the content column's 28dp side padding and one gap
		// per column, divided by the column count. For example, 1080px at 3x with 3 columns gives
		// (1080 - 84 - 63) / 3 = 311px.
		int cell = (getResources().getDisplayMetrics().widthPixels - dp(28) - gap * columns) / columns;
		LinearLayout card = new LinearLayout(this);
		card.setOrientation(LinearLayout.VERTICAL);
		GridLayout.LayoutParams params = new GridLayout.LayoutParams();
		params.width = cell;
		// The extra 48dp under the square image holds the 42dp caption box.
		params.height = cell + dp(48);
		// Every card, including the last in a row, has a right-hand gap; the cell formula already
		// subtracts one gap per column.
		params.setMargins(0, 0, gap, dp(8));
		card.setLayoutParams(params);
		FrameLayout imageBox = new FrameLayout(this);
		RoundImageView image = new RoundImageView(this);
		image.setCornerRadiusDp(columns == 3 ? 20 : 17);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageBox.addView(image, new FrameLayout.LayoutParams(cell, cell));
		if (badge != null && badge.length() > 0) {
			TextView mark = MusicUi.text(this, badge, 10, Color.WHITE, false);
			mark.setPadding(dp(7), dp(3), dp(7), dp(3));
			mark.setBackground(MusicUi.round(Color.argb(190, 30, 35, 38), 10, this));
			FrameLayout.LayoutParams markParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
			markParams.setMargins(dp(6), 0, 0, dp(7));
			imageBox.addView(mark, markParams);
		}
		card.addView(imageBox, new LinearLayout.LayoutParams(cell, cell));
		TextView title = MusicUi.text(this, caption, columns == 3 ? 14 : 13, Color.rgb(25, 33, 37), false);
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		title.setMaxLines(2);
		title.setEllipsize(TextUtils.TruncateAt.END);
		title.setPadding(0, dp(6), dp(3), 0);
		card.addView(title, new LinearLayout.LayoutParams(cell, dp(42)));
		// The image is requested through the activity's shared loader, which onDestroy shuts down.
		loader.load(url, image);
		MotionUtil.attachPress(card);
		return card;
	}

	private void addSectionTitle(String title) {
		TextView text = MusicUi.text(this, title, 20, Color.rgb(20, 28, 32), true);
		text.setGravity(Gravity.CENTER_VERTICAL);
		content.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
	}

	void openDetail(String kind, String id, String title, String image, String description) {
		// Overload for kinds without an author; it passes an empty author.
		openDetail(kind, id, title, image, description, "");
	}

	/**
	 * Packs the item's fields into intent extras under fixed keys and starts MusicDetailActivity.
	 */
	void openDetail(String kind, String id, String title, String image, String description, String author) {
		Intent intent = new Intent(this, MusicDetailActivity.class);
		intent.putExtra("kind", kind);
		intent.putExtra("id", id);
		intent.putExtra("title", title);
		intent.putExtra("image", image);
		intent.putExtra("description", description);
		intent.putExtra("author", author);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Called again on every resume, which undoes the listener removal done in onPause.
		if (miniBar != null) miniBar.attach();
	}

	@Override
	protected void onPause() {
		// Stops mini bar updates while the screen is not in the foreground by removing it from the
		// player engine's listeners.
		if (miniBar != null) MusicPlayerEngine.get(this).removeListener(miniBar);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Null checks cover the case where the activity is destroyed before onCreate has set these
		// fields.
		if (loader != null) loader.shutdown();
		if (miniBar != null) miniBar.detach();
		super.onDestroy();
	}

	int dp(int value) {
		// Converts dp to pixels; the layout sizes in this class and in the helper tasks go through
		// it.
		return MusicUi.dp(this, value);
	}

	private void configureBars() {
		// Window bar colours need API 21, and dark status bar icons on the light background need
		// API 23.
		if (Build.VERSION.SDK_INT >= 21) {
			getWindow().setStatusBarColor(Color.rgb(245, 250, 253));
			getWindow().setNavigationBarColor(Color.rgb(245, 250, 253));
		}
		if (Build.VERSION.SDK_INT >= 23) getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
	}
}
