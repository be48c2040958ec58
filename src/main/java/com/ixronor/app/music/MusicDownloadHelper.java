/*
 * Starts a music download the user chooses. show opens a quality dialog, the callback fetches a
 * download link on a worker thread, and then EnqueueTask on the UI thread submits a
 * DownloadManager request into the public Music directory. The same step saves a
 * DownloadRecordStore.Record keyed by the returned download id, which the completion receiver
 * later looks up to write cover and lyrics. Toasts report progress or failure at each stage.
 */
package com.ixronor.app.music;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

public final class MusicDownloadHelper {
    MusicDownloadHelper() {
    }

    /**
     * Returns silently for a null activity or song, or an empty song id, since the id is what the
     * link lookup needs.
     */
    public static void show(final Activity activity, final Song song) {
        if (activity == null || song == null || song.id == null || song.id.length() == 0) return;
        ExpressiveDownloadDialogs.QualityCallback callback = new QualityChoiceCallback(activity, song);
        ExpressiveDownloadDialogs.showQuality(activity, song, callback);
    }

    /**
     * Runs on the UI thread because it shows toasts; any exception while building or enqueuing
     * shows a failure toast, and no record is saved.
     */
    private static void enqueue(Activity activity, Song song, KuwoApi.MediaLink link, String quality) {
        try {
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            // Chooses "flac" when the format contains "flac" in any case, otherwise "mp3"; for
            // example "FLAC" gives flac, and a null format gives mp3.
            String ext = link.format != null && link.format.toLowerCase().indexOf("flac") >= 0 ? "flac" : "mp3";
            // For example, artist "A/B" and name "Song" with mp3 give "A_B - Song.mp3".
            String fileName = clean(song.artist) + " - " + clean(song.name) + "." + ext;
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(link.url));
            request.setTitle(song.name);
            request.setDescription(song.artist + " · " + quality);
            request.setMimeType("flac".equals(ext) ? "audio/flac" : "audio/mpeg");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setAllowedOverMetered(true);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, "简听音乐/" + fileName);
            // The id returned here is the key that links this download to its record and to the
            // completion broadcast.
            long id = manager.enqueue(request);
            DownloadRecordStore.Record record = new DownloadRecordStore.Record();
            record.downloadId = id;
            record.songId = song.id;
            record.name = song.name;
            record.artist = song.artist;
            record.album = song.album;
            // quality here is the label passed in by EnqueueTask, not the quality code that was
            // sent to getDownloadLink.
            record.quality = quality;
            record.fileName = fileName;
            record.coverUrl = song.coverUrl;
            // Uses the same MIME rule as the request, so the record and the file agree.
            record.mime = "flac".equals(ext) ? "audio/flac" : "audio/mpeg";
            record.createdAt = System.currentTimeMillis();
            DownloadRecordStore.add(activity, record);
            Toast.makeText(activity, "已加入下载，完成后自动写入封面和歌词", Toast.LENGTH_LONG).show();
        } catch (Exception error) {
            Toast.makeText(activity, "启动下载失败", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Replaces backslash, slash, colon, star, question mark, quote, angle brackets, pipe, CR, LF
     * and tab with an underscore, then trims; null input or a result such as "  " becomes "music".
     */
    private static String clean(String text) {
        if (text == null) return "music";
        text = text.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "_").trim();
        return text.length() == 0 ? "music" : text;
    }

    private static class QualityChoiceCallback implements ExpressiveDownloadDialogs.QualityCallback {
        private final Activity activity;
        private final Song song;

        QualityChoiceCallback(Activity activity, Song song) {
            this.activity = activity;
            this.song = song;
        }

        @Override
        public void onQuality(String quality, String qualityLabel) {
            Toast.makeText(activity, "正在获取下载地址…", Toast.LENGTH_SHORT).show();
            new Thread(new LinkFetchTask(song, quality, activity, qualityLabel)).start();
        }

        private class LinkFetchTask implements Runnable {
            private final String quality;
            private final Activity activity;
            private final Song song;
            private final String label;

            LinkFetchTask(Song song, String quality, Activity activity, String label) {
                this.song = song;
                this.quality = quality;
                this.activity = activity;
                this.label = label;
            }

            @Override
            public void run() {
                try {
                    // The network lookup blocks this worker thread, and the result is handed back
                    // to the UI thread through runOnUiThread.
                    KuwoApi.MediaLink link = KuwoApi.getDownloadLink(song.id, quality);
                    activity.runOnUiThread(new EnqueueTask(activity, song, link, label));
                } catch (Exception error) {
                    activity.runOnUiThread(new LinkFailureToast(activity));
                }
            }

            private class EnqueueTask implements Runnable {
                private final Activity activity;
                private final Song song;
                private final KuwoApi.MediaLink link;
                private final String label;

                EnqueueTask(Activity activity, Song song, KuwoApi.MediaLink link, String label) {
                    this.activity = activity;
                    this.song = song;
                    this.link = link;
                    this.label = label;
                }

                @Override
                public void run() {
                    MusicDownloadHelper.enqueue(activity, song, link, label);
                }
            }

            private class LinkFailureToast implements Runnable {
                private final Activity activity;

                LinkFailureToast(Activity activity) {
                    this.activity = activity;
                }

                @Override
                public void run() {
                    Toast.makeText(activity, "下载地址获取失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
