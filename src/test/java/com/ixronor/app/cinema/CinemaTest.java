package com.ixronor.app.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixronor.app.R;
import com.ixronor.app.VideoPlayerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import videosource.VideoSourceServer;

/** The cinema jobs, from the home screen, against the video-source stand-in (stubs/video-source). */
@RunWith(RobolectricTestRunner.class)
public class CinemaTest {
    private String base;

    @Before public void standIn() throws Exception {
        base = VideoSourceServer.start(0);
        System.setProperty("cinema.home", base);
        System.setProperty("cinema.sources", base + "/");
    }

    @Test public void homeShowsTheFeedWithPosters() throws Exception {
        HomeActivity home = home().get();
        GridView grid = grid(home);
        assertEquals("最新更新 · 5 部", find(home, "最新更新").getText().toString());
        assertTrue(titles(grid).containsAll(List.of("长河夜行", "雾港来信", "星海孤舟", "灯塔少年", "纸鹤旅团")));
        final ImageView poster = (ImageView) ((FrameLayout) ((ViewGroup) card(grid, "纸鹤旅团")).getChildAt(0)).getChildAt(0);
        waitFor(() -> poster.getDrawable() != null);
    }


    @Test public void searchMergesLinesOfOneTitleAndSaysWhenNothingMatches() throws Exception {
        final SearchActivity search = open(home().get(), icon(home, R.drawable.ic_search), SearchActivity.class);
        first(search.getWindow().getDecorView(), EditText.class).setText("雾港");
        icon(search, R.drawable.ic_search).performClick();
        waitFor(() -> find(search, "找到") != null);
        assertEquals("找到 1 部影片，已合并同名线路", find(search, "找到").getText().toString());
        Movie found = (Movie) grid(search).getAdapter().getItem(0);
        assertEquals(List.of("量子 · lzm3u8", "非凡 · ffm3u8"), sorted(found.sourceNames));
        first(search.getWindow().getDecorView(), EditText.class).setText("没有这部片");
        icon(search, R.drawable.ic_search).performClick();
        waitFor(() -> find(search, "没有找到相关影片") != null);
        assertEquals(0, grid(search).getAdapter().getCount());
    }

    @Test public void detailMatchesAFeedItemToItsLinesAndPlaysAnEpisode() throws Exception {
        final DetailActivity detail = open(home().get(), card(grid(home), "长河夜行"), DetailActivity.class);
        waitFor(() -> find(detail, "已匹配") != null);
        assertEquals("已匹配 3 条播放线路", find(detail, "已匹配").getText().toString());
        find(detail, "非凡 · ffm3u8").performClick();
        assertEquals(null, find(detail, "第09集"));
        VideoPlayerActivity player = open(detail, find(detail, "第02集"), VideoPlayerActivity.class);
        assertEquals(base + "/files/sample.mp4?line=ffm3u8&ep=2", player.getIntent().getStringExtra("video_url"));
        assertFalse(player.isFinishing());
    }

    @Test public void favouritesAndHistoryShowOnTheHomeTabs() throws Exception {
        final DetailActivity detail = open(home().get(), card(grid(home), "雾港来信"), DetailActivity.class);
        waitFor(() -> find(detail, "已匹配") != null);
        exact(detail, "收藏").performClick();
        assertEquals("已收藏", exact(detail, "已收藏").getText().toString());
        find(detail, "播放 · ").performClick();
        homeController.pause().resume();
        exact(home, "收藏").performClick();
        assertEquals(List.of("雾港来信"), titles(grid(home)));
        exact(home, "历史").performClick();
        assertEquals("最近观看 · 1 部", find(home, "最近观看").getText().toString());
        exact(home, "清空").performClick();
        assertEquals("还没有观看记录", find(home, "还没有观看记录").getText().toString());
        assertEquals(0, grid(home).getAdapter().getCount());
    }

    @Test public void detailResumesAtTheSavedEpisode() throws Exception {
        final DetailActivity detail = open(home().get(), card(grid(home), "灯塔少年"), DetailActivity.class);
        waitFor(() -> find(detail, "已匹配") != null);
        find(detail, "第03集").performClick();
        homeController.pause().resume();
        exact(home, "历史").performClick();
        DetailActivity again = open(home, card(grid(home), "灯塔少年"), DetailActivity.class);
        assertEquals("播放 · 第03集", find(again, "播放 · ").getText().toString());
        VideoPlayerActivity player = open(again, find(again, "播放 · "), VideoPlayerActivity.class);
        assertEquals(base + "/files/sample.mp4?line=lzm3u8&ep=3", player.getIntent().getStringExtra("video_url"));
    }

