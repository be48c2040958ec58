/*
 * Runs a two-page music screen. The home page fills with catalog rankings, artists and playlists
 * fetched on background threads, and the library page lists either recently played songs or paged
 * keyword search results. Worker threads build their own lists and post them back through
 * runOnUiThread, so the shared lists, flags and views are changed on the UI thread. Playback goes
 * to the MusicPlayerEngine singleton, and the mini player bar is refreshed by engine listener
 * callbacks while resumed and by a repeating handler ticker. A download runs as a chain: quality
 * dialog, then storage permission where needed, then a link lookup on a thread, then a
 * DownloadManager enqueue plus a DownloadRecordStore entry.
 */
package com.ixronor.app.music;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixronor.app.BaseActivity;
import com.ixronor.app.R;
import com.ixronor.app.SessionManager;
import com.ixronor.app.ToolGate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements MusicPlayerEngine.Listener so engine changes can redraw the mini player. It registers
 * in onResume and unregisters in onPause, so callbacks only arrive while the screen is in the
 * foreground.
 */
public class MainActivity extends BaseActivity implements MusicPlayerEngine.Listener {
    /**
     * Request code passed to requestPermissions in beginSongDownload and matched in
     * onRequestPermissionsResult to resume the pending download.
     */
    private static final int REQ_DOWNLOAD_STORAGE = 4402;

    private MusicPlayerEngine engine;
    private MusicStore store;
    private ImageLoader imageLoader;

    private View pageHome;
    private View pageLibrary;
    private View navHome;
    private View navLibrary;
    private ImageView navHomeIcon;
    private ImageView navLibraryIcon;
    private TextView navHomeText;
    private TextView navLibraryText;
    private ImageView btnProfile;
    private View btnHomeBack;
    /**
     * Same view as pageHome, cast to ObservableScrollView so its scroll offset can drive the
     * collapsing title.
     */
    private ObservableScrollView homeScroll;
    private View homeLargeTitleRow;
    private View homeTitleBar;
    private TextView tvHomeTitleSmall;
    private LinearLayout llHomeCards;
    private LinearLayout llRecentCards;
    private LinearLayout llRankCards;
    private TextView tvHomeSubtitle;
    private TextView tvRecentHint;
    private ProgressBar homeProgress;

    private TextView libraryTitle;
    private View homeSearchEntry;
    private View homeDownloads;
    private View quickLatest;
    private View quickRanks;
    private View quickPlaylists;
    private View quickArtists;
    private View moreRanks;
    private View moreArtists;
    private View morePlaylists;
    private EditText etSearch;
    private TextView btnSearch;
    private View btnBack;
    private ImageView btnDownloads;
    private TextView tabFavorites;
    private TextView tabRecent;
    private TextView tabSearchResults;
    private ProgressBar progress;
    private TextView tvLibraryEmpty;
    private ListView listLibrary;
    private View miniPlayer;
    private ImageView ivMiniCover;
    private TextView tvMiniTitle;
    private TextView tvMiniArtist;
    private ImageView btnMiniPlay;
    private ImageView btnMiniNext;

    /**
     * Shares the librarySongs list instance, so the list must be refilled in place rather than
     * reassigned for the adapter to see changes.
     */
    private SongAdapter libraryAdapter;
    /**
     * Footer row under the library list that shows the paging state of a search; hidden outside
     * search mode or when there are no results.
     */
    private TextView loadMoreFooter;
    /**
     * Rows currently shown by the library list. refreshLibrary copies them from either the recent
     * history or searchSongs, depending on libraryMode.
     */
    private ArrayList<Song> librarySongs = new ArrayList<Song>();
    /**
     * Every search result gathered so far for activeSearchKeyword across pages, kept unique by
     * song id. It survives tab switches, so returning to the search tab shows earlier results
     * again.
     */
    private ArrayList<Song> searchSongs = new ArrayList<Song>();
    /**
     * Starts at MODE_RECENT (value 1) and picks which source refreshLibrary copies into
     * librarySongs.
     */
    private int libraryMode = 1;
    /**
     * Bumped by each new search. Worker results that carry an older token are ignored, so a slow
     * page from a previous keyword cannot mix into the current list.
     */
    private int searchToken = 0;
    /**
     * Zero-based page to request next. It is reset to 0 by performSearch and set to page + 1 after
     * each accepted result.
     */
    private int searchNextPage = 0;
    /**
     * Set while a page request is in flight. It blocks overlapping loads from scrolling and is
     * cleared only by a result or error whose token is current.
     */
    private boolean searchLoading = false;
    /**
     * Becomes false once a page returns no new songs, which stops the scroll listener from asking
     * for more.
     */
    private boolean searchHasMore = false;
    /**
     * Keyword of the current search. It is compared with the keyword a worker was started with, so
     * results are applied only for the same query.
     */
    private String activeSearchKeyword = "";
    /**
     * Number of songs requested per search page from KuwoApi.search.
     */
    private static final int SEARCH_PAGE_SIZE = 30;
    private SessionManager communitySession;
    /**
     * Song, quality and label of a download that is waiting on the storage permission prompt. They
     * are kept so onRequestPermissionsResult can continue the same download once it is granted.
     */
    private Song pendingDownloadSong;
    private String pendingDownloadQuality = "";
    private String pendingDownloadLabel = "";

    private static final int MODE_RECENT = 1;
    private static final int MODE_SEARCH = 2;
    private static final int PAGE_HOME = 0;
    private static final int PAGE_LIBRARY = 1;

    /**
     * Set after the first animated reveal of the mini player. Until then every update animates it
     * in, even when it is already visible.
     */
    private boolean miniShownOnce = false;

    /**
     * Songs the mini play button starts from when the engine has no current song.
     */
    private ArrayList<Song> featuredSongs = new ArrayList<Song>();
    /**
     * Catalog lists behind the home page card rows. Each is replaced wholesale on the UI thread by
     * its loader's apply runnable.
     */
    private ArrayList<MusicCatalogApi.Ranking> homeRankings = new ArrayList<MusicCatalogApi.Ranking>();
    private ArrayList<MusicCatalogApi.Artist> homeArtists = new ArrayList<MusicCatalogApi.Artist>();
    private ArrayList<MusicCatalogApi.Playlist> homePlaylists = new ArrayList<MusicCatalogApi.Playlist>();
    /**
     * Created while the activity is built on the main thread, so posted runnables such as
     * miniTicker run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Starts as PAGE_LIBRARY. onCreate then calls setPage(PAGE_HOME, false), and the non-animated
     * path always applies the page, whatever this holds.
     */
    private int currentPage = PAGE_LIBRARY;

    /**
     * Self-reposting runnable that refreshes the mini player. It is started in onCreate and
     * removed in onDestroy.
     */
    private final Runnable miniTicker = new MiniPlayerTicker();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // System bars are styled before setContentView so the first frame already uses the light
        // status bar.
        super.onCreate(savedInstanceState);
        configureSystemBars();
        setContentView(R.layout.music_activity_main);
        communitySession = new SessionManager(this);
        imageLoader = new ImageLoader(this);
        engine = MusicPlayerEngine.get(this);
        store = new MusicStore(this);

