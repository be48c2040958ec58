/*
 * Runs each music job from an app entry point through the real activities and the music source set
 * up by MusicTestBase. The jobs cover the home and browse screens, detail lists, search, recents,
 * the mini player, the full player, the service notification and downloads. Assertions read the
 * shared playback engine's queue, position, repeat and playing state alongside the screen text.
 * Download tests check DownloadRecordStore records and the DownloadManager requests their ids
 * point to. After a download is completed, they wait for the record's metadataReady flag and then
 * read the tags written into the file.
 */
package com.ixronor.app.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.ixronor.app.MusicActivity;
import com.ixronor.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** The music jobs, each from the app's music entry through the real screens and the stand-in source. */
public class MusicJobsTest extends MusicTestBase {

    @Test public void theProfileMusicRowOpensTheMusicHomeWithRankingsArtistsAndPlaylists() {
        // The profile's 音乐 row opens MusicActivity, which finishes itself after starting the music
        // MainActivity.
        MusicActivity entry = fromProfile("音乐", MusicActivity.class);
        assertTrue(entry.isFinishing());
        MainActivity home = next(entry, MainActivity.class);
        // Waits until the ranking, artist and playlist sections have all loaded.
        waitFor(() -> screen(home).contains("新歌榜") && screen(home).contains("夏木") && screen(home).contains("深夜慢歌"));
        // listen counts are the playlist's songs' plays, shown in 万
        assertTrue(screen(home).contains("205.3万"));
        // the ranking cards' covers come from the source in place of the placeholder
        ImageView cover = (ImageView) ((ViewGroup) ((ViewGroup) ((ViewGroup) home.findViewById(R.id.llRankCards)).getChildAt(0)).getChildAt(0)).getChildAt(0);
        // The placeholder bitmap is taken from the same resources so the wait can compare by
        // identity; a loaded cover carries a different bitmap.
        Bitmap placeholder = ((BitmapDrawable) home.getResources().getDrawable(R.drawable.music_placeholder_cover)).getBitmap();
        waitFor(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap() != placeholder);
        // scrolling collapses the large title into the title bar
        home.findViewById(R.id.pageHome).scrollTo(0, 2000);
        assertEquals(View.VISIBLE, home.findViewById(R.id.homeTitleBar).getVisibility());
    }

    @Test public void browseListsRankingsPlaylistsAndArtists() {
        MainActivity home = openMusic();
        // Each quick button starts its own MusicBrowseActivity, and all three are launched in turn
        // from the same home.
        home.findViewById(R.id.quickRanks).performClick();
        MusicBrowseActivity ranks = next(home, MusicBrowseActivity.class);
        waitFor(() -> screen(ranks).contains("热歌榜"));
        assertTrue(screen(ranks).contains("官方榜") && screen(ranks).contains("民谣榜"));
        home.findViewById(R.id.quickPlaylists).performClick();
        MusicBrowseActivity lists = next(home, MusicBrowseActivity.class);
        waitFor(() -> screen(lists).contains("夏天的海"));
        assertTrue(screen(lists).contains("歌单大全") && screen(lists).contains("89.5万"));
        home.findViewById(R.id.quickArtists).performClick();
        MusicBrowseActivity artists = next(home, MusicBrowseActivity.class);
        waitFor(() -> screen(artists).contains("北岸乐队"));
        assertTrue(screen(artists).contains("3首"));
        // detail opens the named entry and waits for the given text, here the artist's song 防波堤.
        MusicDetailActivity detail = detail(artists, "北岸乐队", "防波堤");
    }

