/*
 * Loads cover artwork from URLs into ImageViews or callbacks. Certain URLs are first rewritten to
 * a size-specific path segment; then the shared in-memory LRU map is checked, and on a miss a task
 * is queued on a four-thread pool. Each task calls download, which tries the on-disk cache before
 * the network, writes fresh results back to disk and trims that directory. Results return to the
 * UI thread through a main-looper Handler, and view-bound requests store the requested URL as the
 * view tag so a reused view only takes a result whose URL still matches. The memory map is static
 * and shared by every instance, while the pool and disk directory belong to one instance.
 */
package com.ixronor.app.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.ixronor.app.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lightweight image loader for music covers. Downloads on a background thread
 * and caches decoded bitmaps in a small LRU map.
 */
public class ImageLoader {

    /**
     * Receives the result of a request; depending on the path it runs on the caller's thread or on
     * the main thread, and it may receive null.
     */
    public interface Callback {
        void onLoaded(Bitmap bitmap);
    }

    /**
     * Upper bound on bitmaps kept in memory, enforced by LruBitmapCache.removeEldestEntry rather
     * than by the capacity argument passed below.
     */
    private static final int MAX_MEM_ENTRIES = 48;
    /**
     * Number of files in the disk directory above which trimDiskCache deletes the oldest ones.
     */
    private static final int MAX_DISK_ENTRIES = 80;

    /**
     * Access-ordered, so each get moves an entry to the newest end and eviction drops the least
     * recently used bitmap. The synchronized wrapper matters because pool threads put while the UI
     * thread gets, and even a get reorders the underlying map.
     */
    private static Map<String, Bitmap> cache = Collections.synchronizedMap(new LruBitmapCache(MAX_MEM_ENTRIES, 0.75f, true));

    /**
     * Every download runs on these four threads, so at most four disk or network loads from one
     * instance run at a time.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    /**
     * Bound to the main looper so every result runner touches views and callbacks on the UI
     * thread.
     */
    private Handler main = new Handler(Looper.getMainLooper());
    /**
     * Null when no context was given or the directory could not be set up; every disk helper then
     * does nothing, and download goes straight to the network.
     */
    private final File diskDir;

    /**
     * Builds a loader with no disk cache.
     */
    public ImageLoader() {
        this(null);
    }

    /**
     * Places the disk cache in a subdirectory of the application's cache directory. Any exception
     * while doing so leaves diskDir null, turning the disk cache off instead of failing
     * construction.
     */
    public ImageLoader(Context context) {
        File dir = null;
        if (context != null) {
            try {
                dir = new File(context.getApplicationContext().getCacheDir(), "music_artwork");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            } catch (Exception e) {
                dir = null;
            }
        }
        diskDir = dir;
    }

    /**
     * Rewrites a matching URL's size segment to 180 by replacing each listed segment, e.g.
     * ".../300/x.jpg" becomes ".../180/x.jpg". Other URLs pass through unchanged, and null yields
     * an empty string, which callers treat as nothing to load.
     */
    private String thumbnail(String url) {
        if (url == null) {
            return "";
        } else if (url.indexOf("kuwo.cn") >= 0) {
            return url.replace("/500/", "/180/")
                .replace("/300/", "/180/")
                .replace("/150/", "/180/")
                .replace("/120/", "/180/")
                .replace("/100/", "/180/")
                .replace("/80/", "/180/");
        } else {
            return url;
        }
    }

    /**
     * Same scheme as thumbnail but targets the largest segment, 500, used by load and loadBitmap;
     * e.g. ".../120/a.jpg" becomes ".../500/a.jpg".
     */
    private String upgrade(String url) {
        if (url == null) {
            return "";
        } else if (url.indexOf("kuwo.cn") >= 0) {
            return url.replace("/80/", "/500/")
                .replace("/100/", "/500/")
                .replace("/120/", "/500/")
                .replace("/150/", "/500/")
                .replace("/180/", "/500/")
                .replace("/300/", "/500/");
        } else {
            return url;
        }
    }

    /**
     * Targets the 300 segment for loadMedium; e.g. ".../500/a.jpg" becomes ".../300/a.jpg".
     */
    private String medium(String url) {
        if (url == null) {
            return "";
        } else if (url.indexOf("kuwo.cn") >= 0) {
            return url.replace("/80/", "/300/")
                .replace("/100/", "/300/")
                .replace("/120/", "/300/")
                .replace("/150/", "/300/")
                .replace("/180/", "/300/")
                .replace("/500/", "/300/");
        } else {
            return url;
        }
    }

