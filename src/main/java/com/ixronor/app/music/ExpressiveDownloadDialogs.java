package com.ixronor.app.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/** The download quality sheet. */
public final class ExpressiveDownloadDialogs {
    public interface QualityCallback {
        /** quality is a source code such as "320kmp3"; label is the text shown for it. */
        void onQuality(String quality, String label);
    }

    static final String[] CODES = new String[]{"128kmp3", "320kmp3", "2000kflac"};
    static final String[] LABELS = new String[]{"标准音质 · 128K MP3", "高品质 · 320K MP3", "无损音质 · FLAC"};

    ExpressiveDownloadDialogs() {}

    /** Calls back once, on the UI thread, with the chosen quality; cancelling calls nothing. */
    public static void showQuality(Activity activity, Song song, QualityCallback callback) {
        if (activity == null || song == null || callback == null || activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setTitle("下载《" + song.name + "》")
                .setItems(LABELS, new QualityClickListener(callback))
                .setNegativeButton("取消", null)
                .show();
    }

    private static class QualityClickListener implements DialogInterface.OnClickListener {
        private final QualityCallback callback;
        QualityClickListener(QualityCallback callback) { this.callback = callback; }
        @Override public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (which >= 0 && which < CODES.length) callback.onQuality(CODES[which], LABELS[which]);
        }
    }
}
