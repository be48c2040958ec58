/*
 * Shows one image from the launching intent full-screen, with double-tap zoom, saving to the
 * device gallery, and sharing through a chooser. onCreate reads "url" for display and "direct_url"
 * for saving and sharing, falling back to "url" when the second is blank; a blank "url" closes the
 * activity at once. Save and share each disable their button, fetch directUrl over HTTP on a new
 * background thread, and write the bytes to a MediaStore entry, a public folder or the app cache.
 * They then post a runnable to the UI thread that re-enables the button and reports the outcome.
 * Each inner listener and runnable keeps an explicit reference to the activity or to its enclosing
 * runnable.
 */
package com.ixronor.app;

import android.Manifest;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageViewerActivity extends BaseActivity {
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult to
     * tell this request's result from others.
     */
    private static final int REQUEST_WRITE_STORAGE = 4021;
    private String imageUrl;
    /**
     * Source for downloads and shares; the on-screen preview is loaded from imageUrl instead.
     */
    private String directUrl;
    private ImageView image;
    private Button downloadButton;
    private Button shareButton;
    private ProgressBar progress;
    private GestureDetector gestureDetector;
    /**
     * True while the image is shown at 2.5x; toggleZoom is the only place that flips it.
     */
    private boolean zoomed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        imageUrl = getIntent().getStringExtra("url");
        directUrl = getIntent().getStringExtra("direct_url");
        // An absent or whitespace-only direct_url falls back to the preview URL, so save and share
        // always have a non-null URL once the check below passes.
        if (directUrl == null || directUrl.trim().length() == 0) directUrl = imageUrl;

        image = findViewById(R.id.image);
        downloadButton = findViewById(R.id.downloadImage);
        shareButton = findViewById(R.id.shareImage);
        progress = findViewById(R.id.previewProgress);

        TextView title = findViewById(R.id.previewTitle);
        String t = getIntent().getStringExtra("title");
        title.setText(t == null || t.trim().length() == 0 ? "图片预览" : t.trim());

        // On API 21 and above the bars are painted black; passing 0 to setSystemUiVisibility
        // clears any earlier visibility flags.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(0xff000000);
            getWindow().setNavigationBarColor(0xff000000);
            getWindow().getDecorView().setSystemUiVisibility(0);
        }

        // Returning after finish() skips registering listeners and starting the load, so no
        // callback ever runs against a missing URL.
        if (imageUrl == null || imageUrl.trim().length() == 0) {
            Toast.makeText(this, "图片地址无效", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setupDoubleTapZoom();
        findViewById(R.id.closeImage).setOnClickListener(new CloseClickListener());
        shareButton.setOnClickListener(new ShareClickListener());
        downloadButton.setOnClickListener(new DownloadClickListener());
        // The progress bar stays visible until ImageLoadCompleteCallback hides it.
        UiUtil.loadImage(image, imageUrl, new ImageLoadCompleteCallback());
    }

    class CloseClickListener implements View.OnClickListener {
        private final ImageViewerActivity owner = ImageViewerActivity.this;
        @Override
        public void onClick(View v) { owner.finish(); }
    }

    class ShareClickListener implements View.OnClickListener {
        private final ImageViewerActivity owner = ImageViewerActivity.this;
        @Override
        public void onClick(View v) { owner.shareImage(); }
    }

    class DownloadClickListener implements View.OnClickListener {
        private final ImageViewerActivity owner = ImageViewerActivity.this;
        @Override
        public void onClick(View v) { owner.requestImageDownload(); }
    }

    class ImageLoadCompleteCallback implements UiUtil.ImageLoadCallback {
        private final ImageViewerActivity owner = ImageViewerActivity.this;
        @Override
        public void onComplete(boolean success) {
            // Hidden on both success and failure; only the failure case adds a toast.
            owner.progress.setVisibility(android.view.View.GONE);
            if (!success) Toast.makeText(owner, "图片加载失败，可返回后重试", Toast.LENGTH_SHORT).show();
        }
    }

    private void setupDoubleTapZoom() {
        DoubleTapListener listener = new DoubleTapListener();
        gestureDetector = new GestureDetector(this, listener);
        image.setOnTouchListener(new TouchZoomListener());
    }

    class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        private final ImageViewerActivity owner = ImageViewerActivity.this;
        /**
         * Returning true from onDown lets GestureDetector keep tracking the gesture; with false it
         * never sees the second tap and onDoubleTap is not called.
         */
        @Override public boolean onDown(MotionEvent e) { return true; }
        @Override public boolean onDoubleTap(MotionEvent e) { owner.toggleZoom(e.getX(), e.getY()); return true; }
    }

    class TouchZoomListener implements View.OnTouchListener {
        private final ImageViewerActivity owner = ImageViewerActivity.this;
        /**
         * Whether the touch counts as consumed follows the detector's answer, which is true for
         * every down event because of onDown above.
         */
        @Override public boolean onTouch(View v, MotionEvent event) { return owner.gestureDetector.onTouchEvent(event); }
    }

    /**
     * Cancelling first stops a running animation from fighting the new one when double taps come
     * quickly. On zoom-in the pivot is set to the tap point, so that spot stays fixed on screen: a
     * tap at (100, 200) keeps the pixel under the finger there while the rest grows 2.5x around
     * it. Zoom-out returns scale and translation to identity.
     */
    private void toggleZoom(float x, float y) {
        image.animate().cancel();
        if (zoomed) {
            zoomed = false;
            image.animate().scaleX(1f).scaleY(1f).translationX(0f).translationY(0f).setDuration(180).start();
        } else {
            zoomed = true;
            image.setPivotX(x);
            image.setPivotY(y);
            image.animate().scaleX(2.5f).scaleY(2.5f).setDuration(180).start();
        }
    }

    private void requestImageDownload() {
        // At API 28 and below, writing to the public Pictures folder needs WRITE_EXTERNAL_STORAGE.
        // From 29 up, the MediaStore insert in DownloadRunnable needs no such permission, so the
        // download starts directly.
        if (Build.VERSION.SDK_INT <= 28 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
        } else {
            downloadImage();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_WRITE_STORAGE) {
            // An empty grantResults array, as when the dialog is dismissed, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) downloadImage();
            else Toast.makeText(this, "没有存储权限，无法保存图片", Toast.LENGTH_LONG).show();
        }
    }

    private void downloadImage() {
        // The button is disabled to stop a second concurrent download; only the success or failure
        // runnable enables it again.
        downloadButton.setEnabled(false);
        downloadButton.setText("保存中…");
        // The URL is captured at click time and handed to the thread, so the worker never reads
        // the activity field itself.
        final String url = directUrl;
        new Thread(new DownloadRunnable(url)).start();
    }

    class DownloadRunnable implements Runnable {
        private final ImageViewerActivity owner = ImageViewerActivity.this;
        private final String url;
        DownloadRunnable(String url) { this.url = url; }
        @Override
        public void run() {
            // All resources start as null so the finally block closes only what was actually
            // opened.
            HttpURLConnection connection = null;
            InputStream in = null;
            OutputStream out = null;
            Uri pendingUri = null;
            try {
                String safeImageUrl = ApiConfig.secureSiteUrl(url);
                connection = (HttpURLConnection) new URL(safeImageUrl).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(60000);
                connection.setInstanceFollowRedirects(true);
                connection.setUseCaches(true);
                connection.setRequestProperty("Accept", "image/*");
                connection.setRequestProperty("User-Agent", "TieXin-Android/3.9.0");
                int code = connection.getResponseCode();
                // Any non-2xx status becomes an exception, so the catch shows it; a 404, for
                // example, reaches the failure toast as "HTTP 404".
                if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
                // Content-Type "image/PNG; charset=x" becomes "image/png"; a missing or non-image
                // type becomes "image/jpeg".
                String mime = normalizeMime(connection.getContentType());
                // The file name comes from the URL as requested, not from any redirect target that
                // setInstanceFollowRedirects may have followed.
                String fileName = makeFileName(url, mime);
                in = new BufferedInputStream(connection.getInputStream());
                if (Build.VERSION.SDK_INT >= 29) {
                    ContentResolver resolver = owner.getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/帖信社区");
                    // IS_PENDING=1 keeps the new entry hidden from other apps while bytes are
                    // being written; the update below clears it once the stream is closed.
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    pendingUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    if (pendingUri == null) throw new Exception("无法创建图片文件");
                    out = new BufferedOutputStream(resolver.openOutputStream(pendingUri));
                    if (out == null) throw new Exception("无法写入图片文件");
                    copy(in, out);
                    out.flush();
                    // The stream is closed before IS_PENDING is cleared so the entry is complete
                    // when it becomes visible. Nulling out stops the finally block from closing it
                    // a second time.
                    out.close();
                    out = null;
                    ContentValues done = new ContentValues();
                    done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    resolver.update(pendingUri, done, null, null);
                } else {
                    // The legacy path writes straight into a Pictures subfolder and then asks the
                    // media scanner to index the file, so it appears in the gallery.
                    File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "帖信社区");
                    if (!folder.exists() && !folder.mkdirs()) throw new Exception("无法创建图片目录");
                    // uniqueFile picks a free name so an existing picture with the same name is
                    // not overwritten.
                    File file = uniqueFile(folder, fileName);
                    out = new BufferedOutputStream(new FileOutputStream(file));
                    copy(in, out);
                    out.flush();
                    out.close();
                    out = null;
                    MediaScannerConnection.scanFile(owner, new String[]{file.getAbsolutePath()}, new String[]{mime}, null);
                }
                // Button and toast changes must happen on the main thread, so the result is posted
                // there.
                owner.runOnUiThread(new DownloadSuccessRunnable());
            } catch (Exception e) {
                // On failure the pending MediaStore row is deleted, so no partial or empty entry
                // is left behind; errors from the delete are ignored so the failure toast still
                // appears.
                if (pendingUri != null && Build.VERSION.SDK_INT >= 29) {
                    try { owner.getContentResolver().delete(pendingUri, null, null); } catch (Exception ignored) {}
                }
                owner.runOnUiThread(new DownloadFailureRunnable(e));
            } finally {
                // Close errors are swallowed here because the outcome has already been posted to
                // the UI thread.
                try { if (in != null) in.close(); } catch (Exception ignored) {}
                try { if (out != null) out.close(); } catch (Exception ignored) {}
                if (connection != null) connection.disconnect();
            }
        }

        class DownloadSuccessRunnable implements Runnable {
            private final DownloadRunnable downloadRunnable = DownloadRunnable.this;
            @Override
            public void run() {
                downloadRunnable.owner.downloadButton.setEnabled(true);
                downloadRunnable.owner.downloadButton.setText("已保存");
                Toast.makeText(downloadRunnable.owner, "图片已保存到相册", Toast.LENGTH_SHORT).show();
                // The button shows the saved label for 1500 ms and is then relabelled; it stays
                // enabled throughout.
                downloadRunnable.owner.downloadButton.postDelayed(new ResetDownloadButtonRunnable(), 1500);
            }

            class ResetDownloadButtonRunnable implements Runnable {
                private final DownloadSuccessRunnable successRunnable = DownloadSuccessRunnable.this;
                @Override
                public void run() {
                    // The relabel is skipped once the activity is finishing, since the delayed
                    // post can fire after the user has left.
                    if (!successRunnable.downloadRunnable.owner.isFinishing()) successRunnable.downloadRunnable.owner.downloadButton.setText("保存图片");
                }
            }
        }

        class DownloadFailureRunnable implements Runnable {
            private final DownloadRunnable downloadRunnable = DownloadRunnable.this;
            private final Exception error;
            DownloadFailureRunnable(Exception error) { this.error = error; }
            @Override
            public void run() {
                downloadRunnable.owner.downloadButton.setEnabled(true);
                downloadRunnable.owner.downloadButton.setText("保存图片");
                Toast.makeText(downloadRunnable.owner, "下载失败：" + UiUtil.safe(error), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void shareImage() {
        // As with download, the button stays disabled until ShareReadyRunnable or
        // ShareFailureRunnable runs.
        shareButton.setEnabled(false);
        shareButton.setText("准备中…");
        final String url = directUrl;
        new Thread(new ShareRunnable(url)).start();
    }

    class ShareRunnable implements Runnable {
        private final ImageViewerActivity owner = ImageViewerActivity.this;
        private final String url;
        ShareRunnable(String url) { this.url = url; }
        @Override
        public void run() {
            HttpURLConnection connection = null;
            InputStream in = null;
            OutputStream out = null;
            try {
                String safeImageUrl = ApiConfig.secureSiteUrl(url);
                connection = (HttpURLConnection) new URL(safeImageUrl).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(60000);
                connection.setInstanceFollowRedirects(true);
                connection.setUseCaches(true);
                connection.setRequestProperty("Accept", "image/*");
                connection.setRequestProperty("User-Agent", "TieXin-Android/3.9.0");
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
                String mime = normalizeMime(connection.getContentType());
                File dir = new File(owner.getCacheDir(), "share_cards");
                if (!dir.exists() && !dir.mkdirs()) throw new Exception("无法创建分享缓存");
                // The millisecond timestamp gives each share its own cache file, and the extension
                // follows the normalized MIME type.
                File cacheFile = new File(dir, "avatar_" + System.currentTimeMillis() + extensionForMime(mime));
                in = new BufferedInputStream(connection.getInputStream());
                out = new BufferedOutputStream(new FileOutputStream(cacheFile));
                copy(in, out);
                out.flush();
                out.close();
                out = null;
                // The content URI names the cached file only by its name under the share path, so
                // that segment must match the name written above.
                Uri uri = Uri.parse("content://com.ixronor.app.updatefiles/share/" + Uri.encode(cacheFile.getName()));
                owner.runOnUiThread(new ShareReadyRunnable(mime, uri));
            } catch (Exception e) {
                owner.runOnUiThread(new ShareFailureRunnable(e));
            } finally {
                try { if (in != null) in.close(); } catch (Exception ignored) {}
                try { if (out != null) out.close(); } catch (Exception ignored) {}
                if (connection != null) connection.disconnect();
            }
        }

        class ShareReadyRunnable implements Runnable {
            private final ShareRunnable shareRunnable = ShareRunnable.this;
            private final String mime;
            private final Uri uri;
            ShareReadyRunnable(String mime, Uri uri) { this.mime = mime; this.uri = uri; }
            @Override
            public void run() {
                shareRunnable.owner.shareButton.setEnabled(true);
                shareRunnable.owner.shareButton.setText("分享图片");
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(mime);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // The URI is also put in ClipData so that FLAG_GRANT_READ_URI_PERMISSION reaches
                // the receiving app together with EXTRA_STREAM.
                intent.setClipData(ClipData.newRawUri("图片", uri));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    // startActivity throws when no app can take the intent; that case becomes a
                    // toast instead of a crash.
                    shareRunnable.owner.startActivity(Intent.createChooser(intent, "分享图片"));
                } catch (Exception e) {
                    Toast.makeText(shareRunnable.owner, "没有可用的分享应用", Toast.LENGTH_LONG).show();
                }
            }
        }

        class ShareFailureRunnable implements Runnable {
            private final ShareRunnable shareRunnable = ShareRunnable.this;
            private final Exception error;
            ShareFailureRunnable(Exception error) { this.error = error; }
            @Override
            public void run() {
                shareRunnable.owner.shareButton.setEnabled(true);
                shareRunnable.owner.shareButton.setText("分享图片");
                Toast.makeText(shareRunnable.owner, "分享准备失败：" + UiUtil.safe(error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Copies in 16 KiB chunks until read returns -1. Neither stream is closed here; callers flush
     * and close them.
     */
    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[16 * 1024];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
    }

    /**
     * The MIME type is taken from before any ';' parameter, trimmed and lowercased. A null or
     * empty value, or a result that does not start with "image/", such as "text/html", yields
     * "image/jpeg".
     */
    private static String normalizeMime(String raw) {
        String mime = "image/jpeg";
        if (raw != null && raw.length() != 0) {
            int semicolon = raw.indexOf(';');
            String value = semicolon >= 0 ? raw.substring(0, semicolon) : raw;
            mime = value.trim().toLowerCase(java.util.Locale.US);
            if (!mime.startsWith("image/")) mime = "image/jpeg";
        }
        return mime;
    }

    /**
     * Uses the last path segment and replaces every character outside A-Z, a-z, 0-9, '.', '_' and
     * '-' with '_', so "/img/a+b.png" becomes "a_b.png". A result shorter than 3 characters or
     * lacking a dot, such as "/img/12345", is replaced by a timestamped name with an extension
     * from the MIME type.
     */
    private static String makeFileName(String url, String mime) {
        String name = "";
        try {
            String safeUrl = ApiConfig.secureSiteUrl(url);
            String path = new URL(safeUrl).getPath();
            int slash = path.lastIndexOf('/');
            name = slash >= 0 ? path.substring(slash + 1) : path;
            int query = name.indexOf('?');
            if (query >= 0) name = name.substring(0, query);
            name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        } catch (Exception ignored) {}
        if (name.length() < 3 || name.indexOf('.') < 0) {
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            name = "帖信社区_" + stamp + extensionForMime(mime);
        }
        return name;
    }

    /**
     * Only PNG, WebP and GIF get their own extension; every other type, including image/jpeg, maps
     * to ".jpg".
     */
    private static String extensionForMime(String mime) {
        if ("image/png".equals(mime)) return ".png";
        if ("image/webp".equals(mime)) return ".webp";
        if ("image/gif".equals(mime)) return ".gif";
        return ".jpg";
    }

    /**
     * Returns the name unchanged when free; otherwise it counts up suffixes before the extension,
     * so if "cat.png" and "cat_1.png" exist the result is "cat_2.png". Since dot must be above 0,
     * a name such as ".hidden" is treated as all base name and becomes ".hidden_1".
     */
    private static File uniqueFile(File directory, String fileName) {
        File result = new File(directory, fileName);
        if (!result.exists()) return result;
        int dot = fileName.lastIndexOf('.');
        String baseName = dot > 0 ? fileName.substring(0, dot) : fileName;
        String ext = dot > 0 ? fileName.substring(dot) : "";
        int index = 1;
        while (result.exists()) {
            result = new File(directory, baseName + "_" + index + ext);
            index++;
        }
        return result;
    }
}