    @Test public void detailShowsTheSongsOfARankingAPlaylistAndAnArtistAndPlaysThem() {
        MainActivity home = openMusic();
        MusicDetailActivity latest = detail(home, "最新单曲", "共 11 首");
        // the newest release leads the new-songs ranking, and its intro fills the empty description
        assertEquals("夏日信号", ((Song) songList(latest).getItemAtPosition(1)).name);
        assertTrue(screen(latest).contains("最近发行的新歌"));
        MusicDetailActivity playlist = detail(home, "深夜慢歌", "共 4 首");
        assertTrue(screen(playlist).contains("听风的人") && screen(playlist).contains("信笺"));
        // 播放全部 loads all 4 of the playlist's songs into the engine's queue and plays the first.
        click(playlist, "播放全部");
        waitPlaying("慢慢喜欢你的夜晚");
        assertEquals(4, engine().getQueue().size());
        // An artist page is opened by name and shows its song count.
        MusicDetailActivity artist = detail(home, "苏晚晴", "风里的名字");
        assertTrue(screen(artist).contains("3 首歌曲"));
    }

    @Test public void aSignedInUserSearchesAndPlaysAResult() throws Exception {
        // The search is made as a signed-in user.
        login("xiaoming");
        MainActivity home = openMusic();
        ListView list = search(home, "夏木");
        // The adapter holds one row more than the results, so 3 songs matched 夏木.
        assertEquals(3, list.getAdapter().getCount() - 1);
        // Clicking position 1 plays 玻璃海 and queues all 3 results.
        list.performItemClick(null, 1, 1);
        waitPlaying("玻璃海");
        assertEquals(3, engine().getQueue().size());
        assertEquals("夏木 · 夏日信号", ((android.widget.TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tvSub)).getText().toString());
    }

    @Test public void recentsListWhatWasPlayedNewestFirst() {
        MainActivity home = openMusic();
        MusicDetailActivity detail = detail(home, "民谣路上", "共 3 首");
        // 旧车站 is played twice with 晚风里的灯 between the two plays. Recents must then hold each song
        // once, newest first: 2 songs plus one extra row in the adapter.
        playRow(songList(detail), "旧车站");
        waitPlaying("旧车站");
        playRow(songList(detail), "晚风里的灯");
        waitPlaying("晚风里的灯");
        playRow(songList(detail), "旧车站");
        waitPlaying("旧车站");
        detail.finish();
        // The library tab shows the recents list.
        home.findViewById(R.id.navLibrary).performClick();
        ListView list = (ListView) home.findViewById(R.id.listLibrary);
        waitFor(() -> list.getAdapter().getCount() == 2 + 1);
        assertEquals("旧车站", ((Song) list.getItemAtPosition(0)).name);
        assertEquals("晚风里的灯", ((Song) list.getItemAtPosition(1)).name);
        list.performItemClick(null, 1, 1);
        waitPlaying("晚风里的灯");
    }

