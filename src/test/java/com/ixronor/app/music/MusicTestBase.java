package com.ixronor.app.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.widget.ListView;

import com.ixronor.app.AppTest;
import com.ixronor.app.MusicActivity;
import com.ixronor.app.R;
import stub.musicsource.MusicSource;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Music tests: the music source stand-in on 127.0.0.1 (-Dixronor.music), a fresh player engine
 * per test, and the system parts Robolectric leaves empty played by the test: the MediaPlayer
 * gets media only for a URL the source serves, and a download is fetched from the source into
 * its destination before the completion broadcast.
 */
public abstract class MusicTestBase extends AppTest {
    protected String source;
    protected Application app;

    @Before public void startMusicSource() throws Exception {
        source = MusicSource.start();
        System.setProperty("ixronor.music", source);
        app = RuntimeEnvironment.getApplication();
        setStatic(MusicPlayerEngine.class, "instance", null);
        // A device numbers downloads from 1; the shadow starts at 0, which the record store ignores.
        setStatic(ShadowDownloadManager.class, "queueCounter", 0L);
        ShadowMediaPlayer.setMediaInfoProvider(new SourceMedia());
    }

    /** A data source is 5 s of media when the music source answers its URL with bytes. */
    static class SourceMedia implements ShadowMediaPlayer.MediaInfoProvider {
        @Override public ShadowMediaPlayer.MediaInfo get(DataSource ds) {
            try {
                Field f = DataSource.class.getDeclaredField("dataSource");
                f.setAccessible(true);
                HttpURLConnection c = (HttpURLConnection) new URL((String) f.get(ds)).openConnection();
                return c.getResponseCode() == 200 && c.getInputStream().read() >= 0 ? new ShadowMediaPlayer.MediaInfo(5000, 0) : null;
            } catch (Exception e) {
                return null;
            }
        }
    }

    protected MusicPlayerEngine engine() { return MusicPlayerEngine.get(app); }

    /** The app's music entry, forwarded to the music home, with its catalogue loaded. */
    protected MainActivity openMusic() {
        MusicActivity entry = start(MusicActivity.class);
        MainActivity home = next(entry, MainActivity.class);
        waitFor(() -> screen(home).contains("新歌榜") && screen(home).contains("深夜慢歌") && screen(home).contains("夏木"));
        return home;
    }

    /** Types the keyword on the search page and waits for its first result page; returns the result list. */
    protected ListView search(MainActivity home, String keyword) {
        home.findViewById(R.id.btnProfile).performClick();
        set(home, R.id.etSearch, keyword);
        home.findViewById(R.id.btnSearch).performClick();
        waitFor(() -> home.findViewById(R.id.btnSearch).isEnabled());
        return (ListView) home.findViewById(R.id.listLibrary);
    }

    /** Opens the card showing this text and waits until its detail screen shows the other text. */
    protected static MusicDetailActivity detail(android.app.Activity from, String card, String shows) {
        MusicDetailActivity detail = open(from, card, MusicDetailActivity.class);
        waitFor(() -> screen(detail).contains(shows));
        return detail;
    }

    /** The song list of a detail screen (built in code, so found by type). */
    protected static ListView songList(android.app.Activity a) { return first(a.getWindow().getDecorView(), ListView.class); }

