/*
 * Loads poster images into ImageView objects through three lookups: an in-memory LRU map of
 * decoded bitmaps checked on the calling thread, then a file cache under the app cache directory,
 * then an HTTP download. ImageFetchTask runs the last two on a four-thread pool. Each request tags
 * the view, and the optional spinner, with its URL. Results are posted back to the main thread,
 * where show and finish apply them only if those tags still hold that URL, so a reused view never
 * gets an older image. Downloads are decoded downsampled to RGB_565, saved to disk only when they
 * decode, and the disk folder is trimmed by file age.
 */
package com.ixronor.app.cinema;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageLoader {
    /**
     * At most four fetches run at once; further requests wait in the pool's queue.
     */
    private static final ExecutorService NETWORK = Executors.newFixedThreadPool(4);
    /**
     * Worker results go through this main-looper handler because Android views may only be touched
     * on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Shared between the UI thread (get) and worker threads (put). The synchronized wrapper
     * matters even for get, because an access-ordered LinkedHashMap reorders its entries on every
     * lookup.
     */
    private static final Map<String, Bitmap> MEMORY = Collections.synchronizedMap(new LruBitmapCache(24, 0.75f, true));

    ImageLoader() {
    }

    public static void load(ImageView target, String url) {
        load(target, null, url);
    }

    /**
     * Touches the views directly, so it runs on the main thread. The URL tag set first is what
     * later async results are checked against, and the placeholder background stays until a bitmap
     * is shown.
     */
    public static void load(ImageView target, ProgressBar loader, String url) {
        target.setTag(url);
        target.setImageDrawable(null);
        target.setBackgroundColor(Color.rgb(232, 239, 241));
        if (loader != null) {
            loader.setTag(url);
            loader.setVisibility(View.VISIBLE);
        }
        // For a null or empty URL the spinner is hidden and the placeholder kept; nothing is
        // fetched.
        if (url == null || url.length() == 0) {
            if (loader != null) {
                loader.setVisibility(View.GONE);
            }
            return;
        }

        Bitmap cached = MEMORY.get(url);
        // A memory hit is shown synchronously and skips the pool.
        if (cached != null && !cached.isRecycled()) {
            show(target, loader, url, cached);
            return;
        }
        NETWORK.execute(new ImageFetchTask(target, url, loader));
    }

    private static void show(ImageView target, ProgressBar loader, String url, Bitmap bitmap) {
        // Drops the result if the view has since been bound to another URL.
        if (url.equals(target.getTag())) {
            target.setBackgroundColor(Color.TRANSPARENT);
            target.setImageBitmap(bitmap);
            finish(target, loader, url);
        }
    }

    private static void finish(ImageView target, ProgressBar loader, String url) {
        // The spinner is hidden only when both the view and the spinner still belong to this URL,
        // since either may have been reused for a newer request.
        if (url.equals(target.getTag()) && loader != null && url.equals(loader.getTag())) {
            loader.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the folder on demand. The file name combines the URL's hash code in hex with the
     * URL's length, so a 42-character URL becomes "<hash>_42.img".
     */
    private static File cacheFile(ImageView target, String url) {
        File folder = new File(target.getContext().getCacheDir(), "poster_cache");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return new File(folder, Integer.toHexString(url.hashCode()) + "_" + url.length() + ".img");
    }

    private static byte[] download(String url) throws Exception {
        HttpURLConnection connection = null;
        BufferedInputStream input = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connect timeout is 8 s and read timeout 12 s; a timeout throws, and the caller
            // treats that as a failed load.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AuroraCinema/2.1");
            input = new BufferedInputStream(connection.getInputStream());
            // The whole body is buffered in memory so the same bytes can be both decoded and
            // written to disk.
            return read(input);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Bitmap decodeBytes(byte[] bytes) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the dimensions, without allocating pixels, to pick the sample
        // size for the real decode. If the data is not an image, the dimensions come back as -1,
        // the sample stays 1 and the second decode returns null.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        BitmapFactory.Options options = options(bounds.outWidth, bounds.outHeight);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    private static Bitmap decodeFile(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Uses the same two-pass decode as decodeBytes, reading the file twice.
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        BitmapFactory.Options options = options(bounds.outWidth, bounds.outHeight);
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    // Halves the sample size until the image fits within 480x680.
    private static BitmapFactory.Options options(int width, int height) {
        // The sample grows only in powers of two. For example, 1920x1080 tries 1 (1920 > 480),
        // then 2 (960 > 480), then 4, which gives 480x270 within both limits, so inSampleSize
        // becomes 4.
        int sample = 1;
        while (width / sample > 480 || height / sample > 680) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        // RGB_565 uses two bytes per pixel instead of four and drops alpha, halving the memory of
        // each cached bitmap.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return options;
    }

    private static void save(File file, byte[] bytes) throws Exception {
        FileOutputStream output = null;
        try {
            // Overwrites any existing file at that path.
            output = new FileOutputStream(file);
            output.write(bytes);
            output.flush();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    // Once more than 120 files are cached, deletes the oldest down to 100.
    private static void trim(File folder) {
        File[] files = folder.listFiles();
        // listFiles returns null when the folder cannot be read.
        if (files == null || files.length <= 120) {
            return;
        }
        // Sorting puts the oldest lastModified first, so the first entries are the ones deleted;
        // with 125 files, the 25 oldest go and 100 remain.
        Arrays.sort(files, new FileAgeComparator());
        int candidates = files.length - 100;
        for (int i = 0; i < candidates; i++) {
            files[i].delete();
        }
    }

    private static byte[] read(BufferedInputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream(32768);
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 at the end of the stream; a count of zero just writes nothing.
        while ((count = input.read(buffer)) >= 0) {
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * Runs on the pool. It tries the disk cache, falls back to the network, then hands the outcome
     * to the main thread through one of its two nested tasks.
     */
    static class ImageFetchTask implements Runnable {
        private final ImageView target;
        private final String url;
        private final ProgressBar loader;

        ImageFetchTask(ImageView target, String url, ProgressBar loader) {
            this.target = target;
            this.url = url;
            this.loader = loader;
        }

        @Override
        public void run() {
            Bitmap decoded = null;
            File file = cacheFile(target, url);
            try {
                if (file.isFile() && file.length() > 0) {
                    decoded = decodeFile(file);
                    // A cached file that no longer decodes is deleted, so the network is tried
                    // instead and a fresh copy saved.
                    if (decoded == null) {
                        file.delete();
                    } else {
                        // Touching the timestamp on a hit makes trim treat the file as recently
                        // used, so the disk cache evicts by last use rather than by download time.
                        file.setLastModified(System.currentTimeMillis());
                    }
                }
                if (decoded == null) {
                    byte[] bytes = download(url);
                    decoded = decodeBytes(bytes);
                    if (decoded != null) {
                        // Only bytes that decoded are written, so the disk never keeps a response
                        // that is not an image.
                        save(file, bytes);
                        trim(file.getParentFile());
                    }
                }
            } catch (Exception ignored) {
            }
            // If saving throws after a successful decode, the bitmap is still shown. A failed
            // download or decode leaves decoded null, so only the spinner is hidden.
            if (decoded != null) {
                // Cached under the URL even if the view has moved on, so a later load of the same
                // URL is a memory hit.
                MEMORY.put(url, decoded);
                MAIN.post(new ShowBitmapTask(target, loader, url, decoded));
            } else {
                // On failure the spinner is hidden but the placeholder background stays.
                MAIN.post(new FinishLoadTask(target, loader, url));
            }
        }

        class ShowBitmapTask implements Runnable {
            private final ImageView target;
            private final ProgressBar loader;
            private final String url;
            private final Bitmap bitmap;

            ShowBitmapTask(ImageView target, ProgressBar loader, String url, Bitmap bitmap) {
                this.target = target;
                this.loader = loader;
                this.url = url;
                this.bitmap = bitmap;
            }

            @Override
            public void run() {
                show(target, loader, url, bitmap);
            }
        }

        class FinishLoadTask implements Runnable {
            private final ImageView target;
            private final ProgressBar loader;
            private final String url;

            FinishLoadTask(ImageView target, ProgressBar loader, String url) {
                this.target = target;
                this.loader = loader;
                this.url = url;
            }

            @Override
            public void run() {
                finish(target, loader, url);
            }
        }
    }

    /**
     * Orders files by ascending lastModified, using explicit comparisons rather than subtracting
     * the two long values.
     */
    static class FileAgeComparator implements Comparator<File> {
        @Override
        public int compare(File left, File right) {
            return left.lastModified() < right.lastModified() ? -1 : (left.lastModified() > right.lastModified() ? 1 : 0);
        }
    }

    /**
     * With accessOrder true, each lookup moves its entry to the end, so removeEldestEntry drops
     * the least recently used bitmap once a put takes the size past 24. That limit is fixed here,
     * whatever initial capacity is passed in.
     */
    static class LruBitmapCache extends LinkedHashMap<String, Bitmap> {
        LruBitmapCache(int initial, float load, boolean accessOrder) {
            super(initial, load, accessOrder);
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > 24;
        }
    }
}
