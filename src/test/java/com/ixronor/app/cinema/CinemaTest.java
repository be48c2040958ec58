/*
 * Exercises the cinema screens from HomeActivity against a local video-source server, whose
 * address reaches the app through the cinema.home and cinema.sources system properties. Each test
 * starts with the home grid filled, then walks through real clicks to search, detail and
 * VideoPlayerActivity. It checks the screen text, the grid adapters' Movie items and the intents
 * that are launched. Helpers find views by type, by drawable resource id or by a movie's trimmed
 * title rather than by view id. Favourites, history and downloads made on a detail screen are
 * checked back on the home tabs.
 */
package com.ixronor.app.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixronor.app.AppTest;
import com.ixronor.app.R;
import com.ixronor.app.VideoPlayerActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stub.videosource.VideoSourceServer;

/**
 * The cinema jobs from its home screen, against the video-source stand-in (stubs/video-source):
 * there jisuzy.com is down, bfzyapi.com and api.ffzyapi.com both carry 长河夜行, and
 * api.ffzyapi.com and cj.lziapi.com both carry 雾港来信 (once with a trailing space).
 */
public class CinemaTest extends AppTest {
    /**
     * Base address of this test's video-source server, used to build the expected video URLs.
     */
    private String base;
    private HomeActivity home;

    @Before public void standIn() throws Exception {
        // Port 0 lets the server take a free port. Both properties are set before HomeActivity
        // starts, so the app's requests go to this server.
        base = VideoSourceServer.start(0);
        System.setProperty("cinema.home", base);
        System.setProperty("cinema.sources", base + "/");
        home = start(HomeActivity.class);
        // Every test begins after the feed has filled the grid, so counts and cards are already
        // loaded.
        waitFor(() -> grid(home).getAdapter().getCount() > 0);
    }

    @Test public void homeShowsTheFeedWithPosters() {
        assertTrue(screen(home).contains("最新更新 · 5 部"));
        // Compared as a set because the feed order is not asserted.
        assertEquals(Set.of("长河夜行", "雾港来信", "星海孤舟", "灯塔少年", "纸鹤旅团"), new HashSet<String>(titles(grid(home))));
        // The poster is the first child of the card's first FrameLayout; the wait passes once a
        // drawable has been set on it.
        ImageView poster = (ImageView) ((FrameLayout) ((ViewGroup) card(grid(home), "纸鹤旅团")).getChildAt(0)).getChildAt(0);
        waitFor(() -> poster.getDrawable() != null);
    }

    @Test public void searchMergesOneTitleAcrossSourcesAndSaysWhenNothingMatches() {
        SearchActivity search = search("雾港");
        // The two sources' entries, one with a trailing space in its title, come back as a single
        // Movie whose sourceNames holds both lines.
        waitFor(() -> screen(search).contains("找到 1 部影片，已合并同名线路"));
        assertEquals(Set.of("非凡 · ffm3u8", "量子 · lzm3u8"), Set.of(((Movie) grid(search).getAdapter().getItem(0)).sourceNames));
        // A second query on the same screen replaces the results; with no match the grid empties
        // and the empty-state text shows.
        type(search, "没有这部片");
        waitFor(() -> screen(search).contains("没有找到相关影片"));
        assertEquals(0, grid(search).getAdapter().getCount());
    }

    @Test public void detailMatchesAFeedItemToItsLinesAndPlaysAnEpisode() {
        DetailActivity detail = detail("长河夜行");
        assertTrue(screen(detail).contains("已匹配 3 条播放线路"));
        // After the ffm3u8 line is chosen, 第09集 is absent from its episodes, so the episode list
        // follows the selected line.
        click(detail, "非凡 · ffm3u8");
        assertNull(findText(detail.getWindow().getDecorView(), "第09集"));
        click(detail, "第02集");
        VideoPlayerActivity player = next(detail, VideoPlayerActivity.class);
        // The player URL carries the chosen line and the episode number as query parameters, ep=2
        // for 第02集.
        assertEquals(base + "/files/sample.mp4?line=ffm3u8&ep=2", player.getIntent().getStringExtra("video_url"));
        assertFalse(player.isFinishing());
    }

    @Test public void favouritesAndHistoryShowOnTheHomeTabs() {
        DetailActivity detail = detail("雾港来信");
        // Favouriting and playing on the detail screen feed the home's 收藏 and 历史 tabs, checked
        // below. 清空 then empties the history and its grid.
        click(detail, "收藏");
        click(detail, "播放 · 第01集");
        assertTrue(screen(detail).contains("已收藏"));
        click(home, "收藏");
        assertEquals(List.of("雾港来信"), titles(grid(home)));
        click(home, "历史");
        assertTrue(screen(home).contains("最近观看 · 1 部"));
        click(home, "清空");
        assertTrue(screen(home).contains("还没有观看记录"));
        assertEquals(0, grid(home).getAdapter().getCount());
    }