    /** Taps the row of the song with this name, as a finger on the list would. */
    protected static void playRow(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Song && name.equals(((Song) item).name)) { list.performItemClick(null, i, i); return; }
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps the download button of the list's first row, picks the quality and waits for its record; returns its download id. */
    protected long download(ListView list, int quality) {
        int before = DownloadRecordStore.get(app).size();
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnRowDownload).performClick();
        shadowOf(dialog()).clickOnItem(quality);
        waitFor(() -> DownloadRecordStore.get(app).size() == before + 1);
        return DownloadRecordStore.get(app).get(0).downloadId;
    }

    protected void waitPlaying(String name) {
        waitFor(() -> engine().getCurrentSong() != null && name.equals(engine().getCurrentSong().name) && engine().isPlaying());
    }

    protected DownloadManager downloads() { return (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE); }

    protected ShadowDownloadManager.ShadowRequest request(long id) {
        return (ShadowDownloadManager.ShadowRequest) Shadow.extract(((ShadowDownloadManager) Shadow.extract(downloads())).getRequest(id));
    }

    /** Plays the system's part of a download: fetches the file from the source with the request's headers, then broadcasts completion. */
    protected File finishDownload(long id) throws Exception {
        ShadowDownloadManager.ShadowRequest r = request(id);
        HttpURLConnection c = (HttpURLConnection) new URL(r.getUri().toString()).openConnection();
        for (Pair<String, String> h : r.getRequestHeaders()) c.setRequestProperty(h.first, h.second);
        byte[] body = c.getInputStream().readAllBytes();
        File file = new File(r.getDestination().getPath());
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(body);
        out.close();
        r.setTotalSize(body.length);
        r.setBytesSoFar(body.length);
        r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        broadcastComplete(id);
        return file;
    }

    protected void broadcastComplete(long id) {
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    // ---- tag readers, written from the formats' specifications ----

    /** ID3v2.4 frames: text frames as their UTF-8 text, others as raw bodies (ISO-8859-1). */
    protected static Map<String, String> id3(byte[] f) throws Exception {
        Map<String, String> out = new HashMap<String, String>();
        if (f[0] != 'I' || f[1] != 'D' || f[2] != '3') return out;
        int end = 10 + syncsafe(f, 6);
        for (int p = 10; p + 10 <= end && f[p] != 0; ) {
            String id = new String(f, p, 4, "ISO-8859-1");
            int size = syncsafe(f, p + 4);
            out.put(id, id.startsWith("T") ? new String(f, p + 11, size - 1, "UTF-8") : new String(f, p + 10, size, "ISO-8859-1"));
            p += 10 + size;
        }
        out.put("audioStart", String.valueOf(end));
        return out;
    }

    private static int syncsafe(byte[] b, int at) { return ((b[at] & 0x7f) << 21) | ((b[at + 1] & 0x7f) << 14) | ((b[at + 2] & 0x7f) << 7) | (b[at + 3] & 0x7f); }

    /** FLAC Vorbis comments by field name, plus "PICTURE" holding the picture block's MIME type. */
    protected static Map<String, String> flacTags(byte[] f) throws Exception {
        Map<String, String> out = new HashMap<String, String>();
        for (int p = 4, last = 0; last == 0; ) {
            last = f[p] & 0x80;
            int type = f[p] & 0x7f, len = ((f[p + 1] & 0xff) << 16) | ((f[p + 2] & 0xff) << 8) | (f[p + 3] & 0xff);
            int q = p + 4;
            if (type == 4) {
                q += 4 + le(f, q);
                int n = le(f, q);
                q += 4;
                for (int i = 0; i < n; i++) { String c = new String(f, q + 4, le(f, q), "UTF-8"); out.put(c.substring(0, c.indexOf('=')), c.substring(c.indexOf('=') + 1)); q += 4 + le(f, q); }
            } else if (type == 6) out.put("PICTURE", new String(f, q + 8, be(f, q + 4), "ISO-8859-1"));
            p += 4 + len;
        }
        return out;
    }

    /** iTunes ilst items under moov/udta/meta, by atom name, as UTF-8 text (covr as its data type). */
    protected static Map<String, String> mp4Tags(byte[] f) throws Exception {
        Map<String, String> out = new HashMap<String, String>();
        walk(f, 0, f.length, out);
        return out;
    }

    private static void walk(byte[] f, int from, int to, Map<String, String> out) throws Exception {
        for (int p = from; p + 8 <= to; ) {
            int size = be(f, p);
            String type = new String(f, p + 4, 4, "ISO-8859-1");
            if (type.equals("moov") || type.equals("udta") || type.equals("ilst")) walk(f, p + 8, p + size, out);
            else if (type.equals("meta")) walk(f, p + 12, p + size, out);
            else if (type.startsWith("\u00a9") || type.equals("covr")) out.put(type, type.equals("covr") ? "type " + be(f, p + 16) : new String(f, p + 24, size - 24, "UTF-8"));
            p += size;
        }
    }

    private static int le(byte[] b, int at) { return (b[at] & 0xff) | ((b[at + 1] & 0xff) << 8) | ((b[at + 2] & 0xff) << 16) | ((b[at + 3] & 0xff) << 24); }

    protected static int be(byte[] b, int at) { return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff); }
}