    @Test public void theMiniPlayerShowsTheSongPausesSkipsAndOpensThePlayer() {
        MainActivity home = openMusic();
        MusicDetailActivity detail = detail(home, "夏天的海", "共 4 首");
        click(detail, "播放全部");
        waitPlaying("夏日信号");
        detail.finish();
        // After the detail closes, the home mini player becomes visible with the current song.
        waitFor(() -> home.findViewById(R.id.miniPlayer).getVisibility() == View.VISIBLE && screen(home).contains("夏日信号"));
        // While playing, the mini play button pauses playback.
        home.findViewById(R.id.btnMiniPlay).performClick();
        assertFalse(engine().isPlaying());
        // Next advances the queue to 玻璃海, and the home mini player's text follows.
        home.findViewById(R.id.btnMiniNext).performClick();
        waitPlaying("玻璃海");
        waitFor(() -> screen(home).contains("玻璃海"));
        home.findViewById(R.id.miniPlayer).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), open.getComponent().getClassName());
        // The sheet's start width and y travel as extras to PlayerActivity.
        assertTrue(open.hasExtra("sheet_start_w") && open.hasExtra("sheet_start_y"));
    }

    @Test public void theFullPlayerStepsSeeksRepeatsShowsLyricsAndTheQueue() {
        MainActivity home = openMusic();
        MusicDetailActivity detail = detail(home, "深夜慢歌", "共 4 首");
        playRow(songList(detail), "晚风里的灯");
        waitPlaying("晚风里的灯");
        // Started directly, the player shows the song already playing in the engine.
        PlayerActivity player = start(PlayerActivity.class);
        assertTrue(screen(player).contains("晚风里的灯") && screen(player).contains("林间风"));
        // Next and then previous return to the same song.
        player.findViewById(R.id.btnNext).performClick();
        waitPlaying("风里的名字");
        player.findViewById(R.id.btnPrev).performClick();
        waitPlaying("晚风里的灯");
        assertTrue(screen(player).contains("晚风里的灯"));
        SeekBar seek = (SeekBar) player.findViewById(R.id.playerSeek);
        // Progress is compared in the same units as engine().getPosition(), so progress 3200 must
        // bring the position to at least 3200.
        assertEquals(5000, seek.getMax());
        seek.setProgress(3200);
        // setProgress alone does not seek; the seek runs from onStopTrackingTouch, called here
        // through the shadow's listener.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        waitFor(() -> engine().getPosition() >= 3200);
        player.findViewById(R.id.btnLyricsMode).performClick();
        waitFor(() -> screen(player).contains("照着回家的人"));
        player.findViewById(R.id.btnQueue).performClick();
        // The queue heading reads 3/4, meaning the current song is the third of four.
        assertTrue(screen(player).contains("播放队列 · 3/4"));
        // Repeat-one is set on the engine and also saved to the player_state preferences.
        player.findViewById(R.id.btnQueueRepeat).performClick();
        assertTrue(engine().isRepeatOne());
        assertTrue(app.getSharedPreferences("player_state", 0).getBoolean("repeat_one", false));
        ((ListView) player.findViewById(R.id.queueList)).performItemClick(null, 0, 0);
        // Clicking queue position 0 plays the queue's first song.
        waitPlaying("慢慢喜欢你的夜晚");
        assertTrue(screen(player).contains("慢慢喜欢你的夜晚"));
    }

    @Test public void theServiceNotificationShowsTheSongAndItsActionsControlPlayback() {
        MainActivity home = openMusic();
        MusicDetailActivity detail = detail(home, "夏天的海", "共 4 首");
        click(detail, "播放全部");
        waitPlaying("夏日信号");
        Intent refresh = null;
        // Drains the started services and keeps the last one, which must be the refresh sent when
        // the song changed.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) refresh = i;
        assertEquals(MusicService.ACTION_REFRESH, refresh.getAction());
        // The service is built from that intent and started once, so it posts its foreground
        // notification.
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class, refresh).create().startCommand(0, 1);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("夏日信号", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Of the four actions, index 1 is play/pause, 2 is next and 3 is repeat, as the steps
        // below show.
        assertEquals(4, n.actions.length);
        assertEquals("暂停", n.actions[1].title.toString());
        // Each action's saved intent is replayed to the service with an increasing start id.
        service.withIntent(shadowOf(n.actions[2].actionIntent).getSavedIntent()).startCommand(0, 2);
        waitPlaying("玻璃海");
        service.withIntent(shadowOf(n.actions[3].actionIntent).getSavedIntent()).startCommand(0, 3);
        assertTrue(engine().isRepeatOne());
        service.withIntent(shadowOf(n.actions[1].actionIntent).getSavedIntent()).startCommand(0, 4);
        assertFalse(engine().isPlaying());
        // After the pause, the refreshed notification's action 1 reads 播放.
        assertEquals("播放", shadowOf(service.get()).getLastForegroundNotification().actions[1].title.toString());
    }

    @Test public void aSongDownloadsAtTheChosenQualityIntoARecord() throws Exception {
        login("xiaoming");
        MainActivity home = openMusic();
        ListView list = search(home, "夏日信号");
        // The row's download button opens a quality dialog; item 1 is 320K.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnRowDownload).performClick();
        shadowOf(dialog()).clickOnItem(1);
        toastExactly("正在获取下载地址…");
        // The record is written only after the download address is fetched, so the test waits for
        // it.
        waitFor(() -> DownloadRecordStore.get(app).size() == 1);
        DownloadRecordStore.Record record = DownloadRecordStore.get(app).get(0);
        assertEquals("夏木 - 夏日信号 [320K].mp3", record.fileName);
        assertEquals("320K", record.quality);
        assertEquals("audio/mpeg", record.mime);
        // The DownloadManager request points at the source's 320kmp3 media URL and saves under the
        // music folder with the record's file name.
        assertEquals(source + "/media/310455/320kmp3", request(record.downloadId).getUri().toString());
        assertTrue(request(record.downloadId).getDestination().getPath().endsWith("/Music/简听音乐/夏木 - 夏日信号 [320K].mp3"));
        toastExactly("已加入下载：320K\n完成后自动写入封面、歌曲信息和歌词");
    }

    @Test public void aFinishedDownloadFromThePlayerGetsItsTagsWritten() throws Exception {
        MainActivity home = openMusic();
        MusicDetailActivity detail = detail(home, "夏天的海", "共 4 首");
        click(detail, "播放全部");
        waitPlaying("夏日信号");
        PlayerActivity player = start(PlayerActivity.class);
        player.findViewById(R.id.btnDownload).performClick();
        // Item 2 of the quality list gives a FLAC download (audio/flac).
        shadowOf(dialog()).clickOnItem(2);
        waitFor(() -> DownloadRecordStore.get(app).size() == 1);
        DownloadRecordStore.Record record = DownloadRecordStore.get(app).get(0);
        assertEquals("audio/flac", record.mime);
        // finishDownload completes the download and returns its file. The app then writes the tags
        // and sets metadataReady on the record.
        File file = finishDownload(record.downloadId);
        waitFor(() -> DownloadRecordStore.find(app, record.downloadId).metadataReady);
        toastExactly("下载完成：封面和歌词已写入音乐文件");
        // TITLE, ARTIST, ALBUM, LYRICS and PICTURE must all be in the file, with PICTURE given by
        // its MIME type.
        Map<String, String> tags = flacTags(Files.readAllBytes(file.toPath()));
        assertEquals("夏日信号", tags.get("TITLE"));
        assertEquals("夏木", tags.get("ARTIST"));
        assertEquals("夏日信号", tags.get("ALBUM"));
        assertTrue(tags.get("LYRICS").contains("收到你的夏日信号"));
        assertEquals("image/png", tags.get("PICTURE"));
    }

    @Test public void theDownloadsListFollowsProgressAndOpensAFinishedFile() throws Exception {
        login("xiaoming");
        MainActivity home = openMusic();
        ListView list = search(home, "防波堤");
        // The returned id ties the search row's download to its record and its DownloadManager
        // entry.
        long id = download(list, 0);
        home.findViewById(R.id.homeDownloads).performClick();
        DownloadActivity downloads = next(home, DownloadActivity.class);
        assertTrue(screen(downloads).contains("防波堤"));
        assertTrue(screen(downloads).contains("北岸乐队 · 128K"));
        // Before completion, the list counts 1 downloading and 0 finished.
        assertTrue(screen(downloads).contains("1 首正在下载 · 0 首已完成"));
        finishDownload(id);
        waitFor(() -> DownloadRecordStore.find(app, id).metadataReady);
        // Idling the main looper for one second lets the screen refresh, so the finished state
        // shows.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(screen(downloads).contains("已完成"));
        assertTrue(screen(downloads).contains("1 首已下载到本地"));
        // Tapping a finished row opens the local file with ACTION_VIEW and audio/mpeg.
        click(downloads, "防波堤");
        Intent view = shadowOf(downloads).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio/mpeg", view.getType());
        assertNotNull(view.getData());
    }
}