    /**
     * Convenience form with no callback; see the three-argument load.
     */
    public void load(String url, final ImageView view) {
        load(url, view, null);
    }

    /**
     * Delivers the bitmap only through the callback, always by posting to the main thread, even
     * for an empty URL (null result) or a memory hit. A null callback makes the call a no-op.
     */
    public void loadBitmap(String url, final Callback callback) {
        if (callback == null) {
            return;
        } else {
            final String upgraded = upgrade(url);
            if (upgraded == null || upgraded.length() == 0) {
                main.post(new EmptyResultNotifier(callback));
            } else {
                // A recycled bitmap can no longer be drawn, so it counts as a miss and is
                // downloaded again.
                Bitmap cached = cache.get(upgraded);
                if (cached != null && !cached.isRecycled()) {
                    main.post(new CachedResultNotifier(callback, cached));
                } else {
                    // Download failures still reach the callback, with null, through DownloadTask.
                    pool.execute(new DownloadTask(upgraded, callback));
                }
            }
        }
    }

    /**
     * Loads the 180-size variant; the view is changed directly here, so this must be called on the
     * UI thread.
     */
    public void loadSmall(String url, final ImageView view) {
        String small = thumbnail(url);
        Object tagged = view.getTag();
        // When the view's tag already equals this URL, the view is not reset to the placeholder. A
        // memory hit is applied; otherwise nothing happens and no second task is queued for the
        // same view and URL.
        if (small != null && small.length() > 0 && tagged != null && small.equals(tagged.toString())) {
            Bitmap cached = cache.get(small);
            if (cached != null && !cached.isRecycled()) {
                view.setImageBitmap(cached);
                return;
            }
        } else {
            // A new URL for this view: the placeholder is shown right away and the URL is recorded
            // as the tag, which the updater later compares against.
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setImageResource(R.drawable.music_placeholder_cover);
            view.setTag(small);
            if (small == null || small.length() == 0) {
                return;
            } else {
                Bitmap cached = cache.get(small);
                if (cached != null && !cached.isRecycled()) {
                    view.setImageBitmap(cached);
                    return;
                } else {
                    // rawUrl is passed so the task can fall back to the large variant if the small
                    // one fails.
                    pool.execute(new SmallThumbnailTask(small, url, view));
                }
            }
        }
    }

    /**
     * Unlike loadSmall, this always resets the view to the placeholder, so repeated calls with the
     * same uncached URL each show the placeholder and each queue a task.
     */
    public void loadMedium(String url, final ImageView view) {
        String medium = medium(url);
        view.setImageResource(R.drawable.music_placeholder_cover);
        view.setTag(medium);
        if (medium == null || medium.length() == 0) {
            return;
        } else {
            Bitmap cached = cache.get(medium);
            if (cached != null && !cached.isRecycled()) {
                view.setImageBitmap(cached);
                return;
            } else {
                pool.execute(new MediumThumbnailTask(medium, view));
            }
        }
    }

    /**
     * Loads the 500-size variant. On a memory hit the image and callback are applied synchronously
     * on the calling thread; otherwise the callback runs later on the main thread, and only if a
     * bitmap arrives and the view still carries this URL.
     */
    public void load(String url, final ImageView view, final Callback callback) {
        final String upgraded = upgrade(url);
        view.setImageResource(R.drawable.music_placeholder_cover);
        // Stored even when empty, so any pending task for an earlier URL sees a mismatch and
        // leaves the view alone.
        view.setTag(upgraded);
        if (upgraded == null || upgraded.length() == 0) {
            return;
        } else {
            Bitmap cached = cache.get(upgraded);
            if (cached != null && !cached.isRecycled()) {
                view.setImageBitmap(cached);
                if (callback != null) {
                    callback.onLoaded(cached);
                }
            } else {
                pool.execute(new CallbackLoadTask(upgraded, view, callback));
            }
        }
    }