    @Test public void detailResumesAtTheSavedEpisode() {
        // Playing 第03集 records it in history. Reopening the title from the 历史 tab offers 播放 ·
        // 第03集, and the URL shows that both the lzm3u8 line and ep=3 were kept.
        click(detail("灯塔少年"), "第03集");
        click(home, "历史");
        card(grid(home), "灯塔少年").performClick();
        DetailActivity again = next(home, DetailActivity.class);
        click(again, "播放 · 第03集");
        assertEquals(base + "/files/sample.mp4?line=lzm3u8&ep=3", next(again, VideoPlayerActivity.class).getIntent().getStringExtra("video_url"));
    }

    @Test public void customSourceReplacesTheSeven() {
        click(home, "接口");
        // The 接口 prompt takes a single source URL, which replaces the built-in list. Search then
        // reports one interface and labels its line 自定义.
        answer(base + "/cj.lziapi.com/api.php/provide/vod/");
        SearchActivity search = search("雾港");
        assertTrue(screen(search).contains("1 个影视接口"));
        waitFor(() -> screen(search).contains("找到 1 部影片"));
        assertEquals(List.of("自定义 · lzm3u8"), List.of(((Movie) grid(search).getAdapter().getItem(0)).sourceNames));
    }

    @Test public void downloadsAreFetchedAndListedNewestFirst() {
        DetailActivity detail = detail("长河夜行");
        // Picks the bfm3u8 line and queues episode 10, then episode 1, so the DownloadManager
        // shadow must have seen two requests.
        click(detail, "暴风 · bfm3u8");
        click(detail, "第10集");
        click(detail, "下载");
        click(detail, "第01集");
        click(detail, "下载");
        assertEquals(2, shadowOf((DownloadManager) detail.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        click(home, "下载");
        // The home 下载 dialog lists URLs newest first, so episode 1, queued second, is at index 0.
        ListView list = dialog().getListView();
        assertEquals(base + "/files/sample.mp4?line=bfm3u8&ep=1", list.getAdapter().getItem(0));
        assertEquals(base + "/files/sample.mp4?line=bfm3u8&ep=10", list.getAdapter().getItem(1));
        // Tapping index 1 plays episode 10 from the listed URL.
        shadowOf(list).performItemClick(1);
        assertEquals(base + "/files/sample.mp4?line=bfm3u8&ep=10", next(home, VideoPlayerActivity.class).getIntent().getStringExtra("video_url"));
    }

    @Test public void resolveHandsBackTheExactTitleUnderTheSeedsId() {
        // A seed carrying id 202000 and the exact title; resolve looks it up across the sources.
        Movie seed = new Movie(202000, "长河夜行", "电视剧", "更新至8集", "2025", "", "", "", R.drawable.poster_01, 8);
        List<Movie> got = new ArrayList<Movie>();
        // The callback appends the results and then a null marker. A size above 0 therefore means
        // done has run, and a size of 2 means exactly one movie came back.
        SourceApi.resolve(RuntimeEnvironment.getApplication(), seed, new SourceApi.Callback() { public void done(List<Movie> result, String message) { got.addAll(result); got.add(null); } });
        waitFor(() -> got.size() > 0);
        assertEquals(2, got.size());
        assertEquals("长河夜行", got.get(0).title);
        // The match is returned under the seed's id.
        assertEquals(202000, got.get(0).id);
    }

    /**
     * Opens a title's card and waits for the "已匹配" line, since the detail screen matches its lines
     * after it opens.
     */
    private DetailActivity detail(String title) {
        card(grid(home), title).performClick();
        DetailActivity detail = next(home, DetailActivity.class);
        waitFor(() -> screen(detail).contains("已匹配"));
        return detail;
    }

    private SearchActivity search(String query) {
        icon(home.getWindow().getDecorView(), R.drawable.ic_search).performClick();
        SearchActivity search = next(home, SearchActivity.class);
        type(search, query);
        return search;
    }

    /**
     * Sets the first EditText and presses the search icon; it is reused for a second query on the
     * same screen.
     */
    private static void type(SearchActivity search, String query) {
        first(search.getWindow().getDecorView(), EditText.class).setText(query);
        icon(search.getWindow().getDecorView(), R.drawable.ic_search).performClick();
    }

    private static GridView grid(Activity a) { return first(a.getWindow().getDecorView(), GridView.class); }

    /**
     * Depth-first search for the first ImageView whose drawable the shadow reports as created from
     * resource res. Returns null when no view matches.
     */
    private static ImageView icon(View v, int res) {
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == res) return (ImageView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { ImageView t = icon(((ViewGroup) v).getChildAt(i), res); if (t != null) return t; }
        return null;
    }

    /**
     * Titles are trimmed, so a source title with a trailing space compares equal.
     */
    private static List<String> titles(GridView grid) { List<String> out = new ArrayList<String>(); for (int i = 0; i < grid.getAdapter().getCount(); i++) out.add(((Movie) grid.getAdapter().getItem(i)).title.trim()); return out; }

    private static View card(GridView grid, String title) {
        // Builds a new view from the adapter for the first item whose trimmed title matches; fails
        // the test when none does.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) if (((Movie) grid.getAdapter().getItem(i)).title.trim().equals(title)) return grid.getAdapter().getView(i, null, grid);
        throw new AssertionError("no card " + title);
    }
}
