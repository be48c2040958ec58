/*
 * Drives the music screens and player engine against the local music source that the base class
 * starts, and checks what a user would see (toasts, dialogs, list rows, screen text) and the bytes
 * written to storage. The download tests use the base class's download and finishDownload helpers,
 * which act for the system download service, then read the result back with its id3 and mp4Tags
 * readers. The two private helpers build a small MP4 file by hand, so the tag writer can be run on
 * a known layout.
 */
package com.ixronor.app.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.os.Environment;
import android.widget.ListView;

import com.ixronor.app.AppConfig;
import com.ixronor.app.LoginActivity;
import com.ixronor.app.R;

import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

/** The rules the music jobs rest on: play URL fallback, the search gate, tagging once, the tag formats, load errors. */
public class MusicRulesTest extends MusicTestBase {

    @Test public void aSongWithoutAPlayUrlPlaysFromIts128kDownloadAndAnUnknownOneFails() {
        // The song starts with no playUrl, so the engine must resolve one itself; for a known id
        // it ends up at the source's 128k media path.
        Song refused = new Song();
        refused.id = "310457";
        refused.name = "雨后的星";
        engine().playSong(refused);
        waitPlaying("雨后的星");
        assertEquals(source + "/media/310457/128kmp3", refused.playUrl);
        Song unknown = new Song();
        unknown.id = "999999";
        unknown.name = "不存在";
        engine().playSong(unknown);
        // An unknown id never reaches playing, so the test waits for preparing to end instead of
        // using waitPlaying.
        waitFor(() -> !engine().isPreparing());
        assertFalse(engine().isPlaying());
        toastExactly("播放地址获取失败：歌曲不存在");
    }

    @Test public void searchIsRefusedToAGuestAndToANonMemberWhenTheConfigAsks() throws Exception {
        MainActivity home = openMusic();
        search(home, "夏木");
        toastExactly("登录后才能使用“音乐搜索”");
        // A guest's search opens the log-in screen instead of running.
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The result list still has its single row, so no search took place.
        assertEquals(1, ((ListView) home.findViewById(R.id.listLibrary)).getCount());
        login("xiaoming");
        // With this remote flag, a logged-in user who is not a member is stopped by a dialog
        // instead of a toast.
        AppConfig.applyRemote(app, new JSONObject().put("music_search_member_required", true));
        // The keyword typed earlier is still in the field, so the button alone repeats the same
        // search.
        home.findViewById(R.id.btnSearch).performClick();
        AlertDialog gate = dialog();
        assertEquals("会员专享工具", shadowOf(gate).getTitle().toString());
        assertEquals(1, ((ListView) home.findViewById(R.id.listLibrary)).getCount());
    }

    @Test public void aFinishedDownloadIsTaggedOnceAndAFailedOneNotAtAll() throws Exception {
        login("xiaoming");
        MainActivity home = openMusic();
        ListView list = search(home, "信笺");
        long id = download(list, 0);
        // These are the bytes the source serves for this download's URL, kept to compare with the
        // audio part of the tagged file.
        byte[] clip = fetch(request(id).getUri().toString());
        File file = finishDownload(id);
        // Tagging runs after the completion broadcast and sets metadataReady on the record when it
        // is done.
        waitFor(() -> DownloadRecordStore.find(app, id).metadataReady);
        byte[] tagged = Files.readAllBytes(file.toPath());
        Map<String, String> tags = id3(tagged);
        assertEquals("信笺", tags.get("TIT2"));
        assertEquals("苏晚晴", tags.get("TPE1"));
        assertEquals("晚晴", tags.get("TALB"));
        // An APIC body starts with text encoding 0, the MIME type, a NUL, then picture type 3
        // (front cover).
        assertTrue(tags.get("APIC").startsWith("\0image/png\0\3"));
        assertNull(tags.get("USLT"));
        // the tag goes in front of the clip, which stays byte for byte
        int start = Integer.parseInt(tags.get("audioStart"));
        // id3 reports the end of the tag as audioStart, so everything after it must equal the
        // fetched clip.
        assertArrayEquals(clip, Arrays.copyOfRange(tagged, start, tagged.length));
        // A second completion broadcast for the same id must leave the file unchanged, which is
        // how tagging only once is checked.
        broadcastComplete(id);
        // The sleep gives any background tagging time to run before the file is compared.
        Thread.sleep(300);
        assertArrayEquals(tagged, Files.readAllBytes(file.toPath()));

        long failed = download(search(home, "玻璃海"), 1);
        // The request is marked failed before the broadcast, so the completion handler sees
        // STATUS_FAILED and must not tag.
        request(failed).setStatus(DownloadManager.STATUS_FAILED);
        broadcastComplete(failed);
        Thread.sleep(300);
        assertFalse(DownloadRecordStore.find(app, failed).metadataReady);
    }