    /**
     * Resolves a URL to a bitmap from the disk cache first, then the network; any exception,
     * rejected status or undecodable body yields null. It is called only from the pool tasks.
     */
    private Bitmap download(String url) {
        Bitmap bitmap = readDisk(url);
        if (bitmap == null) {
            HttpURLConnection conn = null;
            InputStream in = null;
            try {
                URL u = new URL(url);
                conn = (HttpURLConnection) u.openConnection();
                // Timeouts are in milliseconds: 8 seconds to connect and 12 seconds between reads.
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(12000);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36");
                conn.setRequestProperty("Referer", MusicShield.referer());
                conn.connect();
                // Codes 200 through 399 are accepted; anything else gives null without reading the
                // body.
                if (conn.getResponseCode() >= 200 && conn.getResponseCode() < 400) {
                    in = conn.getInputStream();
                    // Both the path and the pictype=url parameter must be present for the body to
                    // be treated as text.
                    if (url.indexOf("artistpicserver.kuwo.cn/pic.web") >= 0 && url.indexOf("pictype=url") >= 0) {
                        // This endpoint answers with the image URL as plain text
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buf = new byte[512];
                        int read;
                        // Reading stops at end of stream or once 4096 or more bytes are buffered,
                        // so a large unexpected body is not read in full.
                        while ((read = in.read(buf)) != -1 && bytes.size() < 4096) {
                            bytes.write(buf, 0, read);
                        }
                        // Decoded as UTF-8 and trimmed, so a trailing newline does not break the
                        // scheme check below.
                        String coverUrl = new String(bytes.toByteArray(), "UTF-8").trim();
                        try {
                            in.close();
                        } catch (Exception e) {
                            ;
                        }
                        in = null;
                        conn.disconnect();
                        // Nulling both references keeps the finally block from closing them a
                        // second time, since this branch returns from inside the try.
                        conn = null;
                        if (coverUrl.startsWith("http://") || coverUrl.startsWith("https://")) {
                            bitmap = downloadDirect(coverUrl);
                            if (bitmap != null) {
                                // Cached under the text endpoint's URL, not coverUrl, so the next
                                // call for the same endpoint is answered by readDisk without
                                // either request.
                                writeDisk(url, bitmap);
                            }
                            return bitmap;
                        } else {
                            // The body was not an absolute http or https URL, so there is no image
                            // to fetch.
                            return null;
                        }
                    } else {
                        // Returns null for a body that is not a decodable image; only non-null
                        // results reach the disk cache.
                        bitmap = BitmapFactory.decodeStream(in);
                        if (bitmap != null) {
                            writeDisk(url, bitmap);
                        }
                    }
                } else {
                    bitmap = null;
                }
            } catch (Exception e) {
                bitmap = null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        ;
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return bitmap;
    }

    /**
     * Fetches and decodes an image with the same timeouts and headers as download, but without the
     * disk cache or the text-endpoint handling; download uses it for the URL that endpoint
     * returns.
     */
    private Bitmap downloadDirect(String url) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(12000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36");
            conn.setRequestProperty("Referer", MusicShield.referer());
            conn.connect();
            Bitmap bitmap;
            if (conn.getResponseCode() >= 200 && conn.getResponseCode() < 400) {
                in = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(in);
            } else {
                bitmap = null;
            }
            return bitmap;
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    ;
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Names the cache file by the URL's hash code in unsigned hex, e.g. a hash of -1 gives
     * "ffffffff.jpg". Returns null when the disk cache is off or the URL is null.
     */
    private File diskFile(String url) {
        File file = null;
        if (diskDir != null && url != null) {
            file = new File(diskDir, Integer.toHexString(url.hashCode()) + ".jpg");
        }
        return file;
    }

    /**
     * Returns null on any miss; a file that exists but will not decode is deleted so it is not
     * tried again.
     */
    private Bitmap readDisk(String url) {
        File file = diskFile(url);
        if (file != null && file.isFile() && file.length() != 0) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    // Refreshing the timestamp on each hit makes trimDiskCache treat recently read
                    // files as new, giving least-recently-used eviction on disk.
                    file.setLastModified(System.currentTimeMillis());
                } else {
                    file.delete();
                }
                return bitmap;
            } catch (Exception e) {
                try {
                    file.delete();
                } catch (Exception e2) {
                    ;
                }
                return null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        ;
                    }
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Writes to a temporary file in the same directory and renames it into place, so readDisk
     * never sees a partly written file. Every successful write is followed by a trim check.
     */
    private void writeDisk(String url, Bitmap bitmap) {
        File file = diskFile(url);
        if (file == null || bitmap == null || bitmap.isRecycled()) {
            return;
        } else {
            FileOutputStream out = null;
            File tmp = null;
            try {
                tmp = File.createTempFile(file.getName(), ".tmp", diskDir);
                out = new FileOutputStream(tmp);
                // Re-encodes as JPEG at quality 90 whatever the source format was, matching the
                // ".jpg" name from diskFile.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
                out.close();
                out = null;
                // If the rename fails, the temporary file is deleted and nothing is cached.
                if (!tmp.renameTo(file)) {
                    tmp.delete();
                }
                trimDiskCache();
            } catch (Exception e) {
                try {
                    if (tmp != null) {
                        tmp.delete();
                    }
                } catch (Exception e2) {
                    ;
                }
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        ;
                    }
                }
            }
        }
    }

