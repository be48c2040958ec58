/*
 * Reacts to DownloadManager completion broadcasts for downloads this app recorded, writing cover
 * and lyrics into the finished audio file off the main thread. onReceive filters the intent, looks
 * up the stored record by download id and skips records already marked metadataReady. It then
 * calls goAsync so the broadcast stays open while TagWriterTask runs on its own thread. That task
 * checks the download status, applies the metadata, marks the record ready and posts a toast to
 * the main looper, and it finishes the pending result in every case.
 */
package com.ixronor.app.music;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class MusicDownloadCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        if (context == null || intent == null) return;
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;
        final long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
        // The extra defaults to -1 when absent, and any id of zero or below is treated as no
        // download.
        if (id <= 0) return;
        final DownloadRecordStore.Record record = DownloadRecordStore.find(context, id);
        // Downloads without a stored record, or already tagged, return here, so a repeat broadcast
        // after a successful tag does no work.
        if (record == null || record.metadataReady) return;
        // goAsync keeps the broadcast pending after onReceive returns, so the background thread
        // can finish; it is paired with the finish call in TagWriterTask.
        final PendingResult result = goAsync();
        new Thread(new TagWriterTask(context, id, record, result), "music-tag-writer").start();
    }

    /**
     * Queries the single row for this id; returns false when the service, cursor, row or status
     * column is missing, or when the status is anything other than successful.
     */
    private static boolean isSuccessful(Context context, long id) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) return false;
        Cursor cursor = null;
        try {
            cursor = manager.query(new DownloadManager.Query().setFilterById(id));
            if (cursor == null || !cursor.moveToFirst()) return false;
            int col = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            return col >= 0 && cursor.getInt(col) == DownloadManager.STATUS_SUCCESSFUL;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * A toast must be shown on the main thread, so the message is posted to a handler on the main
     * looper rather than shown from the worker thread.
     */
    private static void notifyUser(Context context, String message) {
        try {
            new Handler(Looper.getMainLooper()).post(new ToastTask(context, message));
        } catch (Throwable ignored) {
        }
    }

    private class TagWriterTask implements Runnable {
        private final long id;
        private final Context context;
        private final PendingResult pending;
        private final DownloadRecordStore.Record record;

        TagWriterTask(Context context, long id, DownloadRecordStore.Record record, PendingResult pending) {
            this.context = context;
            this.id = id;
            this.record = record;
            this.pending = pending;
        }

        @Override
        public void run() {
            try {
                // A download that did not succeed produces no toast and leaves the record not
                // ready.
                if (isSuccessful(context, id)) {
                    AudioMetadataWriter.apply(context.getApplicationContext(), record);
                    DownloadRecordStore.markMetadataReady(context, id);
                    notifyUser(context, "下载完成：封面和歌词已写入音乐文件");
                }
            } catch (Throwable error) {
                notifyUser(context, "歌曲已下载，封面/歌词写入稍后可重试");
            } finally {
                // finish runs whatever happened above, so the broadcast is always released.
                try {
                    pending.finish();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private static class ToastTask implements Runnable {
        private final String message;
        private final Context context;

        ToastTask(Context context, String message) {
            this.context = context;
            this.message = message;
        }

        @Override
        public void run() {
            Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    }
}
