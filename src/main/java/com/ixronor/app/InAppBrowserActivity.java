/*
 * Runs an in-app WebView browser that loads an http(s) address from the launching intent, hands
 * app-scheme links to other apps, and sends file links to its own downloader. Every navigation
 * passes through handleNavigation. File links and WebView download events both reach
 * requestDownload, which asks for confirmation before startDownload launches a background
 * DownloadTask. The task streams the response into a .part file in the cache directory and reports
 * progress, success or failure back to the UI thread through small Runnables that each carry a
 * generation number. Bumping downloadGeneration on cancel, on a new download or on destroy makes
 * older tasks and their queued UI updates stop or do nothing.
 */
package com.ixronor.app;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipFile;

public class InAppBrowserActivity extends BaseActivity {
    private WebView webView;
    private ProgressBar pageProgress;
    private TextView title;
    private LinearLayout downloadPanel;
    private TextView downloadName;
    private TextView downloadStatus;
    private ProgressBar downloadProgress;
    private Button downloadAction;
    private Button downloadCancel;

    // Bumped to cancel or supersede a running download; tasks compare it with their own value.
    private volatile int downloadGeneration;
    /**
     * Holds only the most recent task; its liveness decides whether the cancel button cancels or
     * closes the panel.
     */
    private Thread downloadThread;
    /**
     * Stays null until a task succeeds; written by the worker thread and read later by
     * openDownloadedFile and onResume.
     */
    private File downloadedFile;
    /**
     * Starts as the hinted type from startDownload and is replaced by the server's Content-Type
     * when a download completes.
     */
    private String downloadedMimeType;
    /**
     * Set when opening an APK was diverted to the unknown-sources settings screen, so onResume can
     * retry the install after the user returns.
     */
    private boolean pendingInstallRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_browser);
        webView = (WebView) findViewById(R.id.webView);
        pageProgress = (ProgressBar) findViewById(R.id.progress);
        title = (TextView) findViewById(R.id.browserTitle);
        downloadPanel = (LinearLayout) findViewById(R.id.downloadPanel);
        downloadName = (TextView) findViewById(R.id.downloadName);
        downloadStatus = (TextView) findViewById(R.id.downloadStatus);
        downloadProgress = (ProgressBar) findViewById(R.id.downloadProgress);
        downloadAction = (Button) findViewById(R.id.downloadAction);
        downloadCancel = (Button) findViewById(R.id.downloadCancel);
        findViewById(R.id.back).setOnClickListener(new BackButtonListener());
        findViewById(R.id.openExternal).setOnClickListener(new OpenExternalButtonListener());
        downloadAction.setOnClickListener(new DownloadActionListener());
        downloadCancel.setOnClickListener(new DownloadCancelListener());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content access stay off, so pages cannot read local files or content URIs
        // through the WebView.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // The extended user agent is also what handleNavigation passes on to downloads started
        // from file links.
        settings.setUserAgentString(settings.getUserAgentString() + " TieXin/3.9.0");
        webView.setWebViewClient(new BrowserWebViewClient());
        webView.setWebChromeClient(new BrowserChromeClient());
        webView.setDownloadListener(new DownloadStartListener());
        String url = getIntent().getStringExtra("url");
        // Only http and https launch addresses are loaded; anything else, including a missing
        // extra, shows a toast and closes the screen.
        if (!isAllowed(url)) { Toast.makeText(this, "链接地址无效", Toast.LENGTH_LONG).show(); finish(); }
        else webView.loadUrl(ApiConfig.secureSiteUrl(url));
    }

    /**
     * Falls back to the launch address when the WebView has no current URL yet or it is not
     * http(s), e.g. before the first page has started.
     */
    private void openCurrentPageInBrowser() {
        String current = webView == null ? null : webView.getUrl();
        UiUtil.openExternalUrl(this, isAllowed(current) ? current : getIntent().getStringExtra("url"));
    }

    private boolean isAllowed(String url) {
        if (url == null) return false;
        String lower = url.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Returns true when the WebView must not load the URL itself. A null URL is blocked. The
     * listed app schemes and intent: URIs are handed to another app, non-http(s) URLs are refused,
     * and file-looking URLs open the download dialog. Only plain page loads return false.
     */
    private boolean handleNavigation(String url) {
        if (url == null) return true;
        String lower = url.toLowerCase();
        if (lower.startsWith("alipays:") || lower.startsWith("alipay:") || lower.startsWith("weixin:") || lower.startsWith("wechat:") || lower.startsWith("intent:")) {
            try {
                // An intent: URI is parsed into a full Intent, while the other schemes become a
                // plain ACTION_VIEW on the raw URI.
                Intent intent = lower.startsWith("intent:") ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Adding BROWSABLE and clearing component and selector limits the launch to
                // activities that accept browsable links, so the page cannot name a specific
                // component.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                startActivity(intent);
            } catch (Exception e) { Toast.makeText(this, "未检测到对应支付应用，请在网页中继续付款", Toast.LENGTH_LONG).show(); }
            return true;
        }
        if (!isAllowed(url)) { Toast.makeText(this, "只允许打开 HTTP/HTTPS 或支付应用链接", Toast.LENGTH_SHORT).show(); return true; }
        if (looksLikeDownload(url)) {
            // No Content-Disposition is known here, and a length of -1 makes the dialog leave out
            // the size line.
            requestDownload(url, webView.getSettings().getUserAgentString(), null, guessMimeType(url), -1L);
            return true;
        }
        return false;
    }

    private boolean looksLikeDownload(String url) {
        String lower = url == null ? "" : url.toLowerCase();
        int q = lower.indexOf('?');
        if (q >= 0) lower = lower.substring(0, q);
        int hash = lower.indexOf('#');
        if (hash >= 0) lower = lower.substring(0, hash);
        return lower.endsWith(".apk") || lower.endsWith(".zip") || lower.endsWith(".rar") ||
            lower.endsWith(".7z") || lower.endsWith(".pdf") || lower.endsWith(".doc") ||
            lower.endsWith(".docx") || lower.endsWith(".xls") || lower.endsWith(".xlsx") ||
            lower.endsWith(".ppt") || lower.endsWith(".pptx");
    }

    /**
     * The blob: check comes first only to give it its own message, since isAllowed would reject it
     * anyway. The guessed file name is sanitized before it is shown, so the dialog displays the
     * exact name that will be saved.
     */
    private void requestDownload(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
        if (url != null && url.toLowerCase().startsWith("blob:")) { Toast.makeText(this, "暂不支持网页生成的临时文件下载", Toast.LENGTH_LONG).show(); return; }
        if (!isAllowed(url)) { Toast.makeText(this, "下载地址无效", Toast.LENGTH_LONG).show(); return; }
        final String fileName = safeFileName(URLUtil.guessFileName(url, contentDisposition, mimeType));
        new AlertDialog.Builder(this).setTitle("下载文件").setMessage(fileName + (contentLength > 0 ? "\n大小：" + formatSize(contentLength) : ""))
            .setNegativeButton("取消", null).setPositiveButton("下载", new ConfirmDownloadListener(url, userAgent, fileName, mimeType, contentLength)).show();
    }

    private void startDownload(final String url, final String userAgent, final String fileName, final String mimeType, final long contentLength) {
        // A still-running task holds the current generation, so this bump alone makes it stale.
        // With generation 3 running, this raises it to 4, the next line gives the new task 5, and
        // the old task stops at its next chunk.
        if (downloadThread != null && downloadThread.isAlive()) { downloadGeneration++; Toast.makeText(this, "已取消上一个下载任务", Toast.LENGTH_SHORT).show(); }
        final int generation = ++downloadGeneration;
        downloadedFile = null;
        downloadedMimeType = mimeType;
        pendingInstallRequest = false;
        // The referer is read here on the UI thread, and the task only receives it as a string.
        final String referer = webView == null ? null : webView.getUrl();
        // A one-element holder that the task fills with the server's Content-Type, so the final
        // type outlives the request.
        final String[] effectiveMime = new String[] { mimeType };
        downloadPanel.setVisibility(View.VISIBLE);
        downloadName.setText(fileName);
        downloadStatus.setText("正在连接服务器…");
        // The bar stays indeterminate until the first progress update arrives from the task.
        downloadProgress.setIndeterminate(true);
        downloadProgress.setProgress(0);
        downloadAction.setVisibility(View.GONE);
        downloadCancel.setText("取消");
        downloadCancel.setEnabled(true);

        downloadThread = new Thread(new DownloadTask(fileName, url, userAgent, referer, contentLength, effectiveMime, generation));
        downloadThread.start();
    }

    /**
     * Called from the worker thread; the updater runs on the UI thread and drops itself if the
     * generation has moved on by then.
     */
    private void postDownloadProgress(final int generation, final long downloaded, final long total, final int percent) {
        runOnUiThread(new DownloadProgressUpdater(generation, percent, total, downloaded));
    }

    /**
     * Works only on a completed download. An APK on Android O or later without install permission
     * first opens the unknown-sources settings page, sets pendingInstallRequest and returns, and
     * onResume comes back here once permission is granted.
     */
    private void openDownloadedFile() {
        final File file = downloadedFile;
        if (file == null || !file.isFile()) { Toast.makeText(this, "下载文件不存在", Toast.LENGTH_LONG).show(); return; }
        boolean apk = isApk(file, downloadedMimeType);
        if (apk && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            pendingInstallRequest = true;
            Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            settings.setData(Uri.parse("package:" + getPackageName()));
            startActivity(settings);
            Toast.makeText(this, "请允许帖信社区安装未知应用，返回后会继续安装", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // Builds a content URI under the app's file authority with a "browser" segment plus
            // the file name, and the receiving app gets read access through the grant flag below.
            Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority("com.ixronor.app.updatefiles")
                .appendPath("browser").appendPath(file.getName()).build();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // APKs always use the package-archive type so the system installer handles them; other
            // files use effectiveMime, which replaces a missing or generic type with one guessed
            // from the extension.
            intent.setDataAndType(uri, apk ? "application/vnd.android.package-archive" : effectiveMime(file, downloadedMimeType));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
            // The flag is cleared only after the activity started without an exception.
            pendingInstallRequest = false;
        } catch (Exception e) { Toast.makeText(this, apk ? "无法打开系统安装界面：" + UiUtil.safe(e) : "没有应用可以打开此文件", Toast.LENGTH_LONG).show(); }
    }

    /**
     * Retries only when an install was deferred, the file still exists, and permission is now
     * granted (or the device is older than O). If the user returns without granting it, nothing
     * happens and the flag stays set.
     */
    @Override protected void onResume() {
        super.onResume();
        if (pendingInstallRequest && downloadedFile != null && downloadedFile.isFile() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls())) openDownloadedFile();
    }

    /**
     * A specific type is kept as given. An empty, null or application/octet-stream value falls
     * back to a guess from the file name, for example a generic type on "report.pdf" becomes
     * whatever MimeTypeMap maps "pdf" to.
     */
    private String effectiveMime(File file, String value) {
        if (value != null && value.length() > 0 && !"application/octet-stream".equalsIgnoreCase(value)) return value;
        String guessed = guessMimeType(file == null ? "" : file.getName());
        return guessed == null || guessed.length() == 0 ? "application/octet-stream" : guessed;
    }

    private String guessMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url == null ? "" : url);
        if (extension == null || extension.length() == 0) {
            int dot = url == null ? -1 : url.lastIndexOf('.');
            if (dot >= 0 && dot + 1 < url.length()) extension = url.substring(dot + 1);
        }
        if (extension == null || extension.length() == 0) return "application/octet-stream";
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return mime == null ? "application/octet-stream" : mime;
    }

    /**
     * Either a package-archive type or a ".apk" name is enough, in any letter case.
     */
    private boolean isApk(File file, String mime) {
        if (mime != null && "application/vnd.android.package-archive".equalsIgnoreCase(mime)) return true;
        return file != null && file.getName().toLowerCase().endsWith(".apk");
    }

    /**
     * Checks the content rather than the name: the file must open as a ZIP with a root
     * AndroidManifest.xml. Any error, such as an HTML page saved under an .apk name, gives false,
     * and the ZIP is always closed.
     */
    private boolean looksLikeApk(File file) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(file);
            return zip.getEntry("AndroidManifest.xml") != null;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (zip != null) try { zip.close(); } catch (Exception ignored) { }
        }
    }

    /**
     * Keeps existing files: if "a.pdf" is taken it tries "a(1).pdf" up to "a(999).pdf", then
     * returns "a_new.pdf" without checking it. A name without a dot, like "data", becomes
     * "data(1)".
     */
    private File uniqueFile(File directory, String name) {
        File target = new File(directory, name);
        if (!target.exists()) return target;
        String base = name;
        String ext = "";
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            base = name.substring(0, dot);
            ext = name.substring(dot);
        }
        for (int index = 1; index < 1000; index++) {
            target = new File(directory, base + "(" + index + ")" + ext);
            if (!target.exists()) return target;
        }
        return new File(directory, base + "_new" + ext);
    }

    /**
     * Null or blank names become "download.bin". Path separators and reserved characters become
     * underscores, and leading dots are stripped, so "../x.apk" becomes ".._x.apk" and then
     * "_x.apk". Names over 120 characters keep their first 100 characters plus the extension from
     * the last dot.
     */
    private String safeFileName(String name) {
        String safe = name == null ? "download.bin" : name.trim();
        safe = safe.replace('\\', '_').replace('/', '_').replace(':', '_').replace('*', '_')
            .replace('?', '_').replace('"', '_').replace('<', '_').replace('>', '_').replace('|', '_');
        while (safe.startsWith(".")) safe = safe.substring(1);
        if (safe.length() == 0) safe = "download.bin";
        if (safe.length() > 120) {
            int dot = safe.lastIndexOf('.');
            String ext = dot > 0 ? safe.substring(dot) : "";
            safe = safe.substring(0, Math.min(100, safe.length())) + ext;
        }
        return safe;
    }

    /**
     * Used only when renaming the part file fails. It copies in 16 KB chunks, closes both streams
     * even on error, and lets I/O exceptions reach the task's failure handling.
     */
    private void copyFile(File source, File target) throws Exception {
        InputStream in = new BufferedInputStream(new FileInputStream(source));
        OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
        try {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            out.flush();
        } finally {
            try { in.close(); } catch (Exception ignored) { }
            try { out.close(); } catch (Exception ignored) { }
        }
    }

    /**
     * Kilobytes are whole numbers and megabytes show one truncated decimal: 1023 gives "1023 B",
     * 1536 gives "1 KB", and 1572864 gives mb 1 with 524288 * 10 / 1048576 = 5, so "1.5 MB".
     */
    private String formatSize(long bytes) {
        if (bytes < 1024) return String.valueOf(bytes) + " B";
        if (bytes < 1024 * 1024) return String.valueOf(bytes / 1024) + " KB";
        long mb = bytes / (1024 * 1024);
        long d = (bytes % (1024 * 1024)) * 10 / (1024 * 1024);
        return String.valueOf(mb) + "." + String.valueOf(d) + " MB";
    }

    /**
     * Walks back through the WebView history first and closes the screen only when there is no
     * page left to return to.
     */
    private void goBack() {
        if (webView != null && webView.canGoBack()) webView.goBack(); else finish();
    }

    @Override public void onBackPressed() { goBack(); }

    @Override protected void onDestroy() {
        // The bump comes first so a running task stops at its next chunk and any queued progress,
        // completion or failure runnables do nothing.
        downloadGeneration++;
        if (webView != null) { webView.stopLoading(); webView.setDownloadListener(null); webView.setWebChromeClient(null); webView.setWebViewClient(null); webView.destroy(); }
        super.onDestroy();
    }

    class BackButtonListener implements android.view.View.OnClickListener {
        @Override public void onClick(android.view.View view) { goBack(); }
    }

    class OpenExternalButtonListener implements android.view.View.OnClickListener {
        @Override public void onClick(android.view.View view) { openCurrentPageInBrowser(); }
    }

    class DownloadActionListener implements android.view.View.OnClickListener {
        @Override public void onClick(android.view.View view) { openDownloadedFile(); }
    }

    /**
     * The same button cancels a live task or, once nothing is running, hides the panel.
     */
    class DownloadCancelListener implements android.view.View.OnClickListener {
        @Override public void onClick(android.view.View view) {
            if (downloadThread != null && downloadThread.isAlive()) {
                downloadGeneration++;
                // The cancelled task is already stale; forgetting it lets the next press close the panel.
                downloadThread = null;
                downloadStatus.setText("下载已取消");
                downloadProgress.setIndeterminate(false);
                downloadProgress.setProgress(0);
                downloadCancel.setText("关闭");
                downloadCancel.setEnabled(true);
                return;
            }
            // Reached after a finish, a failure or an earlier cancel.
            downloadPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Both shouldOverrideUrlLoading overloads go through handleNavigation, so the older
     * string-based and newer request-based callbacks behave the same.
     */
    class BrowserWebViewClient extends WebViewClient {
        @Override public void onPageStarted(WebView view, String url, Bitmap favicon) { pageProgress.setVisibility(View.VISIBLE); }
        @Override public void onPageFinished(WebView view, String url) { pageProgress.setVisibility(View.GONE); }
        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return handleNavigation(url); }
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return handleNavigation(request.getUrl().toString()); }
    }

    class BrowserChromeClient extends WebChromeClient {
        /**
         * Reaching 100 hides the bar here as well as in onPageFinished.
         */
        @Override public void onProgressChanged(WebView view, int value) { pageProgress.setProgress(value); pageProgress.setVisibility(value >= 100 ? View.GONE : View.VISIBLE); }
        /**
         * Empty titles are ignored so the previous title stays visible.
         */
        @Override public void onReceivedTitle(WebView view, String value) { if (value != null && value.length() > 0) title.setText(value); }
    }

    /**
     * Downloads reported by the WebView get the same validation and confirmation dialog as file
     * links caught in handleNavigation.
     */
    class DownloadStartListener implements DownloadListener {
        @Override public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            requestDownload(url, userAgent, contentDisposition, mimeType, contentLength);
        }
    }

    /**
     * Carries the dialog's arguments so the confirm button starts the download with the
     * already-sanitized file name.
     */
    class ConfirmDownloadListener implements DialogInterface.OnClickListener {
        private final String url;
        private final String userAgent;
        private final String fileName;
        private final String mimeType;
        private final long contentLength;

        ConfirmDownloadListener(String url, String userAgent, String fileName, String mimeType, long contentLength) {
            this.url = url;
            this.userAgent = userAgent;
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.contentLength = contentLength;
        }

        @Override public void onClick(DialogInterface dialog, int which) {
            startDownload(url, userAgent, fileName, mimeType, contentLength);
        }
    }

    /**
     * Runs on its own thread. Its generation is compared with downloadGeneration at several
     * points, and any mismatch ends the task without touching the UI.
     */
    class DownloadTask implements Runnable {
        private final String fileName;
        private final String address;
        private final String userAgent;
        private final String referer;
        private final long hintedLength;
        private final String[] resolvedMime;
        private final int generation;

        DownloadTask(String fileName, String address, String userAgent, String referer, long hintedLength, String[] resolvedMime, int generation) {
            this.fileName = fileName;
            this.address = address;
            this.userAgent = userAgent;
            this.referer = referer;
            this.hintedLength = hintedLength;
            this.resolvedMime = resolvedMime;
            this.generation = generation;
        }

        @Override public void run() {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        File partFile = null;
        try {
            // Files live in a subfolder of the app cache directory; a folder that is missing and
            // cannot be created fails the task.
            File dir = new File(getCacheDir(), "browser_downloads");
            if (!dir.exists() && !dir.mkdirs()) throw new Exception("无法创建下载目录");
            File target = uniqueFile(dir, fileName);
            // Bytes go to "<target>.part" and are renamed only after validation, so a half-written
            // file never shows up under the final name.
            partFile = new File(dir, target.getName() + ".part");
            if (partFile.exists()) partFile.delete();
            // The address goes through the same ApiConfig.secureSiteUrl call that onCreate uses
            // for the first page load.
            URL source = new URL(ApiConfig.secureSiteUrl(address));
            connection = (HttpURLConnection) source.openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(120000);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("User-Agent", userAgent == null || userAgent.length() == 0 ? "TieXin-Android/3.9.0" : userAgent);
            // Cookies come from the WebView's cookie store for the original address, so downloads
            // that need the page's login session still work.
            String cookies = CookieManager.getInstance().getCookie(address);
            if (cookies != null && cookies.length() > 0) connection.setRequestProperty("Cookie", cookies);
            if (referer != null && referer.length() > 0) connection.setRequestProperty("Referer", referer);
            int code = connection.getResponseCode();
            // Any status outside 2xx (the final one, since redirects are followed) fails with the
            // code in the message.
            if (code < 200 || code >= 300) throw new Exception("服务器返回 HTTP " + code);
            // A parsable Content-Length header replaces the hint; a missing or malformed header
            // keeps the hint, which may be -1.
            long total = hintedLength;
            String lengthText = connection.getHeaderField("Content-Length");
            if (lengthText != null && lengthText.trim().length() > 0) {
                try { total = Long.parseLong(lengthText.trim()); } catch (Exception ignored) { }
            }
            String type = connection.getContentType();
            // Parameters are dropped, so "application/pdf; charset=binary" becomes
            // "application/pdf"; an empty type keeps the previous value.
            if (type != null) {
                int semi = type.indexOf(';');
                String pure = semi >= 0 ? type.substring(0, semi) : type;
                pure = pure.trim();
                if (pure.length() > 0) resolvedMime[0] = pure;
            }
            in = new BufferedInputStream(connection.getInputStream());
            out = new BufferedOutputStream(new FileOutputStream(partFile));
            byte[] buffer = new byte[16384];
            long downloaded = 0L;
            int lastPercent = -1;
            while (true) {
                int read = in.read(buffer);
                if (read == -1) break;
                // The check runs after each read and before the write, so a cancel is noticed when
                // the next chunk arrives, which can take up to the read timeout.
                if (generation != downloadGeneration) throw new DownloadCancelledException();
                out.write(buffer, 0, read);
                downloaded += read;
                // Progress is posted only when the whole percent changes, at most 101 times. With
                // a total of 2,000,000, the first 16,384 bytes give 0%. Clamping covers servers
                // that send more than the announced length.
                if (total > 0L) {
                    int percent = (int) (downloaded * 100L / total);
                    if (percent < 0) percent = 0;
                    if (percent > 100) percent = 100;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        postDownloadProgress(generation, downloaded, total, percent);
                    }
                } else {
                    // With no known length, every chunk posts -1 markers so the panel shows only
                    // the byte count.
                    postDownloadProgress(generation, downloaded, -1L, -1);
                }
            }
            // Both streams are closed before the checks so the part file has its final length and
            // can be renamed.
            out.flush();
            try { out.close(); } catch (Exception ignored) { }
            out = null;
            try { in.close(); } catch (Exception ignored) { }
            in = null;
            if (generation != downloadGeneration) throw new DownloadCancelledException();
            if (!partFile.isFile() || partFile.length() <= 0L) throw new Exception("下载文件为空");
            // The APK check uses the target name and the server type, then confirms the bytes are
            // really a package.
            if (isApk(target, resolvedMime[0]) && !looksLikeApk(partFile)) throw new Exception("下载内容不是有效的 APK 安装包");
            if (target.exists()) target.delete();
            // The rename can fail, so the fallback copies the file and then removes the part file.
            if (!partFile.renameTo(target)) {
                copyFile(partFile, target);
                partFile.delete();
            }
            // Checked again because the copy may have taken a while; a cancelled task must not
            // publish its result.
            if (generation != downloadGeneration) throw new DownloadCancelledException();
            // These shared fields are written from the worker thread, and openDownloadedFile reads
            // them later on the UI thread.
            downloadedFile = target;
            downloadedMimeType = resolvedMime[0];
            final String finalMime = resolvedMime[0];
            final long completedSize = target.length();
            final File completedFile = target;
            runOnUiThread(new DownloadCompleteNotifier(generation, completedSize, completedFile, finalMime));
        } catch (DownloadCancelledException ignored) {
            if (partFile != null) partFile.delete();
        } catch (Exception error) {
            if (partFile != null) partFile.delete();
            // Failures from a stale task are dropped silently so they cannot overwrite a newer
            // task's status.
            if (generation != downloadGeneration) return;
            final Exception finalError = error;
            runOnUiThread(new DownloadFailureNotifier(generation, finalError));
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) { }
            if (out != null) try { out.close(); } catch (Exception ignored) { }
            if (connection != null) connection.disconnect();
        }
        }

        class DownloadCompleteNotifier implements Runnable {
            private final int generation;
            private final long completedSize;
            private final File target;
            private final String completedMime;

            DownloadCompleteNotifier(int generation, long completedSize, File target, String completedMime) {
                this.generation = generation;
                this.completedSize = completedSize;
                this.target = target;
                this.completedMime = completedMime;
            }

            /**
             * Rechecks the generation on the UI thread because a cancel may have happened after
             * this was queued. The action button reads "install" for APKs and "open" otherwise.
             */
            @Override public void run() {
                if (generation != downloadGeneration) return;
                downloadProgress.setIndeterminate(false);
                downloadProgress.setProgress(100);
                downloadStatus.setText("下载完成 · " + formatSize(completedSize));
                downloadAction.setText(isApk(target, completedMime) ? "安装" : "打开");
                downloadAction.setVisibility(View.VISIBLE);
                downloadCancel.setText("关闭");
                downloadCancel.setEnabled(true);
                Toast.makeText(InAppBrowserActivity.this, "文件下载完成", Toast.LENGTH_SHORT).show();
            }
        }

        class DownloadFailureNotifier implements Runnable {
            private final int generation;
            private final Exception error;

            DownloadFailureNotifier(int generation, Exception error) {
                this.generation = generation;
                this.error = error;
            }

            @Override public void run() {
                // Same staleness check as the other notifiers; a live failure hides the action
                // button and turns cancel into close.
                if (generation != downloadGeneration) return;
                downloadStatus.setText("下载失败：" + UiUtil.safe(error));
                downloadProgress.setIndeterminate(false);
                downloadProgress.setProgress(0);
                downloadAction.setVisibility(View.GONE);
                downloadCancel.setText("关闭");
                downloadCancel.setEnabled(true);
                Toast.makeText(InAppBrowserActivity.this, "下载失败：" + UiUtil.safe(error), Toast.LENGTH_LONG).show();
            }
        }
    }

    class DownloadProgressUpdater implements Runnable {
        private final int generation;
        private final int percent;
        private final long total;
        private final long downloaded;

        DownloadProgressUpdater(int generation, int percent, long total, long downloaded) {
            this.generation = generation;
            this.percent = percent;
            this.total = total;
            this.downloaded = downloaded;
        }

        /**
         * A known percent and total give a determinate bar with "done / total · percent";
         * otherwise the bar spins and shows only the bytes received.
         */
        @Override public void run() {
            if (generation != downloadGeneration) return;
            if (percent >= 0 && total > 0L) {
                downloadProgress.setIndeterminate(false);
                downloadProgress.setProgress(percent);
                downloadStatus.setText(formatSize(downloaded) + " / " + formatSize(total) + " · " + percent + "%");
            } else {
                downloadProgress.setIndeterminate(true);
                downloadStatus.setText(formatSize(downloaded) + " · 正在下载");
            }
        }
    }

    /**
     * Used only for control flow inside DownloadTask.run, so a cancel skips the failure message.
     */
    private static final class DownloadCancelledException extends Exception {
        private static final long serialVersionUID = 1L;
    }
}