    /**
     * Deletes the files with the oldest modified times once the directory holds more than
     * MAX_DISK_ENTRIES.
     */
    private void trimDiskCache() {
        if (diskDir == null) {
            return;
        } else {
            File[] files = diskDir.listFiles();
            if (files != null && files.length > MAX_DISK_ENTRIES) {
                // Timestamps are read once up front, so the comparator sees fixed values even if a
                // file is touched during the sort.
                final Map<File, Long> stamps = new HashMap<File, Long>();
                for (File f : files) {
                    stamps.put(f, f.lastModified());
                }
                Arrays.sort(files, new FileModifiedComparator(stamps));
                // Deletes 16 beyond the limit, so the next 16 writes leave the directory at or
                // under it. For example, 81 files gives 81 - 80 + 16 = 17 deletions, leaving 64.
                int removeCount = files.length - MAX_DISK_ENTRIES + 16;
                for (int i = 0; i < removeCount; i++) {
                    try {
                        files[i].delete();
                    } catch (Exception e) {
                        ;
                    }
                }
            }
        }
    }

    /**
     * Interrupts running tasks and stops the pool; after this, any call that reaches pool.execute
     * is rejected by the executor.
     */
    public void shutdown() {
        pool.shutdownNow();
    }

    /**
     * Evicts the least recently accessed entry once more than MAX_MEM_ENTRIES are stored, given
     * the access-order flag passed as the third constructor argument.
     */
    static class LruBitmapCache extends LinkedHashMap<String, Bitmap> {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > MAX_MEM_ENTRIES;
        }