        // The order matters: bindViews must fill the view fields before setupList and setupEvents
        // use them, and setupList must create libraryAdapter before refreshLibrary notifies it.
        bindViews();
        setupList();
        setupEvents();
        // Shows home without animation. This also hides the library page, which the layout may
        // show initially.
        setPage(PAGE_HOME, false);
        refreshLibrary();
        // Starts the three catalog fetches. Their results arrive later and rebuild the home rows
        // one by one.
        loadCatalogHome();
        updateMiniPlayer(false);
        runEntranceMotion();
        // Starts the periodic mini player refresh. Because it is only removed in onDestroy, it
        // keeps running while the activity is paused.
        handler.post(miniTicker);
    }

    private void bindViews() {
        pageHome = findViewById(R.id.pageHome);
        pageLibrary = findViewById(R.id.pageLibrary);
        navHome = findViewById(R.id.navHome);
        navLibrary = findViewById(R.id.navLibrary);
        navHomeIcon = (ImageView) findViewById(R.id.navHomeIcon);
        navLibraryIcon = (ImageView) findViewById(R.id.navLibraryIcon);
        navHomeText = (TextView) findViewById(R.id.navHomeText);
        navLibraryText = (TextView) findViewById(R.id.navLibraryText);
        btnProfile = (ImageView) findViewById(R.id.btnProfile);
        btnHomeBack = findViewById(R.id.btnHomeBack);
        homeScroll = (ObservableScrollView) findViewById(R.id.pageHome);
        homeLargeTitleRow = findViewById(R.id.homeLargeTitleRow);
        homeTitleBar = findViewById(R.id.homeTitleBar);
        tvHomeTitleSmall = (TextView) findViewById(R.id.tvHomeTitleSmall);
        llHomeCards = (LinearLayout) findViewById(R.id.llHomeCards);
        llRecentCards = (LinearLayout) findViewById(R.id.llRecentCards);
        llRankCards = (LinearLayout) findViewById(R.id.llRankCards);
        tvHomeSubtitle = (TextView) findViewById(R.id.tvHomeSubtitle);
        tvRecentHint = (TextView) findViewById(R.id.tvRecentHint);
        homeProgress = (ProgressBar) findViewById(R.id.homeProgress);

        libraryTitle = (TextView) findViewById(R.id.libraryTitle);
        homeSearchEntry = findViewById(R.id.homeSearchEntry);
        homeDownloads = findViewById(R.id.homeDownloads);
        quickLatest = findViewById(R.id.quickLatest);
        quickRanks = findViewById(R.id.quickRanks);
        quickPlaylists = findViewById(R.id.quickPlaylists);
        quickArtists = findViewById(R.id.quickArtists);
        moreRanks = findViewById(R.id.moreRanks);
        moreArtists = findViewById(R.id.moreArtists);
        morePlaylists = findViewById(R.id.morePlaylists);
        etSearch = (EditText) findViewById(R.id.etSearch);
        btnSearch = (TextView) findViewById(R.id.btnSearch);
        btnBack = findViewById(R.id.btnBack);
        btnDownloads = (ImageView) findViewById(R.id.btnDownloads);
        tabFavorites = (TextView) findViewById(R.id.tabFavorites);
        tabRecent = (TextView) findViewById(R.id.tabRecent);
        tabSearchResults = (TextView) findViewById(R.id.tabSearchResults);
        progress = (ProgressBar) findViewById(R.id.progress);
        tvLibraryEmpty = (TextView) findViewById(R.id.tvLibraryEmpty);
        listLibrary = (ListView) findViewById(R.id.listLibrary);

        miniPlayer = findViewById(R.id.miniPlayer);
        ivMiniCover = (ImageView) findViewById(R.id.ivMiniCover);
        tvMiniTitle = (TextView) findViewById(R.id.tvMiniTitle);
        tvMiniArtist = (TextView) findViewById(R.id.tvMiniArtist);
        btnMiniPlay = (ImageView) findViewById(R.id.btnMiniPlay);
        btnMiniNext = (ImageView) findViewById(R.id.btnMiniNext);

        // Cover rounding applies only when the layout actually uses RoundImageView; otherwise the
        // plain ImageView is left as is.
        if (ivMiniCover instanceof RoundImageView) {
            ((RoundImageView) ivMiniCover).setCornerRadiusDp(12);
        }
        // Elevation and translationZ exist from API 21; on older versions the mini player simply
        // has no shadow.
        if (Build.VERSION.SDK_INT >= 21) {
            miniPlayer.setElevation(dp(18));
            miniPlayer.setTranslationZ(dp(2));
        }
    }

    /**
     * The footer is added before setAdapter and marked non-selectable (the last argument is
     * false), so tapping it does not reach the item click listener. Adding a footer after
     * setAdapter is not allowed on older Android versions.
     */
    private void setupList() {
        loadMoreFooter = new TextView(this);
        loadMoreFooter.setGravity(Gravity.CENTER);
        loadMoreFooter.setTextSize(13);
        loadMoreFooter.setTextColor(Color.rgb(142, 142, 147));
        loadMoreFooter.setPadding(0, dp(14), 0, dp(18));
        loadMoreFooter.setVisibility(View.GONE);
        listLibrary.addFooterView(loadMoreFooter, null, false);

        libraryAdapter = new SongAdapter(this, librarySongs, imageLoader, new SongDownloadClickListener());
        listLibrary.setAdapter(libraryAdapter);
        // A row click plays librarySongs starting at that position. The footer is not selectable,
        // so it never produces an index.
        listLibrary.setOnItemClickListener(new LibraryItemClickListener());
        listLibrary.setOnScrollListener(new LibraryScrollListener());
    }

    private void setupEvents() {
        // The back buttons and the downloads button are optional in the layout. They are wired
        // only when found, and the other views are assumed to exist.
        if (btnBack != null) {
            btnBack.setOnClickListener(new BackToHomeClickListener());
            MotionUtil.attachPress(btnBack);
        }
        if (btnHomeBack != null) {
            // The back arrow on the home page closes this activity, while the library back arrow
            // only returns to the home page.
            btnHomeBack.setOnClickListener(new CloseActivityClickListener());
            MotionUtil.attachPress(btnHomeBack);
        }
        navHome.setOnClickListener(new HomeNavClickListener());
        navLibrary.setOnClickListener(new LibraryNavClickListener());
        btnProfile.setOnClickListener(new ProfileClickListener());

        if (homeSearchEntry != null) homeSearchEntry.setOnClickListener(new HomeSearchEntryClickListener());
        if (homeDownloads != null) homeDownloads.setOnClickListener(new HomeDownloadsClickListener());
        // The "latest singles" shortcut opens ranking id "17" directly in the detail screen. The
        // other shortcuts open the browse screen for a whole category.
        bindCatalogEntry(quickLatest, "ranking", "17", "最新单曲");
        bindBrowseEntry(quickRanks, "rankings", "排行榜");
        // The quick shortcut and the matching "more" link lead to the same browse target, so each
        // pair shares one kind and title.
        bindBrowseEntry(moreRanks, "rankings", "排行榜");
        bindBrowseEntry(quickPlaylists, "playlists", "歌单大全");
        bindBrowseEntry(morePlaylists, "playlists", "歌单大全");
        bindBrowseEntry(quickArtists, "artists", "歌手大全");
        bindBrowseEntry(moreArtists, "artists", "歌手大全");
        btnSearch.setOnClickListener(new SearchClickListener());
        if (btnDownloads != null) {
            btnDownloads.setOnClickListener(new DownloadsButtonClickListener());
            MotionUtil.attachPress(btnDownloads);
        }
        etSearch.setOnEditorActionListener(new SearchEditorActionListener());
        // The favorites tab is hidden here and again in every refreshLibraryTabs call, so only the
        // recent and search tabs are ever shown.
        tabFavorites.setVisibility(View.GONE);
        tabRecent.setOnClickListener(new RecentTabClickListener());
        tabSearchResults.setOnClickListener(new SearchResultsTabClickListener());
        miniPlayer.setOnClickListener(new MiniPlayerClickListener());
        btnMiniPlay.setOnClickListener(new MiniPlayButtonClickListener());
        btnMiniNext.setOnClickListener(new MiniNextButtonClickListener());
        MotionUtil.attachPress(miniPlayer);
        MotionUtil.attachPress(btnProfile);
        // Each scroll of the home page recomputes the collapsing title state.
        homeScroll.setScrollListener(new HomeScrollListener());
    }

    /**
     * Switches to search mode without clearing earlier results, so reopening search shows the last
     * keyword's list until a new search runs.
     */
    private void openSearchPage() {
        libraryMode = MODE_SEARCH;
        libraryTitle.setText("音乐搜索");
        setPage(PAGE_LIBRARY, true);
        refreshLibrary();
        etSearch.requestFocus();
        // The keyboard request is best effort; any failure from the input method service is
        // ignored and the field simply keeps focus.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception ignored) {}
    }

    /**
     * Wires a view to open MusicBrowseActivity for a category. A null view is skipped, so the
     * layout can omit any shortcut.
     */
    private void bindBrowseEntry(View view, String kind, String title) {
        if (view != null) {
            view.setOnClickListener(new BrowseEntryClickListener(kind, title));
            MotionUtil.attachPress(view);
        }
    }

    /**
     * Like bindBrowseEntry, but opens one catalog item in the detail screen with an empty image
     * and description.
     */
    private void bindCatalogEntry(View view, String kind, String id, String title) {
        if (view != null) {
            view.setOnClickListener(new CatalogEntryClickListener(kind, id, title));
            MotionUtil.attachPress(view);
        }
    }

    /**
     * Swaps the visible page. Animated calls cross-fade; non-animated calls, and devices below API
     * 12 that lack ViewPropertyAnimator, switch visibility at once.
     */
    private void setPage(final int page, boolean animate) {
        // Re-selecting the current page with animation only refreshes the nav colors, which avoids
        // fading the visible page out and back in.
        if (page == currentPage && animate) {
            updateNavigation();
            return;
        }
        // With two pages, the outgoing page is always the one that was not requested.
        final View previous = page == PAGE_HOME ? pageLibrary : pageHome;
        final View next = page == PAGE_HOME ? pageHome : pageLibrary;
        currentPage = page;

        if (!animate || Build.VERSION.SDK_INT < 12) {
            previous.setVisibility(View.GONE);
            next.setVisibility(View.VISIBLE);
            next.setAlpha(1f);
            next.setTranslationY(0);
        } else {
            // The outgoing page fades to 0 and drops 10 px over 130 ms. Its end action hides it
            // and restores its alpha and offset so it can reappear normally later.
            previous.animate().alpha(0f).translationY(10).setDuration(130).withEndAction(new HideOutgoingViewRunnable(previous)).start();
            next.setVisibility(View.VISIBLE);
            next.setAlpha(0f);
            // The incoming page starts invisible and 18 px low, then eases up over 270 ms, which
            // overlaps with the outgoing fade.
            next.setTranslationY(18f);
            next.animate().alpha(1f).translationY(0).setDuration(270).setInterpolator(new DecelerateInterpolator()).start();
        }
        // Returning home syncs the title bar with the remembered scroll position; leaving home
        // hides the compact bar outright.
        if (page == PAGE_HOME && homeScroll != null) updateCollapsingTitle(homeScroll.getScrollY());
        else if (page != PAGE_HOME && homeTitleBar != null) { homeTitleBar.setVisibility(View.GONE); homeTitleBar.setAlpha(0f); }
        updateNavigation();
    }

    /**
     * Maps scroll position to a 0..1 progress between 26 dp and 84 dp. For example, at density 2
     * the range is 52 to 168 px, so scrollY 110 gives (110-52)/116 = 0.5 and the large title sits
     * at half alpha.
     */
    private void updateCollapsingTitle(int scrollY) {
        if (homeLargeTitleRow == null || homeTitleBar == null) return;
        float density = getResources().getDisplayMetrics().density;
        float start = 26f * density;
        float end = 84f * density;
        float progress = (scrollY - start) / (end - start);
        if (progress < 0f) progress = 0f;
        if (progress > 1f) progress = 1f;
        if (Build.VERSION.SDK_INT >= 11) homeLargeTitleRow.setAlpha(1f - progress);
        // The compact bar appears only past 0.72 progress, above about 135 px at density 2. It is
        // hidden again below that, with a short fade and upward slide.
        if (progress > 0.72f) {
            // The visibility check stops the entry animation from restarting on every scroll event
            // while the bar is already shown.
            if (homeTitleBar.getVisibility() != View.VISIBLE) {
                homeTitleBar.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= 12) {
                    homeTitleBar.setAlpha(0f);
                    homeTitleBar.setTranslationY(-dp(8));
                    homeTitleBar.animate().alpha(1f).translationY(0).setDuration(120).start();
                } else homeTitleBar.setAlpha(1f);
            }
        } else if (homeTitleBar.getVisibility() == View.VISIBLE) {
            if (Build.VERSION.SDK_INT >= 12) {
                homeTitleBar.animate().alpha(0f).translationY(-dp(8)).setDuration(100).withEndAction(new HideTitleBarRunnable()).start();
            } else homeTitleBar.setVisibility(View.GONE);
        }
    }

    /**
     * Colors the active tab with the accent color and the other grey, and scales the active icon
     * to 1.12. Both icons are set every time, so the state never depends on the previous call.
     */
    private void updateNavigation() {
        int active = getResources().getColor(R.color.music_accent);
        int inactive = Color.rgb(142, 142, 147);
        boolean homeActive = currentPage == PAGE_HOME;
        navHomeIcon.setColorFilter(homeActive ? active : inactive);
        navHomeText.setTextColor(homeActive ? active : inactive);
        navLibraryIcon.setColorFilter(homeActive ? inactive : active);
        navLibraryText.setTextColor(homeActive ? inactive : active);
        if (Build.VERSION.SDK_INT >= 12) {
            navHomeIcon.animate().scaleX(homeActive ? 1.12f : 1f).scaleY(homeActive ? 1.12f : 1f).setDuration(210).start();
            navLibraryIcon.animate().scaleX(homeActive ? 1f : 1.12f).scaleY(homeActive ? 1f : 1.12f).setDuration(210).start();
        }
    }

    private void runEntranceMotion() {
        // Animates the mini player in at launch only if updateMiniPlayer has already made it
        // visible because a song is loaded.
        if (miniPlayer != null && miniPlayer.getVisibility() == View.VISIBLE) MotionUtil.showFromBottom(miniPlayer);
    }

    /**
     * Shows the spinner and starts three independent fetch threads. They share one counter so the
     * spinner is hidden only after all three have reported.
     */
    private void loadCatalogHome() {
        if (homeProgress != null) homeProgress.setVisibility(View.VISIBLE);
        // Counts the catalog parts still pending. Each apply runnable decrements it on the UI
        // thread, and whichever reaches zero finishes the load.
        final AtomicInteger latch = new AtomicInteger(3);
        new Thread(new RankingsLoaderRunnable(latch)).start();
        new Thread(new ArtistsLoaderRunnable(latch)).start();
        new Thread(new PlaylistsLoaderRunnable(latch)).start();
    }

    /**
     * Called once per catalog part. The part that brings the counter to zero hides the spinner,
     * and the failure toast appears only if all three lists came back empty.
     */
    private void catalogPartLoaded(AtomicInteger latch) {
        if (latch.decrementAndGet() == 0) {
            if (homeProgress != null) homeProgress.setVisibility(View.GONE);
            if (homeRankings.size() == 0 && homeArtists.size() == 0 && homePlaylists.size() == 0) Toast.makeText(MainActivity.this, "音乐内容加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows at most the first 8 rankings as square cards with no badge; extra rankings are not
     * shown.
     */
    private void rebuildRankCards() {
        if (llRankCards == null) return;
        llRankCards.removeAllViews();
        int count = Math.min(8, homeRankings.size());
        for (int i = 0; i < count; i++) {
            final MusicCatalogApi.Ranking item = homeRankings.get(i);
            View card = squareCatalogCard(item.image, item.name, "");
            card.setOnClickListener(new RankingCardClickListener(item));
            llRankCards.addView(card);
        }
    }

    private void loadFeatured() {
        tvHomeSubtitle.setText("正在从你的资料库和热门音乐中挑选");
        new Thread(new FeaturedLoaderRunnable()).start();
    }

    /**
     * Lays out up to 10 hot playlists in two-card vertical columns, each card badged with its
     * formatted listen count.
     */
    private void rebuildHomeCards() {
        if (homePlaylists.size() >= 0) {
            llHomeCards.removeAllViews();
            int count = Math.min(10, homePlaylists.size());
            LinearLayout col = null;
            for (int i = 0; i < count; i++) {
                // Even indices start a new column, so cards 0 and 1 share the first column, 2 and
                // 3 the second, and ten playlists give five columns.
                if (i % 2 == 0) {
                    col = new LinearLayout(this);
                    col.setOrientation(LinearLayout.VERTICAL);
                    llHomeCards.addView(col, new LinearLayout.LayoutParams(-2, -2));
                }
                final MusicCatalogApi.Playlist item = homePlaylists.get(i);
                View card = squareCatalogCard(item.image, item.name, MusicCatalogApi.formatCount(item.listens));
                card.setOnClickListener(new PlaylistCardClickListener(item));
                col.addView(card);
            }
            return;
        }
        ArrayList<Song> visual = new ArrayList<Song>();
        HashSet<String> seen = new HashSet<String>();
        appendUnique(visual, seen, store.getRecent(), 3);
        appendUnique(visual, seen, featuredSongs, 9);
        llHomeCards.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        int count = Math.min(9, visual.size());
        for (int i = 0; i < count; i++) {
            final Song song = visual.get(i);
            View view = inflater.inflate(R.layout.music_card_flamingo_home, llHomeCards, false);
            ImageView cover = (ImageView) view.findViewById(R.id.ivFlamingoCover);
            ImageView panelArtwork = (ImageView) view.findViewById(R.id.ivFlamingoPanelArtwork);
            ((TextView) view.findViewById(R.id.tvFlamingoSubtitle)).setText(i < 3 ? "来自你的资料库" : "为你推荐");
            ((TextView) view.findViewById(R.id.tvFlamingoTitle)).setText(song.name);
            ((TextView) view.findViewById(R.id.tvFlamingoArtist)).setText(song.artist);
            ((TextView) view.findViewById(R.id.tvFlamingoAlbum)).setText(song.album == null || song.album.length() == 0 ? "精选" : song.album);
            imageLoader.load(song.coverUrl, cover, new ArtworkLoadedCallback(panelArtwork));
            view.setOnClickListener(new HomeCardClickListener(visual, i));
            MotionUtil.attachPress(view);
            llHomeCards.addView(view);
            MotionUtil.enter(view, 70 + i * 45);
        }
    }

    private void appendUnique(ArrayList<Song> target, HashSet<String> seen, ArrayList<Song> source, int max) {
        int added = 0;
        for (int i = 0; i < source.size() && added < max; i++) {
            Song item = source.get(i);
            if (item == null || item.id == null || seen.contains(item.id)) continue;
            seen.add(item.id); target.add(item); added++;
        }
    }

    private int mutedArtworkColor(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) return Color.rgb(160, 162, 158);
        long red = 0, green = 0, blue = 0, count = 0;
        int xStep = Math.max(1, bitmap.getWidth() / 12);
        int yStep = Math.max(1, bitmap.getHeight() / 12);
        for (int y = 0; y < bitmap.getHeight(); y += yStep) {
            for (int x = 0; x < bitmap.getWidth(); x += xStep) {
                int pixel = bitmap.getPixel(x, y);
                red += Color.red(pixel); green += Color.green(pixel); blue += Color.blue(pixel); count++;
            }
        }
        if (count == 0) return Color.rgb(160, 162, 158);
        int r = (int) (red / count), g = (int) (green / count), b = (int) (blue / count);
        int lift = ((r + g + b) / 3);
        float keep = 0.40f; float grey = 0.35f;
        r = clamp((int)(r * keep + lift * grey + 64));
        g = clamp((int)(g * keep + lift * grey + 64));
        b = clamp((int)(b * keep + lift * grey + 64));
        return Color.rgb(r, g, b);
    }

    /**
     * Builds up to 8 artist chips in two-row columns. Each chip is a 132x38 dp rounded row with a
     * 32 dp circular photo and the artist name.
     */
    private void rebuildRecentCards() {
        if (homeArtists.size() >= 0) {
            llRecentCards.removeAllViews();
            int count = Math.min(8, homeArtists.size());
            LinearLayout col = null;
            for (int i = 0; i < count; i++) {
                // As with the playlist cards, a new column starts on each even index, so 8 artists
                // make 4 columns.
                if (i % 2 == 0) {
                    col = new LinearLayout(this);
                    col.setOrientation(LinearLayout.VERTICAL);
                    llRecentCards.addView(col, new LinearLayout.LayoutParams(-2, -2));
                }
                final MusicCatalogApi.Artist item = homeArtists.get(i);
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(5), dp(3), dp(11), dp(3));
                row.setBackground(MusicUi.round(Color.rgb(232, 239, 242), 20, this));
                RoundImageView cover = new RoundImageView(this);
                cover.setCornerRadiusDp(16);
                cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                row.addView(cover, new LinearLayout.LayoutParams(dp(32), dp(32)));
                TextView name = MusicUi.text(this, item.name, 13, Color.rgb(30, 39, 43), false);
                name.setPadding(dp(7), 0, 0, 0);
                row.addView(name, new LinearLayout.LayoutParams(-2, -2));
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(dp(132), dp(38));
                rowLp.setMargins(0, 0, dp(7), dp(5));
                row.setLayoutParams(rowLp);
                imageLoader.load(item.image, cover);
                row.setOnClickListener(new ArtistCardClickListener(item));
                MotionUtil.attachPress(row);
                col.addView(row);
            }
            return;
        }
        ArrayList<Song> recent = store.getRecent();
        llRecentCards.removeAllViews();
        if (recent.size() == 0) {
            tvRecentHint.setText("播放过的音乐会出现在这里");
            return;
        }
        tvRecentHint.setText("继续你刚刚的聆听");
        LayoutInflater inflater = LayoutInflater.from(this);
        int count = Math.min(10, recent.size());
        for (int i = 0; i < count; i++) {
            final Song song = recent.get(i);
            View view = inflater.inflate(R.layout.music_card_featured, llRecentCards, false);
            ImageView cover = (ImageView) view.findViewById(R.id.ivCardCover);
            ((TextView) view.findViewById(R.id.tvCardTitle)).setText(song.name);
            ((TextView) view.findViewById(R.id.tvCardArtist)).setText(song.artist);
            imageLoader.load(song.coverUrl, cover);
            view.setOnClickListener(new RecentCardClickListener(recent, i));
            MotionUtil.attachPress(view);
            llRecentCards.addView(view);
        }
    }

    /**
     * Builds a 118 dp square cover with a 2-line title held in a fixed 44 dp area, so cards in one
     * row line up whatever the title length. The dark pill badge in the bottom-left corner is
     * added only for a non-empty badge.
     */
    private View squareCatalogCard(String image, String name, String badge) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(118), -2);
        lp.setMargins(0, 0, dp(10), 0);
        card.setLayoutParams(lp);
        FrameLayout frame = new FrameLayout(this);
        RoundImageView cover = new RoundImageView(this);
        cover.setCornerRadiusDp(18);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frame.addView(cover, new FrameLayout.LayoutParams(dp(118), dp(118)));
        if (badge != null && badge.length() > 0) {
            TextView tv = MusicUi.text(this, badge, 11, Color.WHITE, false);
            tv.setPadding(dp(8), dp(4), dp(8), dp(4));
            tv.setBackground(MusicUi.round(Color.argb(185, 30, 35, 38), 12, this));
            FrameLayout.LayoutParams tvLp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.LEFT);
            tvLp.setMargins(dp(8), 0, 0, dp(8));
            frame.addView(tv, tvLp);
        }
        card.addView(frame, new LinearLayout.LayoutParams(dp(118), dp(118)));
        TextView label = MusicUi.text(this, name, 14, Color.rgb(23, 31, 35), false);
        label.setMaxLines(2);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setPadding(dp(3), dp(8), dp(3), 0);
        card.addView(label, new LinearLayout.LayoutParams(-1, dp(44)));
        imageLoader.load(image, cover);
        MotionUtil.attachPress(card);
        return card;
    }

    /**
     * Variant without a creator; it passes an empty string so the "author" extra is always
     * present.
     */
    private void openDetail(String kind, String id, String title, String image, String description) {
        openDetail(kind, id, title, image, description, "");
    }

    /**
     * Looks up the detail activity by class name and passes the item fields as extras. The creator
     * goes under the extra key "author".
     */
    private void openDetail(String kind, String id, String title, String image, String description, String creator) {
        try {
            // A missing detail class is rethrown as NoClassDefFoundError, so the click fails
            // loudly instead of doing nothing.
            Intent intent = new Intent(this, Class.forName("com.ixronor.app.music.MusicDetailActivity"));
            intent.putExtra("kind", kind);
            intent.putExtra("id", id);
            intent.putExtra("title", title);
            intent.putExtra("image", image);
            intent.putExtra("description", description);
            intent.putExtra("author", creator);
            startActivity(intent);
        } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
    }

    /**
     * Starts a fresh search: trims the keyword, rejects empty input, checks the ToolGate
     * membership gate, resets all paging state, and then requests page 0 with a new token.
     */
    private void performSearch(String keyword) {
        final String cleanKeyword = keyword == null ? "" : keyword.trim();
        if (cleanKeyword.length() == 0) { Toast.makeText(MainActivity.this, "请输入歌曲或歌手", Toast.LENGTH_SHORT).show(); return; }
        // When ToolGate.require returns false, nothing changes, so the previous results and mode
        // stay as they were.
        if (!ToolGate.require(this, communitySession, "music_search_member_required", "音乐搜索")) return;
        hideKeyboard();
        libraryMode = MODE_SEARCH;
        activeSearchKeyword = cleanKeyword;
        searchNextPage = 0;
        searchHasMore = true;
        // searchLoading is cleared even if an older page is still in flight, so loadSearchPage is
        // not blocked. The old result is later dropped because its token no longer matches.
        searchLoading = false;
        searchSongs.clear();
        refreshLibraryTabs();
        libraryAdapter.notifyDataSetChanged();
        updateSearchFooter();
        progress.setVisibility(View.VISIBLE);
        tvLibraryEmpty.setVisibility(View.VISIBLE);
        tvLibraryEmpty.setText("正在搜索 “" + cleanKeyword + "”…");
        // The search button stays disabled until a result or error with the current token
        // re-enables it.
        btnSearch.setEnabled(false);
        searchToken++;
        loadSearchPage(cleanKeyword, 0, searchToken, true);
    }

    /**
     * Fetches the next page only in search mode, when no load is running, more pages are expected
     * and a keyword is set.
     */
    private void loadNextSearchPage() {
        if (libraryMode != MODE_SEARCH || searchLoading || !searchHasMore || activeSearchKeyword == null || activeSearchKeyword.length() == 0) return;
        loadSearchPage(activeSearchKeyword, searchNextPage, searchToken, false);
    }

    private void loadSearchPage(final String keyword, final int page, final int token, final boolean first) {
        // The first page of a search skips the searchHasMore check, because performSearch has just
        // set that flag.
        if (searchLoading || (!first && !searchHasMore)) return;
        // The flag is set on the UI thread before the worker starts, so scroll events that follow
        // cannot start a second request for the same page.
        searchLoading = true;
        updateSearchFooter();
        new Thread(new SearchPageLoaderRunnable(keyword, page, token, first)).start();
    }

    /**
     * Adds songs from a page whose ids are non-empty and not already present, and returns how many
     * were new. For example, existing ids {a, b} and a page [b, c, null, c] add only c and return
     * 1.
     */
    private int appendUniqueSearchSongs(ArrayList<Song> page) {
        HashSet<String> seen = new HashSet<String>();
        for (int i = 0; i < searchSongs.size(); i++) {
            Song item = searchSongs.get(i);
            if (item != null && item.id != null) seen.add(item.id);
        }
        int added = 0;
        // A null page adds nothing; ApplySearchResultRunnable then sees 0 and stops paging.
        if (page == null) return 0;
        for (int i = 0; i < page.size(); i++) {
            Song song = page.get(i);
            if (song == null || song.id == null || song.id.length() == 0) continue;
            if (seen.contains(song.id)) continue;
            seen.add(song.id);
            searchSongs.add(song);
            added++;
        }
        return added;
    }

    /**
     * Shows the footer only in search mode with at least one result. Its text reflects whether a
     * page is loading, more pages may exist, or the end has been reached.
     */
    private void updateSearchFooter() {
        if (loadMoreFooter == null) return;
        if (libraryMode != MODE_SEARCH || searchSongs.size() == 0) {
            loadMoreFooter.setVisibility(View.GONE);
            return;
        }
        loadMoreFooter.setVisibility(View.VISIBLE);
        if (searchLoading) loadMoreFooter.setText("正在加载更多音乐…");
        else if (searchHasMore) loadMoreFooter.setText("继续向下滚动加载更多");
        else loadMoreFooter.setText("已经到底了");
    }

    /**
     * Refills librarySongs in place from the active source, notifies the adapter, updates the tabs
     * and footer, and shows an empty-state message that depends on the mode.
     */
    private void refreshLibrary() {
        librarySongs.clear();
        if (libraryMode == MODE_RECENT) librarySongs.addAll(store.getRecent()); else librarySongs.addAll(searchSongs);
        libraryAdapter.notifyDataSetChanged(); refreshLibraryTabs(); updateSearchFooter();
        boolean empty = librarySongs.size() == 0; tvLibraryEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (empty) { if (libraryMode == MODE_RECENT) tvLibraryEmpty.setText("还没有播放记录"); else tvLibraryEmpty.setText("没有搜索结果"); }
    }

    /**
     * Highlights the tab that matches libraryMode and re-hides the favorites tab every time.
     */
    private void refreshLibraryTabs() { tabFavorites.setVisibility(View.GONE); applyTab(tabRecent, libraryMode == MODE_RECENT); applyTab(tabSearchResults, libraryMode == MODE_SEARCH); }
    private void applyTab(TextView tab, boolean active) { tab.setBackgroundResource(active ? R.drawable.music_bg_segment_selected : android.R.color.transparent); tab.setTextColor(active ? Color.rgb(17, 17, 17) : Color.rgb(142, 142, 147)); }
    /**
     * Hands the engine a copy of the list, so later changes to librarySongs or searchSongs do not
     * change the playing queue. An out-of-range index is ignored.
     */
    private void playFromList(ArrayList<Song> list, int index) { if (index < 0 || index >= list.size()) return; engine.setQueue(new ArrayList<Song>(list), index); rebuildRecentCards(); refreshLibrary(); rebuildHomeCards(); updateMiniPlayer(true); if (miniPlayer != null) MotionUtil.pop(miniPlayer); }

    /**
     * A song without an id cannot be looked up for a link, so the user gets a toast instead of the
     * quality dialog.
     */
    private void showDownloadQualityDialog(Song song) {
        if (song == null || song.id == null || song.id.length() == 0) { Toast.makeText(this, "这首歌暂时没有可用下载信息", Toast.LENGTH_SHORT).show(); return; }
        ExpressiveDownloadDialogs.showQuality(this, song, new DownloadQualityCallback(song));
    }

    /**
     * Remembers the chosen download so a permission prompt can resume it. An empty quality means
     * nothing was picked, and the method returns without doing anything.
     */
    private void beginSongDownload(Song song, String quality, String label) {
        if (song == null || quality == null || quality.length() == 0) return;
        pendingDownloadSong = song; pendingDownloadQuality = quality; pendingDownloadLabel = label == null ? "" : label;
        // The runtime WRITE_EXTERNAL_STORAGE request is made only on API 23 to 28. Below 23 the
        // permission is granted at install, and from 29 the public Music directory is written
        // through DownloadManager without it.
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 28 && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_DOWNLOAD_STORAGE); else resolveAndQueueDownload(song, quality, pendingDownloadLabel);
    }

    /**
     * Shows a progress toast and resolves the actual media URL for the chosen quality on a worker
     * thread.
     */
    private void resolveAndQueueDownload(Song song, String quality, String label) {
        if (song == null || song.id == null || song.id.length() == 0) return;
        Toast.makeText(this, "正在获取下载地址…", Toast.LENGTH_SHORT).show();
        new Thread(new DownloadLinkFetcherRunnable(song, quality, label)).start();
    }

    /**
     * Builds a safe file name, queues the file with the system DownloadManager into Music/简听音乐,
     * records it in DownloadRecordStore, and remembers the last download in the "song_downloads"
     * preferences.
     */
    private void enqueueSystemDownload(Song song, KuwoApi.MediaLink media, String label) {
        if (song == null || media == null || media.url == null || media.url.length() == 0) { Toast.makeText(this, "没有可用下载地址", Toast.LENGTH_LONG).show(); return; }
        try {
            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager == null) throw new Exception("系统下载服务不可用");
            String ext = normalizeAudioExtension(media.format); String qualityTag = qualityTag(media, label);
            // For example, artist "A/B" and name "Song" give "A_B - Song". An empty artist gives "
            // - Song", which the prefix check reduces to "Song".
            String base = safeFileName(song.artist) + " - " + safeFileName(song.name); if (base.startsWith(" - ")) base = safeFileName(song.name);
            // When both artist and name are empty, the base becomes "music_" plus the id, so the
            // file never starts with a bare bracket. An example result is "A_B - Song [320K].mp3".
            if (base.length() == 0) base = "music_" + safeFileName(song.id); String fileName = base + " [" + qualityTag + "]." + ext; String mime = mimeForAudio(ext);
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(media.url));
            req.setTitle(song.name != null && song.name.length() != 0 ? song.name : fileName); req.setDescription((song.artist == null ? "" : song.artist) + " · " + qualityTag);
            // A completion notification is shown and the file is listed in the Downloads UI.
            // Metered networks are allowed, but roaming is not.
            req.setMimeType(mime); req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); req.setAllowedOverMetered(true); req.setAllowedOverRoaming(false); req.setVisibleInDownloadsUi(true); req.addRequestHeader("User-Agent", "okhttp/3.10.0"); req.addRequestHeader("Accept","*/*");
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, "简听音乐/" + fileName);
            // The record stores the DownloadManager id next to the song fields with nulls turned
            // into empty strings, so later lookups by download id can find the song. commit()
            // writes the preferences before the toast is shown.
            long id = manager.enqueue(req); DownloadRecordStore.Record rec = new DownloadRecordStore.Record(); rec.downloadId = id; rec.songId = song.id == null ? "" : song.id; rec.name = song.name == null ? "" : song.name; rec.artist = song.artist == null ? "" : song.artist; rec.album = song.album == null ? "" : song.album; rec.quality = qualityTag; rec.fileName = fileName; rec.coverUrl = song.coverUrl == null ? "" : song.coverUrl; rec.mime = mime; rec.createdAt = System.currentTimeMillis(); DownloadRecordStore.add(this, rec); getSharedPreferences("song_downloads", MODE_PRIVATE).edit().putLong("last_id", id).putString("last_song", rec.songId).putString("last_file", fileName).commit();
            Toast.makeText(MainActivity.this, "已加入下载：" + qualityTag + "\n完成后自动写入封面、歌曲信息和歌词", Toast.LENGTH_LONG).show();
        } catch (Exception e) { Toast.makeText(MainActivity.this, "启动下载失败：" + safeMessage(e), Toast.LENGTH_LONG).show(); }
    }

    /**
     * Picks the label used in the file name. For example, format "flac" or a bitrate of 1411 gives
     * "FLAC", bitrate 320 gives "320K", and a null media or zero bitrate falls back to the dialog
     * label, then to "Audio".
     */
    private String qualityTag(KuwoApi.MediaLink media, String label) {
        if (media != null) { if ("flac".equalsIgnoreCase(media.format)) return "FLAC"; if (media.bitrate >= 1000) return "FLAC"; if (media.bitrate > 0) return media.bitrate + "K"; }
        if (label != null) { if (label.indexOf("320") >= 0) return "320K"; if (label.indexOf("128") >= 0) return "128K"; if (label.indexOf("FLAC") >= 0) return "FLAC"; }
        return "Audio";
    }
    /**
     * Matching is by substring on the lower-cased format. For example, "audio/aac" maps to m4a,
     * and any unknown or null format maps to mp3.
     */
    private String normalizeAudioExtension(String format) { if (format == null) return "mp3"; String f = format.toLowerCase(); if (f.indexOf("flac") >= 0) return "flac"; if (f.indexOf("aac") >= 0 || f.indexOf("m4a") >= 0) return "m4a"; if (f.indexOf("mp3") >= 0) return "mp3"; return "mp3"; }
    /**
     * Gives the MIME type for the extension chosen above. Anything other than flac or m4a is
     * treated as MP3 (audio/mpeg).
     */
    private String mimeForAudio(String ext) { if ("flac".equals(ext)) return "audio/flac"; if ("m4a".equals(ext)) return "audio/mp4"; return "audio/mpeg"; }
    /**
     * Replaces characters that file systems reject, plus line breaks and tabs, with underscores.
     * It then collapses repeated spaces and cuts the result to 72 characters, trimming again in
     * case the cut left a trailing space.
     */
    private String safeFileName(String value) { if (value == null) return ""; String clean = value.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "_").trim(); while (clean.indexOf("  ") >= 0) clean = clean.replace("  ", " "); if (clean.length() > 72) clean = clean.substring(0, 72).trim(); return clean; }

    /**
     * Resumes the remembered download only when the first result for the download request is a
     * grant. A denial shows a toast and leaves the pending fields untouched.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { super.onRequestPermissionsResult(requestCode, permissions, grantResults); if (requestCode == REQ_DOWNLOAD_STORAGE) { if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { if (pendingDownloadSong != null) resolveAndQueueDownload(pendingDownloadSong, pendingDownloadQuality, pendingDownloadLabel); } else Toast.makeText(MainActivity.this, "没有存储权限，无法保存到 Music 文件夹", Toast.LENGTH_LONG).show(); } }

    /**
     * Opens the full player only when a song is loaded. Any running mini player animation is
     * cancelled and its transforms reset before reading its screen rectangle, so PlayerActivity
     * receives the bar's resting position and size as the start of its sheet animation.
     * overridePendingTransition(0, 0) turns off the default window transition.
     */
    private void openPlayer() { if (engine.getCurrentSong() == null) return; try { Intent intent = new Intent(this, PlayerActivity.class); int[] location = new int[]{0, 0}; if (miniPlayer != null) { if (Build.VERSION.SDK_INT >= 12) { miniPlayer.animate().cancel(); miniPlayer.setScaleX(1f); miniPlayer.setScaleY(1f); miniPlayer.setTranslationY(0f); miniPlayer.setAlpha(1f); } try { miniPlayer.getLocationOnScreen(location); } catch (Exception ignored) {} intent.putExtra("sheet_start_x", location[0]); intent.putExtra("sheet_start_y", location[1]); intent.putExtra("sheet_start_w", miniPlayer.getWidth()); intent.putExtra("sheet_start_h", miniPlayer.getHeight()); } startActivity(intent); overridePendingTransition(0, 0); } catch (Exception e) { Toast.makeText(MainActivity.this, "无法打开播放页：" + safeMessage(e), Toast.LENGTH_LONG).show(); } }

    /**
     * Hides the bar and shrinks the bottom padding when no song is loaded. Otherwise it shows the
     * title, the artist (or a loading note while the engine prepares), the play or pause icon and
     * the cover.
     */
    private void updateMiniPlayer(boolean animateEntry) {
        Song song = engine.getCurrentSong(); if (song == null) { miniPlayer.animate().cancel(); miniPlayer.setVisibility(View.GONE); updateMiniPlayerInsets(false); return; }
        // The reveal animation plays on explicit requests, when the bar was hidden, or before the
        // first reveal. Ticker calls on an already visible bar therefore do not animate.
        boolean shouldReveal = animateEntry || miniPlayer.getVisibility() != View.VISIBLE || !miniShownOnce; miniPlayer.setVisibility(View.VISIBLE); updateMiniPlayerInsets(true); btnMiniPlay.setAlpha(1f); btnMiniNext.setAlpha(1f); ivMiniCover.clearColorFilter();
        tvMiniTitle.setText(song.name); tvMiniArtist.setText(engine.isPreparing() ? "正在加载…" : song.artist); btnMiniPlay.setImageResource(engine.isPlaying() ? R.drawable.music_ic_mini_pause : R.drawable.music_ic_mini_play); miniPlayer.setBackgroundResource(R.drawable.music_bg_catalog_mini); imageLoader.load(song.coverUrl, ivMiniCover);
        if (shouldReveal && Build.VERSION.SDK_INT >= 12) { miniShownOnce = true; MotionUtil.showFromBottom(miniPlayer); MotionUtil.pop(ivMiniCover); }
    }
    /**
     * Adds 82 dp of bottom padding while the mini player is visible, and 8 dp otherwise, so the
     * last rows of the home page and library list can scroll clear of the bar.
     */
    private void updateMiniPlayerInsets(boolean visible) { int bottom = dp(visible ? 82 : 8); if (pageHome != null) pageHome.setPadding(pageHome.getPaddingLeft(), pageHome.getPaddingTop(), pageHome.getPaddingRight(), bottom); if (listLibrary != null) listLibrary.setPadding(listLibrary.getPaddingLeft(), listLibrary.getPaddingTop(), listLibrary.getPaddingRight(), bottom); }

    /**
     * Every engine change redraws the bar and requests the reveal animation.
     */
    @Override public void onPlayerChanged() { updateMiniPlayer(true); }
    /**
     * Re-registers with the engine and refreshes anything that playback elsewhere may have
     * changed, such as the recent list.
     */
    @Override protected void onResume() { super.onResume(); engine.addListener(this); updateMiniPlayer(false); rebuildRecentCards(); refreshLibrary(); if (featuredSongs.size() > 0) rebuildHomeCards(); }

    /**
     * Unregisters before super.onPause so no engine callback reaches a paused activity through
     * this listener.
     */
    @Override protected void onPause() { engine.removeListener(this); super.onPause(); }

    private void hideKeyboard() { try { InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0); } catch (Exception ignored) {} }

    /**
     * Gives a white status bar and a near-white navigation bar from API 21. From API 23 the
     * light-status-bar flag is added so the status icons are drawn dark on the white bar.
     */
    private void configureSystemBars() {
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.WHITE);
            getWindow().setNavigationBarColor(Color.rgb(249,249,250));
        }
        if (Build.VERSION.SDK_INT >= 23) getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel. For example, 10 dp at density 2.75
     * gives 27.5 + 0.5, which truncates to 28.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
    private int clamp(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }

    /**
     * Falls back to the exception's simple class name when it has no message, so the toasts never
     * show an empty or "null" reason.
     */
    private static String safeMessage(Exception e) {
        String m = e.getMessage();
        return m == null || m.length() == 0 ? e.getClass().getSimpleName() : m;
    }

    /**
     * Stops the ticker before teardown; otherwise its self-reposting would keep this activity
     * reachable and updating after destruction.
     */
    @Override protected void onDestroy() { handler.removeCallbacks(miniTicker); if (imageLoader != null) imageLoader.shutdown(); super.onDestroy(); }

    /**
     * Refreshes the mini player and schedules itself again 650 ms later, so play state and loading
     * text stay current even without an engine callback.
     */
    private class MiniPlayerTicker implements Runnable { @Override public void run() { updateMiniPlayer(false); handler.postDelayed(this, 650); } }

    private class HomeScrollListener implements ObservableScrollView.ScrollListener {
        @Override public void onScrollChanged(int scrollY) { updateCollapsingTitle(scrollY); }
    }

    private class SongDownloadClickListener implements SongAdapter.DownloadClickListener {
        @Override public void onDownloadClick(Song song) { showDownloadQualityDialog(song); }
    }

    private class LibraryItemClickListener implements AdapterView.OnItemClickListener {
        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) { playFromList(librarySongs, position); }
    }

    private class LibraryScrollListener implements AbsListView.OnScrollListener {
        @Override public void onScrollStateChanged(AbsListView view, int scrollState) {}
        /**
         * Loads the next page when the last visible row is within 5 of the end. For example, 30
         * results plus the footer make 31 items, so showing rows 20 to 25 gives 26 >= 26 and
         * triggers a load.
         */
        @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (libraryMode == MODE_SEARCH && !searchLoading && searchHasMore && searchSongs.size() != 0) {
                if (firstVisibleItem + visibleItemCount >= totalItemCount - 5) loadNextSearchPage();
            }
        }
    }

    private class BackToHomeClickListener implements View.OnClickListener {
        /**
         * The keyboard is hidden after the page switch so it does not stay open over the home
         * page.
         */
        @Override public void onClick(View v) { setPage(PAGE_HOME, true); hideKeyboard(); }
    }

    private class CloseActivityClickListener implements View.OnClickListener {
        @Override public void onClick(View v) { finish(); }
    }

    private class HomeNavClickListener implements View.OnClickListener {
        @Override public void onClick(View v) { setPage(PAGE_HOME, true); }
    }

    private class LibraryNavClickListener implements View.OnClickListener {
        @Override public void onClick(View v) { setPage(PAGE_LIBRARY, true); refreshLibrary(); }
    }

    private class ProfileClickListener implements View.OnClickListener {
        /**
         * The profile button acts as a second way into search.
         */
        @Override public void onClick(View v) { MotionUtil.pop(v); openSearchPage(); }
    }

    private class HomeSearchEntryClickListener implements View.OnClickListener {
        @Override public void onClick(View v) { openSearchPage(); }
    }

    private class HomeDownloadsClickListener implements View.OnClickListener {
        @Override public void onClick(View v) { startActivity(new Intent(MainActivity.this, DownloadActivity.class)); }
    }

    private class SearchClickListener implements View.OnClickListener {
        @Override public void onClick(View v) { performSearch(etSearch.getText().toString()); }
    }

    private class DownloadsButtonClickListener implements View.OnClickListener {
        @Override public void onClick(View v) {
            MotionUtil.pop(v);
            try {
                Intent intent = new Intent(MainActivity.this, DownloadActivity.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } catch (Exception e) { Toast.makeText(MainActivity.this, "无法打开下载页面：" + safeMessage(e), Toast.LENGTH_LONG).show(); }
        }
    }

    private class SearchEditorActionListener implements TextView.OnEditorActionListener {
        @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Handles both the keyboard's search action and a hardware Enter key-down. Returning
            // true consumes the event, so Enter does not also go into the field.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) { performSearch(etSearch.getText().toString()); return true; }
            return false;
        }
    }

    private class RecentTabClickListener implements View.OnClickListener {
        @Override public void onClick(View v) { libraryMode = MODE_RECENT; refreshLibrary(); MotionUtil.pop(v); }
    }

    private class SearchResultsTabClickListener implements View.OnClickListener {
        /**
         * Switching to the search tab shows whatever searchSongs holds, which may be an empty list
         * with the "no results" message.
         */
        @Override public void onClick(View v) { libraryMode = MODE_SEARCH; refreshLibrary(); MotionUtil.pop(v); }
    }

    private class MiniPlayerClickListener implements View.OnClickListener {
        @Override public void onClick(View v) { openPlayer(); }
    }

    private class MiniPlayButtonClickListener implements View.OnClickListener {
        @Override public void onClick(View v) {
            // With nothing loaded, the play button starts the featured list from its first song;
            // with an empty featured list it does nothing.
            if (engine.getCurrentSong() == null) {
                if (featuredSongs.size() > 0) playFromList(featuredSongs, 0);
                return;
            }
            MotionUtil.pop(v);
            engine.toggle();
        }
    }

    private class MiniNextButtonClickListener implements View.OnClickListener {
        @Override public void onClick(View v) { MotionUtil.pop(v); engine.next(); }
    }

    private class BrowseEntryClickListener implements View.OnClickListener {
        private final String kind; private final String title;
        BrowseEntryClickListener(String kind, String title) { this.kind = kind; this.title = title; }
        @Override public void onClick(View v) {
            try {
                // As in openDetail, the browse activity is resolved by class name, and a missing
                // class becomes NoClassDefFoundError.
                Intent intent = new Intent(MainActivity.this, Class.forName("com.ixronor.app.music.MusicBrowseActivity"));
                intent.putExtra("kind", kind);
                intent.putExtra("title", title);
                startActivity(intent);
            } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
        }
    }

    private class CatalogEntryClickListener implements View.OnClickListener {
        private final String kind; private final String id; private final String title;
        CatalogEntryClickListener(String kind, String id, String title) { this.kind = kind; this.id = id; this.title = title; }
        @Override public void onClick(View v) { openDetail(kind, id, title, "", ""); }
    }

    /**
     * End action for the outgoing page: it hides the page, then restores alpha and offset so the
     * page is not left faded if it is later shown.
     */
    private class HideOutgoingViewRunnable implements Runnable {
        private final View previous;
        HideOutgoingViewRunnable(View previous) { this.previous = previous; }
        @Override public void run() { previous.setVisibility(View.GONE); previous.setAlpha(1f); previous.setTranslationY(0); }
    }

    private class HideTitleBarRunnable implements Runnable {
        /**
         * Clears the slide offset after hiding, so the next entry animation starts from a known
         * state.
         */
        @Override public void run() { homeTitleBar.setVisibility(View.GONE); homeTitleBar.setTranslationY(0f); }
    }

    private class RankingsLoaderRunnable implements Runnable {
        private final AtomicInteger latch;
        RankingsLoaderRunnable(AtomicInteger latch) { this.latch = latch; }
        /**
         * Any fetch failure is swallowed and an empty list is still posted. This keeps the shared
         * counter moving, so the spinner always stops once the other parts have also reported.
         */
        @Override public void run() { final ArrayList<MusicCatalogApi.Ranking> list = new ArrayList<MusicCatalogApi.Ranking>(); try { list.addAll(MusicCatalogApi.rankings()); } catch (Exception ignored) {} runOnUiThread(new ApplyRankingsRunnable(list, latch)); }
        private class ApplyRankingsRunnable implements Runnable {
            private final ArrayList<MusicCatalogApi.Ranking> list; private final AtomicInteger latch;
            ApplyRankingsRunnable(ArrayList<MusicCatalogApi.Ranking> list, AtomicInteger latch) { this.list = list; this.latch = latch; }
            /**
             * Replaces the rankings, redraws their row, then reports this part as done.
             */
            @Override public void run() { homeRankings.clear(); homeRankings.addAll(list); rebuildRankCards(); catalogPartLoaded(latch); }
        }
    }

    private class ArtistsLoaderRunnable implements Runnable {
        private final AtomicInteger latch;
        ArtistsLoaderRunnable(AtomicInteger latch) { this.latch = latch; }
        /**
         * As with rankings, a failed artist request still posts an empty list so the counter
         * reaches zero.
         */
        @Override public void run() { final ArrayList<MusicCatalogApi.Artist> list = new ArrayList<MusicCatalogApi.Artist>(); try { list.addAll(MusicCatalogApi.artists(1, 18, "")); } catch (Exception ignored) {} runOnUiThread(new ApplyArtistsRunnable(list, latch)); }
        private class ApplyArtistsRunnable implements Runnable {
            private final ArrayList<MusicCatalogApi.Artist> list; private final AtomicInteger latch;
            ApplyArtistsRunnable(ArrayList<MusicCatalogApi.Artist> list, AtomicInteger latch) { this.list = list; this.latch = latch; }
            /**
             * The artist list feeds rebuildRecentCards, which draws the artist chips.
             */
            @Override public void run() { homeArtists.clear(); homeArtists.addAll(list); rebuildRecentCards(); catalogPartLoaded(latch); }
        }
    }

    private class PlaylistsLoaderRunnable implements Runnable {
        private final AtomicInteger latch;
        PlaylistsLoaderRunnable(AtomicInteger latch) { this.latch = latch; }
        /**
         * A failed playlist request also posts an empty list, so the home cards are cleared rather
         * than left stale.
         */
        @Override public void run() { final ArrayList<MusicCatalogApi.Playlist> list = new ArrayList<MusicCatalogApi.Playlist>(); try { list.addAll(MusicCatalogApi.playlists(1, 16, "hot")); } catch (Exception ignored) {} runOnUiThread(new ApplyPlaylistsRunnable(list, latch)); }
        private class ApplyPlaylistsRunnable implements Runnable {
            private final ArrayList<MusicCatalogApi.Playlist> list; private final AtomicInteger latch;
            ApplyPlaylistsRunnable(ArrayList<MusicCatalogApi.Playlist> list, AtomicInteger latch) { this.list = list; this.latch = latch; }
            /**
             * Playlists feed the main home card row through rebuildHomeCards.
             */
            @Override public void run() { homePlaylists.clear(); homePlaylists.addAll(list); rebuildHomeCards(); catalogPartLoaded(latch); }
        }
    }

    private class FeaturedLoaderRunnable implements Runnable {
        @Override public void run() {
            ArrayList<Song> visual = new ArrayList<Song>();
            HashSet<String> seen = new HashSet<String>();
            String[] keywords = new String[]{"林俊杰","周杰伦","陈奕迅","孙燕姿"};
            for (int i = 0; i < keywords.length; i++) {
                try {
                    ArrayList<Song> result = KuwoApi.search(keywords[i]);
                    int take = Math.min(3, result.size());
                    for (int j = 0; j < take; j++) { Song song = result.get(j); if (song == null || song.id == null || seen.contains(song.id)) continue; seen.add(song.id); visual.add(song); }
                } catch (Exception ignored) {}
            }
            runOnUiThread(new ApplyFeaturedRunnable(visual));
        }

        private class ApplyFeaturedRunnable implements Runnable {
            private final ArrayList<Song> list;
            ApplyFeaturedRunnable(ArrayList<Song> list) { this.list = list; }
            @Override public void run() { featuredSongs.clear(); featuredSongs.addAll(list); rebuildHomeCards(); tvHomeSubtitle.setText(featuredSongs.size() > 0 ? "来自你的资料库与热门推荐" : "暂时没有可用推荐，请到资料库搜索"); }
        }
    }

    /**
     * Opens the detail screen for this ranking, passing its name, image and description along.
     */
    private class RankingCardClickListener implements View.OnClickListener {
        private final MusicCatalogApi.Ranking item;
        RankingCardClickListener(MusicCatalogApi.Ranking item) { this.item = item; }
        @Override public void onClick(View v) { openDetail("ranking", item.id, item.name, item.image, item.description); }
    }

    private class PlaylistCardClickListener implements View.OnClickListener {
        private final MusicCatalogApi.Playlist item;
        PlaylistCardClickListener(MusicCatalogApi.Playlist item) { this.item = item; }
        /**
         * Playlists are the one item type that also forwards their author to the detail screen.
         */
        @Override public void onClick(View v) { openDetail("playlist", item.id, item.name, item.image, item.description, item.author); }
    }

    private class ArtistCardClickListener implements View.OnClickListener {
        private final MusicCatalogApi.Artist item;
        ArtistCardClickListener(MusicCatalogApi.Artist item) { this.item = item; }
        @Override public void onClick(View v) { openDetail("artist", item.id, item.name, item.image, item.info); }
    }

    private class HomeCardClickListener implements View.OnClickListener {
        /**
         * Keeps the list the card was built from together with the card's position, so a tap plays
         * from that song with the rest of the list queued after it.
         */
        private final ArrayList<Song> source; private final int index;
        HomeCardClickListener(ArrayList<Song> source, int index) { this.source = source; this.index = index; }
        @Override public void onClick(View v) { playFromList(source, index); }
    }

    private class RecentCardClickListener implements View.OnClickListener {
        /**
         * Holds the recent list as it was when the cards were built. A later play therefore queues
         * that snapshot, not a re-read of the history.
         */
        private final ArrayList<Song> recent; private final int index;
        RecentCardClickListener(ArrayList<Song> recent, int index) { this.recent = recent; this.index = index; }
        @Override public void onClick(View v) { playFromList(recent, index); }
    }

    private class SearchPageLoaderRunnable implements Runnable {
        private final String keyword; private final int page; private final int token; private final boolean first;
        SearchPageLoaderRunnable(String keyword, int page, int token, boolean first) { this.keyword = keyword; this.page = page; this.token = token; this.first = first; }
        /**
         * Runs one search page request off the UI thread. Success and failure are both handed back
         * with the token and keyword the request was started with.
         */
        @Override public void run() {
            try { final ArrayList<Song> result = KuwoApi.search(keyword, page, SEARCH_PAGE_SIZE); runOnUiThread(new ApplySearchResultRunnable(token, keyword, first, result, page)); }
            catch (Exception e) { runOnUiThread(new ApplySearchErrorRunnable(token, keyword, first, e)); }
        }
        private class ApplySearchResultRunnable implements Runnable {
            private final int token; private final String keyword; private final boolean first; private final ArrayList<Song> result; private final int page;
            ApplySearchResultRunnable(int token, String keyword, boolean first, ArrayList<Song> result, int page) { this.token = token; this.keyword = keyword; this.first = first; this.result = result; this.page = page; }
            @Override public void run() {
                // Results of a search that has since been replaced are dropped.
                if (token != searchToken || !keyword.equals(activeSearchKeyword)) return;
                // The page counter moves past the fetched page even when it added nothing. Paging
                // stops when the page is empty or only repeats known ids, so a source that keeps
                // returning the same songs cannot cause endless loads.
                searchLoading = false; if (first) searchSongs.clear(); int added = appendUniqueSearchSongs(result); searchNextPage = page + 1; searchHasMore = result.size() > 0 && added > 0;
                progress.setVisibility(View.GONE); btnSearch.setEnabled(true); refreshLibrary();
            }
        }
        private class ApplySearchErrorRunnable implements Runnable {
            private final int token; private final String keyword; private final boolean first; private final Exception e;
            ApplySearchErrorRunnable(int token, String keyword, boolean first, Exception e) { this.token = token; this.keyword = keyword; this.first = first; this.e = e; }
            @Override public void run() {
                // As with results, an error from a superseded search is ignored so it cannot
                // re-enable the button or clear the spinner of the current one.
                if (token != searchToken || !keyword.equals(activeSearchKeyword)) return;
                searchLoading = false; progress.setVisibility(View.GONE); btnSearch.setEnabled(true); updateSearchFooter();
                // A failed first page with nothing on screen shows an empty-state error. A failed
                // later page leaves searchHasMore and searchNextPage as they were, so scrolling
                // again retries the same page.
                if (first && searchSongs.size() == 0) { tvLibraryEmpty.setVisibility(View.VISIBLE); tvLibraryEmpty.setText("搜索失败，请检查网络后重试"); Toast.makeText(MainActivity.this, safeMessage(e), Toast.LENGTH_LONG).show(); }
                else Toast.makeText(MainActivity.this, "加载更多失败，继续向下滑可重试", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class DownloadQualityCallback implements ExpressiveDownloadDialogs.QualityCallback {
        private final Song song;
        DownloadQualityCallback(Song song) { this.song = song; }
        /**
         * The dialog reports the chosen quality code and its display label. Both are forwarded so
         * the label can name the file if the link carries no format or bitrate.
         */
        @Override public void onQuality(String quality, String label) { beginSongDownload(song, quality, label); }
    }

    private class DownloadLinkFetcherRunnable implements Runnable {
        private final Song song; private final String quality; private final String label;
        DownloadLinkFetcherRunnable(Song song, String quality, String label) { this.song = song; this.quality = quality; this.label = label; }
        @Override public void run() {
            // Fetches the download link off the UI thread, because it does network I/O. Success
            // and error are both posted back, since DownloadManager and toasts are used from the
            // UI thread.
            try { final KuwoApi.MediaLink media = KuwoApi.getDownloadLink(song.id, quality); runOnUiThread(new EnqueueDownloadRunnable(song, media, label)); }
            catch (Exception e) { runOnUiThread(new DownloadLinkErrorRunnable(e)); }
        }
        private class EnqueueDownloadRunnable implements Runnable {
            private final Song song; private final KuwoApi.MediaLink media; private final String label;
            EnqueueDownloadRunnable(Song s, KuwoApi.MediaLink media, String label) { this.song = s; this.media = media; this.label = label; }
            @Override public void run() { enqueueSystemDownload(song, media, label); }
        }
        private class DownloadLinkErrorRunnable implements Runnable {
            private final Exception e;
            DownloadLinkErrorRunnable(Exception e) { this.e = e; }
            @Override public void run() { Toast.makeText(MainActivity.this, "下载地址获取失败：" + safeMessage(e), Toast.LENGTH_LONG).show(); }
        }
    }

    private class ArtworkLoadedCallback implements ImageLoader.Callback {
        private final ImageView panelArtwork;
        ArtworkLoadedCallback(ImageView panelArtwork) { this.panelArtwork = panelArtwork; }
        /**
         * Builds a 268x86 dp panel image from the loaded cover through ArtworkUtil. A null result
         * or any exception leaves the panel unchanged.
         */
        @Override public void onLoaded(Bitmap bitmap) { try { Bitmap art = ArtworkUtil.softArtwork(bitmap, dp(268), dp(86)); if (art != null) panelArtwork.setImageBitmap(art); } catch (Exception ignored) {} }
    }
}
