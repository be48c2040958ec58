/*
 * Builds the app's main screen: four pages (home feed, boards, discover, profile), each with its
 * own list container, plus a bottom tab bar and a publish sheet. selectTab shows one page and
 * calls load, which sends control to that tab's render or load method. The home, boards and
 * discover tabs first draw whatever MainDataCache or ChatCache holds. They then start a plain
 * Thread that fetches from ApiClient, saves the response back to the cache and redraws through
 * runOnUiThread. The shared fields tab, channel and feed let late responses detect that the user
 * has moved on, so their results are dropped.
 */
package com.ixronor.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The home screen: four tabs (home feed by channel, boards, discover with conversations and
 * friends, profile with a row per screen) and the publish sheet.
 */
public class MainActivity extends BaseActivity {
    /**
     * Page titles indexed by tab position 0..3. They must stay in the same order as the id arrays
     * built in onCreate, because selectTab uses one index for all of them.
     */
    private static final String[] TITLES = {"帖信社区", "论坛板块", "发现", "我的"};
    // Cache slot of each feed: MainDataCache key "home_channel_" + index.
    private static final String[] CHANNELS = {"hot", "latest", "featured", "following", "software"};
    /**
     * Login state, user id, token and points; read by every load path and passed to the helpers
     * that gate login-only actions.
     */
    private SessionManager session;
    /**
     * pages, tabs and lists are parallel arrays indexed by tab position and filled once in
     * onCreate.
     */
    private final View[] pages = new View[4];
    private final TextView[] tabs = new TextView[4];
    /**
     * One list container per page; each render method clears and refills only its own entry.
     */
    private final LinearLayout[] lists = new LinearLayout[4];
    private TextView pageTitle, pointsButton;
    /**
     * Full-screen publish overlay. PublishSheetListener shows and hides it, and OpenListener hides
     * it before opening any screen.
     */
    private View publishOverlay;
    /**
     * Feed container inside the home list. renderHome creates a new one on each call, and it stays
     * null until home has been rendered once, which renderFeed checks.
     */
    private LinearLayout feed;
    /**
     * -1 means no tab has been selected yet. selectTab treats it as 0 when computing the slide
     * direction, and onResume skips reloading while it is -1.
     */
    private int tab = -1;
    /**
     * Key of the selected home channel. Background feed results are rendered only while their
     * channel still equals this value.
     */
    private String channel = "";

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // All lookups below depend on this layout defining every id used here.
        setContentView(R.layout.activity_main);
        session = new SessionManager(this);
        int[] pageIds = {R.id.homePage, R.id.boardsPage, R.id.discoverPage, R.id.profilePage};
        int[] tabIds = {R.id.tabHome, R.id.tabBoards, R.id.tabDiscover, R.id.tabProfile};
        int[] listIds = {R.id.homeList, R.id.boardsList, R.id.discoverList, R.id.profileList};
        // Wires each tab to its own TabListener. It assumes all four ids resolve; a missing tab
        // view would fail at setOnClickListener.
        for (int i = 0; i < 4; i++) {
            pages[i] = findViewById(pageIds[i]); tabs[i] = findViewById(tabIds[i]); lists[i] = findViewById(listIds[i]);
            tabs[i].setOnClickListener(new TabListener(i)); UiUtil.liquidPress(tabs[i]);
        }
        pageTitle = findViewById(R.id.pageTitle);
        pointsButton = findViewById(R.id.pointsButton);
        publishOverlay = findViewById(R.id.publishOverlay);
        // The boolean passed to OpenListener says whether a guest must log in first. Search is
        // open to guests, while notifications and the points screen are not.
        findViewById(R.id.searchAction).setOnClickListener(new OpenListener(UnifiedSearchActivity.class, false));
        findViewById(R.id.notificationAction).setOnClickListener(new OpenListener(NotificationCenterActivity.class, true));
        pointsButton.setOnClickListener(new OpenListener(GrowthCenterActivity.class, true));
        // One listener class serves three views: the plus button opens the sheet, and the scrim
        // and the close button hide it.
        findViewById(R.id.plusButton).setOnClickListener(new PublishSheetListener(true));
        findViewById(R.id.publishScrim).setOnClickListener(new PublishSheetListener(false));
        findViewById(R.id.closePublish).setOnClickListener(new PublishSheetListener(false));
        findViewById(R.id.quickPost).setOnClickListener(new OpenListener(MomentPublishActivity.class, true));
        findViewById(R.id.quickFriend).setOnClickListener(new OpenListener(FriendSearchActivity.class, true));
        findViewById(R.id.quickGroup).setOnClickListener(new OpenListener(GroupCreateActivity.class, true));
        // The first configured channel is the starting feed. With an empty order array the feed
        // falls back to "latest", which is slot 1 in CHANNELS.
        JSONArray order = AppConfig.array(this, "home_channel_order");
        channel = order.length() > 0 ? order.optString(0) : "latest";
        // A launching intent can pick the starting tab with the "open_tab" extra. selectTab clamps
        // any out-of-range value.
        selectTab(getIntent().getIntExtra("open_tab", 0));
        // Runs after the tab is selected, so the post screen opens on top of an already-built main
        // screen.
        openRequestedPost(getIntent());
        AnnouncementManager.check(this);
        TaskAutoClaimer.check(this, session);
    }

    /**
     * Handles an intent delivered to the existing activity instance.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see it instead of the launching one.
        setIntent(intent);
        // Switches tab only when the extra is present, so an intent that carries just a post id
        // keeps the current tab.
        if (intent.hasExtra("open_tab")) selectTab(intent.getIntExtra("open_tab", 0));
        openRequestedPost(intent);
    }

    /**
     * Each return to the foreground refreshes the points label and reloads the visible tab, so
     * changes made on other screens appear here.
     */
    @Override protected void onResume() {
        super.onResume();
        showPoints();
        if (tab >= 0) load(tab);
    }

    /** The session's points on the home bar (TaskAutoClaimer calls it once its claim is done). */
    void showPoints() { pointsButton.setText(session.isLoggedIn() ? session.points() + " 积分" : "登录"); }

    /**
     * Opens a post passed as the "open_post_id" extra. Zero, a negative value or a missing extra
     * means there is nothing to open.
     */
    private void openRequestedPost(Intent intent) {
        int postId = intent.getIntExtra("open_post_id", 0);
        if (postId <= 0) return;
        // Clears the id from the intent, which onNewIntent has stored as the current one, so the
        // same post is not opened a second time from it.
        intent.removeExtra("open_post_id");
        startActivity(new Intent(this, PostDetailActivity.class).putExtra("post_id", postId));
    }

    /**
     * Shows one page and highlights its tab. The target is clamped to 0..3, so 7 selects profile
     * (3) and -2 selects home (0).
     */
    private void selectTab(int index) {
        int target = Math.max(0, Math.min(3, index));
        for (int i = 0; i < 4; i++) {
            // The third argument is the slide direction and distance. Going from boards (1) to
            // profile (3) passes 2; the first call, with tab still -1, passes the target itself.
            Motion.showPage(pages[i], i == target, target - Math.max(0, tab));
            Motion.selectTab(tabs[i], i == target);
            tabs[i].setTextColor(getResources().getColor(i == target ? R.color.accent : R.color.nav_icon));
            tabs[i].setTypeface(null, i == target ? Typeface.BOLD : Typeface.NORMAL);
        }
        // Content loads only when the tab actually changes. Tapping the current tab goes through
        // TabListener, which calls load directly.
        boolean changed = tab != target;
        tab = target;
        pageTitle.setText(TITLES[target]);
        if (changed) load(target);
    }

    /**
     * Any index other than 0, 1 or 2 renders the profile page.
     */
    private void load(int index) {
        if (index == 0) renderHome(); else if (index == 1) loadBoards(); else if (index == 2) loadDiscover(); else renderProfile();
    }

    // ---- home

    private void renderHome() {
        // Rebuilds the whole home list: channel chips, optional service tiles, the ad banner, the
        // optional topics row and a new feed container. ChannelListener calls this as well, so
        // chip highlighting follows the new channel.
        LinearLayout list = lists[0];
        list.removeAllViews();
        list.addView(channelRow());
        if (AppConfig.enabled(this, "home_services_enabled", true)) list.addView(servicesRow());
        AdHelper.addBanner(this, list, "home", session);
        // The topics row is added empty to fix its position in the list. TopicsTask fills it later
        // on the UI thread, and the row stays empty if the request fails.
        if (AppConfig.enabled(this, "home_topics_enabled", true)) { LinearLayout topics = UiUtil.row(this); list.addView(topics); new Thread(new TopicsTask(topics)).start(); }
        // Replacing the field means any earlier FeedTask renders into this new container, and only
        // if its channel still matches.
        feed = new LinearLayout(this); feed.setOrientation(LinearLayout.VERTICAL);
        list.addView(feed);
        loadFeed();
    }

    /**
     * One chip per configured channel key, in a horizontal scroller without a scroll bar. The chip
     * whose key equals channel gets the selected style.
     */
    private View channelRow() {
        HorizontalScrollView scroll = new HorizontalScrollView(this); scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = UiUtil.row(this); row.setPadding(0, 0, 0, UiUtil.dp(this, 10)); scroll.addView(row);
        JSONArray order = AppConfig.array(this, "home_channel_order");
        for (int i = 0; i < order.length(); i++) {
            String key = order.optString(i);
            TextView chip = chip(channelName(key), key.equals(channel));
            chip.setOnClickListener(new ChannelListener(key));
            row.addView(chip);
        }
        return scroll;
    }

    /**
     * Builds a pill label with selected or unselected colors and background. -2 is WRAP_CONTENT,
     * so chip width follows its text.
     */
    private TextView chip(String label, boolean selected) {
        TextView chip = UiUtil.text(this, label, 14, getResources().getColor(selected ? R.color.on_accent : R.color.text));
        chip.setBackgroundResource(selected ? R.drawable.bg_search_tab_selected : R.drawable.bg_chip);
        chip.setPadding(UiUtil.dp(this, 14), UiUtil.dp(this, 6), UiUtil.dp(this, 14), UiUtil.dp(this, 6));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2); lp.rightMargin = UiUtil.dp(this, 8); chip.setLayoutParams(lp);
        UiUtil.liquidPress(chip);
        return chip;
    }

    /**
     * Maps a channel key to its display label. Any unknown key is shown as the raw key. "tools"
     * has a label but is not in CHANNELS, so it has no cache slot and loadFeed handles it
     * separately.
     */
    private static String channelName(String key) {
        if ("hot".equals(key)) return "热门";
        if ("latest".equals(key)) return "最新";
        if ("featured".equals(key)) return "精选";
        if ("following".equals(key)) return "关注";
        if ("software".equals(key)) return "软件";
        if ("tools".equals(key)) return "工具";
        return key;
    }

    /**
     * One tile per key in "home_service_order". Only "ranking", "lottery" and "store" map to
     * screens, and any other key is skipped. Each tile has weight 1 and zero width, so three
     * enabled tiles each take a third of the row.
     */
    private View servicesRow() {
        LinearLayout row = UiUtil.row(this); row.setPadding(0, 0, 0, UiUtil.dp(this, 10));
        JSONArray order = AppConfig.array(this, "home_service_order");
        for (int i = 0; i < order.length(); i++) {
            String key = order.optString(i);
            // Each service also has its own "home_<key>_enabled" switch, on by default.
            if (!AppConfig.enabled(this, "home_" + key + "_enabled", true)) continue;
            Class<?> target = "ranking".equals(key) ? V4ListActivity.class : "lottery".equals(key) ? LotteryActivity.class : "store".equals(key) ? StoreActivity.class : null;
            if (target == null) continue;
            // The config can override a tile's title; otherwise the built-in label for that key is
            // used.
            String title = AppConfig.text(this, "home_title_" + key, "ranking".equals(key) ? "热门榜" : "lottery".equals(key) ? "抽奖中心" : "商店");
            LinearLayout tile = UiUtil.card(this); tile.setGravity(Gravity.CENTER);
            ImageView icon = new ImageView(this);
            icon.setImageResource("ranking".equals(key) ? R.drawable.ic_profile_rank : "lottery".equals(key) ? R.drawable.ic_profile_lottery : R.drawable.ic_profile_store);
            icon.setBackgroundResource("ranking".equals(key) ? R.drawable.bg_feature_red : "lottery".equals(key) ? R.drawable.bg_feature_gold : R.drawable.bg_feature_purple);
            icon.setPadding(UiUtil.dp(this, 8), UiUtil.dp(this, 8), UiUtil.dp(this, 8), UiUtil.dp(this, 8));
            tile.addView(icon, new LinearLayout.LayoutParams(UiUtil.dp(this, 38), UiUtil.dp(this, 38)));
            tile.addView(UiUtil.text(this, title, 13, getResources().getColor(R.color.text)));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1); lp.setMargins(UiUtil.dp(this, 4), 0, UiUtil.dp(this, 4), 0);
            // Ranking opens through V4ListActivity.open with the "hot" list instead of a plain
            // intent. The other tiles never require login.
            tile.setOnClickListener("ranking".equals(key) ? new RankingListener() : new OpenListener(target, false));
            UiUtil.liquidPress(tile);
            row.addView(tile, lp);
        }
        return row;
    }

    /**
     * Fills the feed for the current channel. The tools channel is static and makes no request.
     * Other channels show the cached response or a loading line, then always start a fetch.
     */
    private void loadFeed() {
        feed.removeAllViews();
        if ("tools".equals(channel)) { renderTools(); return; }
        // The cache slot is the channel's index in CHANNELS. For example, "featured" is slot 2 and
        // reads "home_channel_2". A key not in CHANNELS gives -1, which skips the cache read here
        // and the save in FeedTask, but the fetch still runs.
        int slot = java.util.Arrays.asList(CHANNELS).indexOf(channel);
        JSONObject cached = slot < 0 ? null : MainDataCache.load(this, session.userId(), "home_channel_" + slot);
        if (cached != null) renderFeed(cached, channel);
        else feed.addView(UiUtil.text(this, "正在加载…", 14, getResources().getColor(R.color.muted)));
        // The task captures channel and slot now, so a later channel switch cannot change where
        // this response is saved or which channel it is checked against.
        new Thread(new FeedTask(channel, slot)).start();
    }

    /**
     * Draws a feed response. A response for a channel that is no longer selected is dropped; for
     * example, a "hot" reply arriving after the user picked "latest" is ignored.
     */
    private void renderFeed(JSONObject data, String forChannel) {
        if (!forChannel.equals(channel) || feed == null) return;
        feed.removeAllViews();
        JSONArray items = data.optJSONArray("items");
        // A missing or empty "items" array shows the empty-state view, whose button reruns
        // loadFeed.
        if (items == null || items.length() == 0) { UiStateViews.replace(feed, R.drawable.img_holder_empty_style2, "这里还没有内容", "换个频道看看，或者发布第一帖。", "刷新", new RetryFeedListener()); return; }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Null entries are skipped. The software channel uses the compact app card and every
            // other channel uses the post card.
            if (item != null) feed.addView("software".equals(forChannel) ? softwareCard(item) : postCard(item));
        }
    }

    /**
     * Builds a post card. A missing author gets a fixed label, the nickname falls back to the
     * username, and the time comes from "created_at" as sent.
     */
    private View postCard(JSONObject post) {
        LinearLayout card = UiUtil.card(this);
        JSONObject author = post.optJSONObject("author");
        LinearLayout head = UiUtil.row(this);
        head.addView(UiUtil.avatar(this, author, 32));
        TextView name = UiUtil.text(this, (author == null ? "已注销用户" : author.optString("nickname", author.optString("username"))) + " · " + post.optString("created_at"), 12, getResources().getColor(R.color.muted));
        name.setPadding(UiUtil.dp(this, 8), 0, 0, 0); head.addView(name);
        card.addView(head);
        TextView title = UiUtil.text(this, post.optString("title"), 16, getResources().getColor(R.color.text));
        title.setTypeface(null, Typeface.BOLD); title.setPadding(0, UiUtil.dp(this, 8), 0, 0);
        card.addView(title);
        String excerpt = post.optString("excerpt");
        // The excerpt appears only when non-empty and is capped at two lines.
        if (excerpt.length() > 0) { TextView ex = UiUtil.text(this, excerpt, 14, getResources().getColor(R.color.muted)); ex.setMaxLines(2); ex.setPadding(0, UiUtil.dp(this, 6), 0, 0); card.addView(ex); }
        String image = UiUtil.firstPostImageUrl(post);
        // A cover image, cropped to 150dp high, is added only when the post has a first image URL.
        if (image.length() > 0) { ImageView cover = new ImageView(this); cover.setScaleType(ImageView.ScaleType.CENTER_CROP); card.addView(cover, new LinearLayout.LayoutParams(-1, UiUtil.dp(this, 150))); UiUtil.loadImage(cover, image); }
        LinearLayout stats = UiUtil.postStatsRow(this, post); stats.setPadding(0, UiUtil.dp(this, 8), 0, 0); card.addView(stats);
        // A post without an "id" yields 0 here, which is still passed to PostDetailActivity.
        card.setOnClickListener(new OpenPostListener(post.optInt("id")));
        UiUtil.enablePostCopy(card, post);
        UiUtil.liquidPress(card);
        return card;
    }

    /**
     * Builds a horizontal row for a software entry. The icon loads from "icon_url", and the
     * subtitle is the version name followed by "summary", or "description" when no summary is
     * present.
     */
    private View softwareCard(JSONObject app) {
        LinearLayout card = UiUtil.card(this); card.setOrientation(LinearLayout.HORIZONTAL); card.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(this); icon.setBackgroundResource(R.drawable.bg_feature_blue);
        card.addView(icon, new LinearLayout.LayoutParams(UiUtil.dp(this, 44), UiUtil.dp(this, 44)));
        UiUtil.loadImage(icon, app.optString("icon_url"));
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(UiUtil.dp(this, 12), 0, 0, 0);
        TextView name = UiUtil.text(this, app.optString("name"), 15, getResources().getColor(R.color.text)); name.setTypeface(null, Typeface.BOLD); col.addView(name);
        col.addView(UiUtil.text(this, app.optString("version_name") + "  " + app.optString("summary", app.optString("description")), 12, getResources().getColor(R.color.muted)));
        card.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
        card.setOnClickListener(new OpenSoftwareListener(app.optInt("id")));
        UiUtil.liquidPress(card);
        return card;
    }

    /** The tools channel: the app's tool screens. */
    private void renderTools() {
        // Appends to the feed that loadFeed has already cleared. Music and search open with no
        // login check, while cinema goes through ToolListener and its membership gate.
        tool(R.drawable.ic_tool_music, R.drawable.bg_feature_music, "音乐", "排行榜、歌单与下载", MusicActivity.class);
        tool(R.drawable.ic_tool_search, R.drawable.bg_feature_blue, "全站搜索", "帖子、用户、板块、软件与群聊", UnifiedSearchActivity.class);
        feed.addView(row(R.drawable.ic_tool_cinema, R.drawable.bg_feature_red, "影视", "多源搜索、收藏、历史与下载", new ToolListener(com.ixronor.app.cinema.HomeActivity.class, "cinema_member_required", "影视")));
    }

    /**
     * Adds a tools-channel row that opens its screen without requiring login.
     */
    private void tool(int icon, int bg, String title, String sub, Class<?> target) { feed.addView(row(icon, bg, title, sub, new OpenListener(target, false))); }

    // ---- boards

    private void loadBoards() {
        // Shows cached boards at once, or a loading line when there is no cache, then always
        // refetches in the background.
        JSONObject cached = MainDataCache.load(this, session.userId(), "boards");
        if (cached != null) renderBoards(cached); else { lists[1].removeAllViews(); lists[1].addView(UiUtil.text(this, "正在加载…", 14, getResources().getColor(R.color.muted))); }
        new Thread(new BoardsTask()).start();
    }

    /**
     * Redraws the boards list with the ad banner first. A missing "items" array leaves just the
     * banner.
     */
    private void renderBoards(JSONObject data) {
        LinearLayout list = lists[1];
        list.removeAllViews();
        AdHelper.addBanner(this, list, "boards", session);
        JSONArray items = data.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject board = items.optJSONObject(i);
            if (board == null) continue;
            LinearLayout card = UiUtil.card(this);
            TextView name = UiUtil.text(this, board.optString("name"), 16, getResources().getColor(R.color.text)); name.setTypeface(null, Typeface.BOLD);
            card.addView(name);
            // The post count is appended only when the key exists. Description "x" with post_count
            // 12 gives "x · 12 帖".
            card.addView(UiUtil.text(this, board.optString("description") + (board.has("post_count") ? " · " + board.optInt("post_count") + " 帖" : ""), 13, getResources().getColor(R.color.muted)));
            card.setOnClickListener(new OpenBoardListener(board));
            UiUtil.liquidPress(card);
            list.addView(card);
        }
    }

    // ---- discover

    private void loadDiscover() {
        // A guest gets a login prompt and no request is made. A signed-in user first sees the
        // cached conversations and friends, even if either is null, before DiscoverTask refreshes
        // them.
        LinearLayout list = lists[2];
        list.removeAllViews();
        if (!session.isLoggedIn()) {
            UiStateViews.replace(list, R.drawable.img_holder_empty_style2, "登录后查看会话与好友", "和好友聊天、创建群聊。", "登录", new OpenListener(LoginActivity.class, false));
            return;
        }
        JSONObject conversations = ChatCache.loadConversationList(this, session.userId());
        JSONObject friends = MainDataCache.load(this, session.userId(), "friends_page_1");
        renderDiscover(conversations, friends);
        new Thread(new DiscoverTask()).start();
    }

    /**
     * Draws the conversations section, then the friends section, each with a muted message when it
     * has no entries.
     */
    private void renderDiscover(JSONObject conversations, JSONObject friends) {
        LinearLayout list = lists[2];
        list.removeAllViews();
        list.addView(section("会话"));
        JSONArray items = conversations == null ? null : conversations.optJSONArray("items");
        int unread = 0;
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject c = items.optJSONObject(i);
            if (c == null) continue;
            // Unread counts are summed over all conversations; counts of 2 and 3 make 5, which
            // shows the unread dot on the discover tab.
            unread += c.optInt("unread");
            String sub = c.optString("last_message") + (c.optInt("unread") > 0 ? "  · " + c.optInt("unread") + " 条未读" : "");
            // "group_mode" decides whether the row opens a group chat or a one-to-one chat with
            // "target_id".
            list.addView(personRow(c, c.optString("name"), sub, new OpenChatListener(c.optBoolean("group_mode"), c.optInt("target_id"), c.optString("name"))));
        }
        if (items == null || items.length() == 0) list.addView(UiUtil.text(this, "还没有会话", 13, getResources().getColor(R.color.muted)));
        // The dot is hidden when the total is 0, including when there are no conversations.
        findViewById(R.id.discoverUnreadDot).setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        list.addView(section("好友"));
        JSONArray people = friends == null ? null : friends.optJSONArray("items");
        for (int i = 0; people != null && i < people.length(); i++) {
            JSONObject f = people.optJSONObject(i);
            if (f == null) continue;
            // Friends without a nickname show their username. Tapping a friend opens a one-to-one
            // chat keyed by their "id".
            String name = f.optString("nickname", f.optString("username"));
            list.addView(personRow(f, name, f.optBoolean("online") ? "在线" : "离线", new OpenChatListener(false, f.optInt("id"), name)));
        }
        if (people == null || people.length() == 0) list.addView(UiUtil.text(this, "还没有好友，点击 ＋ 添加好友", 13, getResources().getColor(R.color.muted)));
    }

    /**
     * Card row shared by conversations and friends: a 42dp avatar, a bold name, and a one-line
     * subtitle that takes the remaining width.
     */
    private View personRow(JSONObject who, String name, String sub, View.OnClickListener click) {
        LinearLayout row = UiUtil.card(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(UiUtil.avatar(this, who, 42));
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(UiUtil.dp(this, 12), 0, 0, 0);
        TextView t = UiUtil.text(this, name, 15, getResources().getColor(R.color.text)); t.setTypeface(null, Typeface.BOLD); col.addView(t);
        TextView s = UiUtil.text(this, sub, 12, getResources().getColor(R.color.muted)); s.setMaxLines(1); col.addView(s);
        row.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
        row.setOnClickListener(click);
        UiUtil.liquidPress(row);
        return row;
    }

    // ---- profile

    private void renderProfile() {
        // Rebuilds the profile list. The header card depends on login state, then come the banner
        // and the grouped shortcut rows. Rows created with needsLogin true send a guest to login
        // first.
        LinearLayout list = lists[3];
        list.removeAllViews();
        LinearLayout card = UiUtil.card(this); card.setOrientation(LinearLayout.HORIZONTAL); card.setGravity(Gravity.CENTER_VERTICAL);
        // A signed-in user sees their avatar, nickname, handle, identity text and points, and
        // tapping the card opens account settings.
        if (session.isLoggedIn()) {
            JSONObject me = session.currentUser();
            card.addView(UiUtil.avatar(this, me, 56));
            LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(UiUtil.dp(this, 14), 0, 0, 0);
            TextView name = UiUtil.text(this, session.nickname(), 19, getResources().getColor(R.color.text)); name.setTypeface(null, Typeface.BOLD); col.addView(name);
            col.addView(UiUtil.text(this, "@" + session.username() + " · " + UiUtil.identityText(me) + " · " + session.points() + " 积分", 12, getResources().getColor(R.color.muted)));
            card.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
            card.setOnClickListener(new OpenListener(AccountCenterActivity.class, true));
        } else {
            // A guest gets a placeholder avatar, and the card opens LoginActivity.
            card.addView(UiUtil.avatar(this, "访", "#D5D8DE", 56));
            LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(UiUtil.dp(this, 14), 0, 0, 0);
            TextView name = UiUtil.text(this, "登录 / 注册", 19, getResources().getColor(R.color.text)); name.setTypeface(null, Typeface.BOLD); col.addView(name);
            col.addView(UiUtil.text(this, "登录后发帖、聊天和参与活动", 12, getResources().getColor(R.color.muted)));
            card.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
            card.setOnClickListener(new OpenListener(LoginActivity.class, false));
        }
        UiUtil.liquidPress(card);
        list.addView(card);
        AdHelper.addBanner(this, list, "profile", session);
        list.addView(section("账号"));
        list.addView(row(R.drawable.ic_profile_account, R.drawable.bg_feature_purple, "账号设置", "资料、隐私、安全与显示", new OpenListener(AccountCenterActivity.class, true)));
        list.addView(section("内容"));
        list.addView(row(R.drawable.ic_profile_posts, R.drawable.bg_feature_blue, "我的帖子", "审核状态与发布记录", new OpenListener(MyPostStatusActivity.class, true)));
        list.addView(row(R.drawable.ic_profile_bookmark, R.drawable.bg_feature_gold, "我的收藏", "收藏夹与备注", new OpenListener(BookmarksActivity.class, true)));
        list.addView(row(R.drawable.ic_profile_drafts, R.drawable.bg_feature_purple, "内容中心", "草稿、浏览记录、回收站与我的软件", new OpenListener(ContentCenterActivity.class, true)));
        list.addView(row(R.drawable.ic_profile_rank, R.drawable.bg_feature_gold, "社区中心", "等级、每日任务、话题、热门与活动", new OpenListener(V4HubActivity.class, true)));
        // The review queue row appears for users who can review posts and for admins.
        if (session.canReviewPosts() || session.isAdmin())
            list.addView(row(R.drawable.ic_profile_review, R.drawable.bg_feature_red, "审核队列", "处理待审核的帖子", new OpenListener(ReviewQueueActivity.class, true)));
        // The admin panel row appears only for admins.
        if (session.isAdmin())
            list.addView(row(R.drawable.ic_profile_admin, R.drawable.bg_feature_purple, "管理员面板", "原生管理全部后台功能", new OpenListener(AdminPanelActivity.class, true)));
        list.addView(row(R.drawable.ic_profile_invite, R.drawable.bg_feature_gold, "邀请好友", "我的邀请码与邀请奖励", new OpenListener(InviteActivity.class, true)));
        list.addView(section("工具"));
        list.addView(row(R.drawable.ic_tool_search, R.drawable.bg_feature_blue, "全站搜索", "帖子、用户、板块、软件与群聊", new OpenListener(UnifiedSearchActivity.class, false)));
        list.addView(row(R.drawable.ic_tool_music, R.drawable.bg_feature_music, "音乐", "排行榜、歌单与下载", new OpenListener(MusicActivity.class, false)));
        // Same cinema entry as the tools channel, behind the same membership gate.
        list.addView(row(R.drawable.ic_tool_cinema, R.drawable.bg_feature_red, "影视", "多源搜索、收藏、历史与下载", new ToolListener(com.ixronor.app.cinema.HomeActivity.class, "cinema_member_required", "影视")));
        list.addView(row(R.drawable.ic_profile_store, R.drawable.bg_feature_purple, "商店", "积分兑换、购买与我的订单", new OpenListener(StoreActivity.class, false)));
        list.addView(row(R.drawable.ic_profile_lottery, R.drawable.bg_feature_gold, "抽奖中心", "参与社区抽奖活动", new OpenListener(LotteryActivity.class, false)));
        list.addView(row(R.drawable.ic_profile_support, R.drawable.bg_feature_red, "赞助开发者", "扫码赞助与赞助记录", new OpenListener(SponsorActivity.class, true)));
        list.addView(row(R.drawable.ic_tool_software, R.drawable.bg_feature_blue, "软件中心", "浏览、搜索、收藏与发布软件", new OpenListener(SoftwareCenterActivity.class, false)));
        list.addView(row(R.drawable.ic_nav_discover, R.drawable.bg_feature_blue, "社区增强", "资源实测、关注流、邀请关系与生态管理", new OpenListener(EcosystemActivity.class, false)));
        list.addView(row(R.drawable.ic_profile_decor, R.drawable.bg_feature_purple, "装扮中心", "主页背景与头像框", new OpenListener(DecorationCenterActivity.class, true)));
        list.addView(row(R.drawable.ic_tool_avatar, R.drawable.bg_feature_avatar, "头像大全", "分类头像与最新图片", new OpenListener(com.ixronor.app.avatar.AvatarGalleryActivity.class, true)));
        list.addView(row(R.drawable.ic_profile_remote, R.drawable.bg_feature_blue, "远程联机", "房间、局域网直连与本机开房", new OpenListener(RemoteLanActivity.class, false)));
        // Runs an immediate update check instead of opening a screen.
        list.addView(row(R.drawable.ic_download_line, R.drawable.bg_feature_blue, "检查更新", "当前版本 5.4.0.46", new UpdateListener()));
    }

    /**
     * Section header in the section color, with extra top padding to separate groups.
     */
    private TextView section(String title) {
        TextView t = UiUtil.text(this, title, 13, getResources().getColor(R.color.section));
        t.setPadding(UiUtil.dp(this, 4), UiUtil.dp(this, 14), 0, UiUtil.dp(this, 8));
        return t;
    }

    /**
     * Shortcut row used by the profile page and the tools channel: a 40dp icon on its colored
     * background, a title and subtitle in the weighted middle column, and a trailing arrow.
     */
    private View row(int icon, int bg, String title, String sub, View.OnClickListener click) {
        LinearLayout row = UiUtil.card(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(UiUtil.dp(this, 14), UiUtil.dp(this, 12), UiUtil.dp(this, 13), UiUtil.dp(this, 12));
        ImageView i = new ImageView(this); i.setScaleType(ImageView.ScaleType.CENTER_INSIDE); i.setImageResource(icon); i.setBackgroundResource(bg);
        i.setPadding(UiUtil.dp(this, 9), UiUtil.dp(this, 9), UiUtil.dp(this, 9), UiUtil.dp(this, 9));
        row.addView(i, new LinearLayout.LayoutParams(UiUtil.dp(this, 40), UiUtil.dp(this, 40)));
        LinearLayout text = new LinearLayout(this); text.setOrientation(LinearLayout.VERTICAL); text.setPadding(UiUtil.dp(this, 12), 0, 0, 0);
        TextView t = UiUtil.text(this, title, 15, getResources().getColor(R.color.text)); t.setTypeface(null, Typeface.BOLD); text.addView(t);
        text.addView(UiUtil.text(this, sub, 11, getResources().getColor(R.color.muted)));
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(UiUtil.text(this, "›", 25, getResources().getColor(R.color.subtle)));
        row.setOnClickListener(click);
        UiUtil.liquidPress(row);
        return row;
    }

    // ---- listeners and background work

    class TabListener implements View.OnClickListener {
        private final int index;
        TabListener(int index) { this.index = index; }
        /**
         * Tapping the current tab reloads it in place. Any other tab goes through selectTab, which
         * loads it because the tab changed.
         */
        @Override public void onClick(View v) { if (index == tab) load(index); else selectTab(index); }
    }

    /** Opens a screen; one that needs an account sends a guest to LoginActivity first. */
    class OpenListener implements View.OnClickListener {
        private final Class<?> target; private final boolean needsLogin;
        OpenListener(Class<?> target, boolean needsLogin) { this.target = target; this.needsLogin = needsLogin; }
        /**
         * Hides the publish overlay first, so the sheet's quick actions close it on the way out.
         * When login is required and requireLogin returns false, no screen is opened.
         */
        @Override public void onClick(View v) {
            publishOverlay.setVisibility(View.GONE);
            if (needsLogin && !UiUtil.requireLogin(MainActivity.this, session, "登录后才能使用此功能")) return;
            startActivity(new Intent(MainActivity.this, target));
        }
    }

    /** A tool that the config may keep for members (ToolGate). */
    class ToolListener implements View.OnClickListener {
        private final Class<?> target; private final String memberOnlyConfig, name;
        ToolListener(Class<?> target, String memberOnlyConfig, String name) { this.target = target; this.memberOnlyConfig = memberOnlyConfig; this.name = name; }
        /**
         * Starts the tool only when ToolGate.require returns true for the named config switch.
         */
        @Override public void onClick(View v) { if (ToolGate.require(MainActivity.this, session, memberOnlyConfig, name)) startActivity(new Intent(MainActivity.this, target)); }
    }

    class PublishSheetListener implements View.OnClickListener {
        private final boolean show;
        PublishSheetListener(boolean show) { this.show = show; }
        /**
         * The reveal animation runs only when the sheet is being shown.
         */
        @Override public void onClick(View v) { publishOverlay.setVisibility(show ? View.VISIBLE : View.GONE); if (show) Motion.reveal(findViewById(R.id.publishSheet)); }
    }

    class ChannelListener implements View.OnClickListener {
        private final String key;
        ChannelListener(String key) { this.key = key; }
        /**
         * Sets the channel before rebuilding home, so both the chip highlight and loadFeed use the
         * new key.
         */
        @Override public void onClick(View v) { channel = key; renderHome(); }
    }

    class UpdateListener implements View.OnClickListener { @Override public void onClick(View v) { AppUpdater.checkNow(MainActivity.this); } }

    class RankingListener implements View.OnClickListener { @Override public void onClick(View v) { V4ListActivity.open(MainActivity.this, "hot", ""); } }

    /**
     * Retries the currently selected channel, not the channel that failed.
     */
    class RetryFeedListener implements View.OnClickListener { @Override public void onClick(View v) { loadFeed(); } }

    class OpenPostListener implements View.OnClickListener {
        private final int postId;
        OpenPostListener(int postId) { this.postId = postId; }
        @Override public void onClick(View v) { startActivity(new Intent(MainActivity.this, PostDetailActivity.class).putExtra("post_id", postId)); }
    }

    class OpenSoftwareListener implements View.OnClickListener {
        private final int softwareId;
        OpenSoftwareListener(int softwareId) { this.softwareId = softwareId; }
        @Override public void onClick(View v) { startActivity(new Intent(MainActivity.this, SoftwareDetailActivity.class).putExtra("software_id", softwareId)); }
    }

    class OpenBoardListener implements View.OnClickListener {
        private final JSONObject board;
        OpenBoardListener(JSONObject board) { this.board = board; }
        @Override public void onClick(View v) {
            // Passes the board's id, name, description and image URL as extras. A missing id
            // becomes 0 and missing strings become empty.
            startActivity(new Intent(MainActivity.this, ForumBoardActivity.class).putExtra("board_id", board.optInt("id")).putExtra("board_name", board.optString("name"))
                    .putExtra("board_description", board.optString("description")).putExtra("board_image", board.optString("image_url")));
        }
    }

    class OpenChatListener implements View.OnClickListener {
        private final boolean group; private final int id; private final String name;
        OpenChatListener(boolean group, int id, String name) { this.group = group; this.id = id; this.name = name; }
        @Override public void onClick(View v) {
            Intent i = new Intent(MainActivity.this, ChatActivity.class);
            // Group chats use the "group_id" and "group_name" extras, and one-to-one chats use
            // "friend_id" and "friend_name".
            if (group) i.putExtra("group_id", id).putExtra("group_name", name); else i.putExtra("friend_id", id).putExtra("friend_name", name);
            startActivity(i);
        }
    }

    class FeedTask implements Runnable {
        private final String forChannel; private final int slot;
        FeedTask(String forChannel, int slot) { this.forChannel = forChannel; this.slot = slot; }
        /**
         * Runs on a background thread. It fetches the first page for its channel, saves it to the
         * channel's cache slot when one exists, and hands the result to renderFeed on the UI
         * thread.
         */
        @Override public void run() {
            try {
                int per = AppConfig.pageSize(MainActivity.this);
                // The page size comes from config. With "hot" and a page size of 20, the path is
                // "moments.php?board_id=0&sort=hot&page=1&per_page=20". The software channel uses
                // its own endpoint.
                String path = "software".equals(forChannel) ? "software_v53.php?page=1&per_page=" + per : "moments.php?board_id=0&sort=" + forChannel + "&page=1&per_page=" + per;
                final JSONObject r = ApiClient.get(path, session.token());
                if (slot >= 0) MainDataCache.save(MainActivity.this, session.userId(), "home_channel_" + slot, r);
                runOnUiThread(new Runnable() { @Override public void run() { renderFeed(r, forChannel); } });
            } catch (final Exception e) {
                runOnUiThread(new Runnable() { @Override public void run() {
                    // Nothing more is shown when handleApiError reports the error as handled, or
                    // when the user has switched channel since the request started.
                    if (UiUtil.handleApiError(MainActivity.this, session, e) || !forChannel.equals(channel)) return;
                    // The error view replaces the feed only when it holds at most one child, as
                    // with the loading line alone. A feed already showing several cached cards
                    // keeps them.
                    if (feed.getChildCount() <= 1) UiStateViews.replace(feed, R.drawable.img_holder_error_style1, "内容加载失败", UiUtil.safe(e), "重新加载", new RetryFeedListener());
                } });
            }
        }
    }

    /**
     * Fetches community topics and adds up to six "#name" chips to the row reserved by renderHome.
     * Any failure is swallowed and leaves the row empty.
     */
    class TopicsTask implements Runnable {
        private final LinearLayout row;
        TopicsTask(LinearLayout row) { this.row = row; }
        @Override public void run() {
            try {
                final JSONArray topics = ApiClient.get("community_v4.php?action=home", session.token()).optJSONArray("topics");
                runOnUiThread(new Runnable() { @Override public void run() {
                    for (int i = 0; topics != null && i < topics.length() && i < 6; i++) {
                        // A topic entry may be an object with a "name" field or a plain string.
                        final String name = topics.optJSONObject(i) == null ? topics.optString(i) : topics.optJSONObject(i).optString("name");
                        TextView chip = chip("#" + name, false);
                        // Each chip opens the topic list for its own name, captured in a final
                        // local.
                        chip.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { V4ListActivity.open(MainActivity.this, "topic", name); } });
                        row.addView(chip);
                    }
                    // Bottom padding is added only when chips exist, so an empty row takes no
                    // space.
                    row.setPadding(0, 0, 0, row.getChildCount() > 0 ? UiUtil.dp(MainActivity.this, 10) : 0);
                } });
            } catch (Exception ignored) {}
        }
    }

    class BoardsTask implements Runnable {
        @Override public void run() {
            try {
                // Same pattern as the feed: fetch the boards, cache them under "boards", then
                // redraw on the UI thread.
                final JSONObject r = ApiClient.get("boards.php", session.token());
                MainDataCache.save(MainActivity.this, session.userId(), "boards", r);
                runOnUiThread(new Runnable() { @Override public void run() { renderBoards(r); } });
            } catch (final Exception e) {
                runOnUiThread(new Runnable() { @Override public void run() {
                    // The error view is shown only when the list has at most one child, so cached
                    // boards stay visible after a failed refresh.
                    if (!UiUtil.handleApiError(MainActivity.this, session, e) && lists[1].getChildCount() <= 1)
                        UiStateViews.replace(lists[1], R.drawable.img_holder_error_style1, "板块加载失败", UiUtil.safe(e), "重新加载", new View.OnClickListener() { @Override public void onClick(View v) { loadBoards(); } });
                } });
            }
        }
    }

    class DiscoverTask implements Runnable {
        @Override public void run() {
            try {
                // The two requests run one after the other. If either throws, neither response is
                // cached and the error path runs.
                String token = session.token();
                final JSONObject conversations = ApiClient.get("chat_v4.php?action=conversations", token);
                final JSONObject friends = ApiClient.get("friends.php?all=1", token);
                // The conversation list is stored as a JSON string through ChatCache, separate
                // from MainDataCache.
                ChatCache.saveConversationList(MainActivity.this, session.userId(), conversations.toString());
                MainDataCache.save(MainActivity.this, session.userId(), "friends_page_1", friends);
                // Redraws only while the discover tab is still selected, because renderDiscover
                // writes into the discover list and the unread dot.
                runOnUiThread(new Runnable() { @Override public void run() { if (tab == 2) renderDiscover(conversations, friends); } });
            } catch (final Exception e) {
                // An unhandled error becomes a short toast, and the cached content already drawn
                // stays in place.
                runOnUiThread(new Runnable() { @Override public void run() { if (!UiUtil.handleApiError(MainActivity.this, session, e)) Toast.makeText(MainActivity.this, UiUtil.safe(e), Toast.LENGTH_SHORT).show(); } });
            }
        }
    }
}