        LruBitmapCache(int i0, float f0, boolean b0) {
            super(i0, f0, b0);
        }
    }

    /**
     * Posted by loadBitmap when the URL is empty, so the callback still fires, with null, on the
     * main thread.
     */
    class EmptyResultNotifier implements Runnable {
        public void run() {
            callback.onLoaded(null);
        }

        private final Callback callback;

        EmptyResultNotifier(Callback c0) {
            callback = c0;
        }
    }

    /**
     * Delivers a memory hit to a loadBitmap callback on the main thread.
     */
    class CachedResultNotifier implements Runnable {
        public void run() {
            callback.onLoaded(cached);
        }

        private final Callback callback;
        private final Bitmap cached;

        CachedResultNotifier(Callback c0, Bitmap b0) {
            callback = c0;
            cached = b0;
        }
    }

    /**
     * Background part of loadBitmap: tries the 500 URL, then the same URL with 300, then with 120,
     * and posts whatever results, null included, to the callback.
     */
    class DownloadTask implements Runnable {
        @Override
        public void run() {
            Bitmap bitmap = loader.download(url);
            if (bitmap == null && url.indexOf("/500/") >= 0) {
                bitmap = loader.download(url.replace("/500/", "/300/"));
            }
            if (bitmap == null && url.indexOf("/500/") >= 0) {
                bitmap = loader.download(url.replace("/500/", "/120/"));
            }
            if (bitmap != null) {
                // Cached under the requested 500 URL even when a smaller fallback supplied the
                // image, so later requests for that URL get the smaller bitmap from memory.
                cache.put(url, bitmap);
            }
            loader.main.post(new DownloadResultNotifier(callback, bitmap));
        }

        private final Callback callback;
        private final String url;
        private final ImageLoader loader = ImageLoader.this;

        DownloadTask(String u0, Callback c0) {
            url = u0;
            callback = c0;
        }

        class DownloadResultNotifier implements Runnable {
            @Override
            public void run() {
                callback.onLoaded(result);
            }

            private final Callback callback;
            private final Bitmap result;

            DownloadResultNotifier(Callback c0, Bitmap b0) {
                callback = c0;
                result = b0;
            }
        }
    }

    /**
     * Background part of loadSmall: tries the 180 URL, then the large variant of the raw URL if it
     * differs, and caches any result under the 180 URL.
     */
    class SmallThumbnailTask implements Runnable {
        @Override
        public void run() {
            Bitmap bitmap = loader.download(url);
            if (bitmap == null) {
                String fallback = loader.upgrade(rawUrl);
                // For a URL with no size rewrite, thumbnail and upgrade both return it unchanged,
                // so the equality check skips a repeated identical download.
                if (fallback != null && fallback.length() > 0 && !fallback.equals(url)) {
                    bitmap = loader.download(fallback);
                }
            }
            if (bitmap != null) {
                cache.put(url, bitmap);
            }
            loader.main.post(new SmallThumbnailViewUpdater(view, url, bitmap));
        }

        private final String url;
        private final String rawUrl;
        private final ImageView view;
        private final ImageLoader loader = ImageLoader.this;

        SmallThumbnailTask(String u0, String r0, ImageView v0) {
            url = u0;
            rawUrl = r0;
            view = v0;
        }

        class SmallThumbnailViewUpdater implements Runnable {
            @Override
            public void run() {
                Object tag = view.getTag();
                // Applies the result only if the view is still waiting for this URL.
                if (tag != null && url.equals(tag.toString())) {
                    if (result != null) {
                        view.setImageBitmap(result);
                    } else {
                        // Clearing the tag on failure means the next loadSmall for this URL takes
                        // the full path again and retries the download instead of taking the
                        // tag-match shortcut.
                        view.setTag(null);
                    }
                }
            }

            private final ImageView view;
            private final String url;
            private final Bitmap result;

            SmallThumbnailViewUpdater(ImageView v0, String u0, Bitmap b0) {
                view = v0;
                url = u0;
                result = b0;
            }
        }
    }

    /**
     * Background part of loadMedium: tries the 300 URL, then its 180 variant, and caches any
     * result under the 300 URL.
     */
    class MediumThumbnailTask implements Runnable {
        @Override
        public void run() {
            Bitmap bitmap = loader.download(url);
            if (bitmap == null && url.indexOf("/300/") >= 0) {
                bitmap = loader.download(url.replace("/300/", "/180/"));
            }
            if (bitmap != null) {
                cache.put(url, bitmap);
            }
            loader.main.post(new MediumThumbnailViewUpdater(view, bitmap, url));
        }

        private final String url;
        private final ImageView view;
        private final ImageLoader loader = ImageLoader.this;

        MediumThumbnailTask(String u0, ImageView v0) {
            url = u0;
            view = v0;
        }

        class MediumThumbnailViewUpdater implements Runnable {
            @Override
            public void run() {
                Object tag = view.getTag();
                // A failure leaves the placeholder and the tag unchanged.
                if (result != null && tag != null && url.equals(tag.toString())) {
                    view.setImageBitmap(result);
                }
            }

            private final ImageView view;
            private final Bitmap result;
            private final String url;

            MediumThumbnailViewUpdater(ImageView v0, Bitmap b0, String u0) {
                view = v0;
                result = b0;
                url = u0;
            }
        }
    }

    /**
     * Background part of the three-argument load, with the same 500, 300, 120 fallback order as
     * DownloadTask.
     */
    class CallbackLoadTask implements Runnable {
        @Override
        public void run() {
            Bitmap bitmap = loader.download(url);
            if (bitmap == null && url.indexOf("/500/") >= 0) {
                bitmap = loader.download(url.replace("/500/", "/300/"));
            }
            if (bitmap == null && url.indexOf("/500/") >= 0) {
                bitmap = loader.download(url.replace("/500/", "/120/"));
            }
            if (bitmap != null) {
                cache.put(url, bitmap);
            }
            loader.main.post(new CallbackViewUpdater(view, bitmap, url, callback));
        }

        private final String url;
        private final ImageView view;
        private final Callback callback;
        private final ImageLoader loader = ImageLoader.this;

        CallbackLoadTask(String u0, ImageView v0, Callback c0) {
            url = u0;
            view = v0;
            callback = c0;
        }

        class CallbackViewUpdater implements Runnable {
            @Override
            public void run() {
                Object tag = view.getTag();
                // The callback runs only together with a successful update of the matching view,
                // so a failed or outdated request never invokes it.
                if (result != null && tag != null && url.equals(tag.toString())) {
                    view.setImageBitmap(result);
                    if (callback != null) {
                        callback.onLoaded(result);
                    }
                }
            }

            private final ImageView view;
            private final Bitmap result;
            private final String url;
            private final Callback callback;

            CallbackViewUpdater(ImageView v0, Bitmap b0, String u0, Callback c0) {
                view = v0;
                result = b0;
                url = u0;
                callback = c0;
            }
        }
    }

    /**
     * Orders files oldest first by the snapshot timestamps, so trimDiskCache deletes from the
     * front of the sorted array.
     */
    class FileModifiedComparator implements Comparator<File> {
        private final Map<File, Long> stamps;
        FileModifiedComparator(Map<File, Long> stamps) { this.stamps = stamps; }
        public int compare(File lhs, File rhs) {
            long l = stamps.get(lhs), r = stamps.get(rhs);
            // Returns -1, 0 or 1 from the long timestamps directly. Every file compared is present
            // in stamps because both come from the same listing.
            return l < r ? -1 : l == r ? 0 : 1;
        }
    }
}