    @Test public void customSourceReplacesTheSeven() throws Exception {
        exact(home().get(), "接口").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        first(dialog.getWindow().getDecorView(), EditText.class).setText(base + "/cj.lziapi.com/api.php/provide/vod/");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final SearchActivity search = open(home, icon(home, R.drawable.ic_search), SearchActivity.class);
        assertEquals("1 个影视接口 · 自动合并线路", find(search, "1 个").getText().toString());
        first(search.getWindow().getDecorView(), EditText.class).setText("雾港");
        icon(search, R.drawable.ic_search).performClick();
        waitFor(() -> find(search, "找到") != null);
        assertEquals(List.of("自定义 · lzm3u8"), List.of(((Movie) grid(search).getAdapter().getItem(0)).sourceNames));
    }

    @Test public void downloadsAreFetchedAndListedNewestFirst() throws Exception {
        final DetailActivity detail = open(home().get(), card(grid(home), "长河夜行"), DetailActivity.class);
        waitFor(() -> find(detail, "已匹配") != null);
        find(detail, "暴风 · bfm3u8").performClick();
        find(detail, "第10集").performClick();
        exact(detail, "下载").performClick();
        find(detail, "第01集").performClick();
        exact(detail, "下载").performClick();
        assertEquals(2, shadowOf((DownloadManager) detail.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        exact(home, "下载").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        assertEquals(base + "/files/sample.mp4?line=bfm3u8&ep=1", list.getAdapter().getItem(0));
        assertEquals(base + "/files/sample.mp4?line=bfm3u8&ep=10", list.getAdapter().getItem(1));
        shadowOf(list).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(base + "/files/sample.mp4?line=bfm3u8&ep=10", shadowOf(home).getNextStartedActivity().getStringExtra("video_url"));
    }

    @Test public void resolveHandsBackTheExactTitleUnderTheSeedsId() throws Exception {
        Movie seed = new Movie(202000, "长河夜行", "电视剧", "更新至8集", "2025", "", "", "", R.drawable.poster_01, 8);
        final List<Movie> got = new ArrayList<Movie>();
        SourceApi.resolve(RuntimeEnvironment.getApplication(), seed, new SourceApi.Callback() { public void done(List<Movie> result, String message) { got.addAll(result); got.add(null); } });
        waitFor(() -> got.size() > 0);
        assertEquals(2, got.size());
        assertEquals("长河夜行", got.get(0).title);
        assertEquals(202000, got.get(0).id);
    }

    // ---- helpers
    private ActivityController<HomeActivity> homeController;
    private HomeActivity home;
    private ActivityController<HomeActivity> home() throws Exception {
        homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        home = homeController.get();
        waitFor(() -> grid(home).getAdapter().getCount() > 0);
        return homeController;
    }
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
        assertTrue("timed out", done.call());
    }
    static <T extends Activity> T open(Activity from, View click, Class<T> type) {
        click.performClick(); shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }
    static GridView grid(Activity a) { return first(a.getWindow().getDecorView(), GridView.class); }
    static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { T t = first(((ViewGroup) v).getChildAt(i), type); if (t != null) return t; }
        return null;
    }
    static TextView find(Activity a, String prefix) { return find(a.getWindow().getDecorView(), prefix); }
    static TextView find(View v, String prefix) {
        if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { TextView t = find(((ViewGroup) v).getChildAt(i), prefix); if (t != null) return t; }
        return null;
    }
    static TextView exact(Activity a, String text) { return exact(a.getWindow().getDecorView(), text); }
    static TextView exact(View v, String text) {
        if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { TextView t = exact(((ViewGroup) v).getChildAt(i), text); if (t != null) return t; }
        return null;
    }
    static List<String> sorted(String[] values) { List<String> out = new ArrayList<String>(List.of(values)); java.util.Collections.sort(out); return out; }
    static ImageView icon(Activity a, int res) { return icon(a.getWindow().getDecorView(), res); }
    static ImageView icon(View v, int res) {
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == res) return (ImageView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { ImageView t = icon(((ViewGroup) v).getChildAt(i), res); if (t != null) return t; }
        return null;
    }
    static List<String> titles(GridView grid) { List<String> out = new ArrayList<String>(); for (int i = 0; i < grid.getAdapter().getCount(); i++) out.add(((Movie) grid.getAdapter().getItem(i)).title); return out; }
    static View card(GridView grid, String title) { for (int i = 0; i < grid.getAdapter().getCount(); i++) if (((Movie) grid.getAdapter().getItem(i)).title.trim().equals(title)) return grid.getAdapter().getView(i, null, grid); throw new AssertionError("no card " + title); }
}