    @Test public void theTagWriterWritesM4aAtomsAndRefusesAFileOfAnotherFormat() throws Exception {
        // The record is built directly, with no download behind it, so the writer runs on a file
        // the test wrote itself.
        DownloadRecordStore.Record record = new DownloadRecordStore.Record();
        record.downloadId = 7;
        record.songId = "502310";
        record.name = "慢慢喜欢你的夜晚";
        record.artist = "苏晚晴";
        record.album = "晚晴";
        record.coverUrl = MusicShield.ridCover() + "502310";
        record.fileName = "苏晚晴 - 慢慢喜欢你的夜晚 [128K].m4a";
        record.mime = "audio/mp4";
        // The writer is expected to find the file here, in the public Music folder under this
        // subfolder and the record's file name.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "简听音乐/" + record.fileName);
        file.getParentFile().mkdirs();
        byte[] mdat = atom("mdat", new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        // ftyp is 24 bytes, moov holding a 100-byte zero mvhd is 116, and mdat with eight bytes is
        // 16, so the file is 156 bytes with mdat last.
        byte[] original = concat(atom("ftyp", "M4A \0\0\0\0M4A isom".getBytes("ISO-8859-1")), atom("moov", atom("mvhd", new byte[100])), mdat);
        Files.write(file.toPath(), original);
        AudioMetadataWriter.apply(app, record);
        byte[] tagged = Files.readAllBytes(file.toPath());
        Map<String, String> tags = mp4Tags(tagged);
        assertEquals("慢慢喜欢你的夜晚", tags.get("\u00a9nam"));
        assertEquals("苏晚晴", tags.get("\u00a9ART"));
        assertEquals("晚晴", tags.get("\u00a9alb"));
        assertTrue(tags.get("\u00a9lyr").contains("月亮也学会了温柔"));
        // mp4Tags reports covr by the type field of its data atom; in iTunes metadata, 14 marks a
        // PNG image.
        assertEquals("type 14", tags.get("covr"));
        // the media data keeps its offset, so the sample tables stay right
        int at = original.length - mdat.length;
        assertArrayEquals(mdat, Arrays.copyOfRange(tagged, at, at + mdat.length));

        // The file on disk is still MP4, so asking for FLAC must fail instead of writing.
        record.mime = "audio/flac";
        try {
            AudioMetadataWriter.apply(app, record);
            // AssertionError is an Error, not an Exception, so the catch below does not swallow
            // it.
            throw new AssertionError("an MP4 file was tagged as FLAC");
        } catch (Exception expected) {
            assertEquals("不是 FLAC 文件", expected.getMessage());
        }
    }

    @Test public void aBrowseThatCannotLoadOffersARetry() {
        MainActivity home = openMusic();
        // The source is switched to loopback port 9 only after the home screen has loaded, so only
        // the browse screen's load fails.
        System.setProperty("ixronor.music", "http://127.0.0.1:9");
        home.findViewById(R.id.quickArtists).performClick();
        MusicBrowseActivity browse = next(home, MusicBrowseActivity.class);
        waitFor(() -> screen(browse).contains("加载失败，点击重试"));
        // The real source is restored before the retry tap, so the retry can succeed.
        System.setProperty("ixronor.music", source);
        click(browse, "加载失败，点击重试");
        waitFor(() -> screen(browse).contains("林间风"));
        // A successful retry must replace the error row, not show content beside it.
        assertFalse(screen(browse).contains("加载失败"));
    }

    /**
     * Builds an MP4 atom: a big-endian 32-bit size that includes the 8-byte header, the
     * four-letter type, then the body. writeBytes keeps only the low byte of each char, which is
     * enough for ASCII types. For example, an 8-byte body gives 16 bytes that begin 00 00 00 10.
     */
    private static byte[] atom(String type, byte[] body) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(body.length + 8);
        d.writeBytes(type);
        d.write(body);
        return out.toByteArray();
    }

    /**
     * Joins the arrays in order; it is used to lay atoms end to end.
     */
    private static byte[] concat(byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p);
        return out.toByteArray();
    }
}
