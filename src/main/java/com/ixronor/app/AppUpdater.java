/*
 * Checks the server for updates and carries one through to installation. A check first asks for a
 * hot-update patch matching the current version code and installed patch version, and passes any
 * available patch to HotUpdateManager. Only if there is none does it fetch full APK update info
 * and offer a dialog when the remote version code is higher. Accepting the dialog downloads the
 * APK on a background thread into the cache directory, optionally checks its SHA-256, stores it in
 * the static pending fields and then starts the system installer. The static checking flag keeps
 * checks from overlapping, and the pending fields let resumePendingInstall restart installation
 * after the user grants install permission.
 */
package com.ixronor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixronor.app.hotupdate.HotUpdateManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

public final class AppUpdater {
    /**
     * Set on the calling thread and cleared inside a UI-thread runnable on each outcome of the
     * worker thread (hot update, APK info, or exception), so a new check can start once the
     * previous one reports back.
     */
    private static boolean checking = false;
    /**
     * Filled only after a download fully succeeds. Read by openInstaller and resumePendingInstall,
     * and cleared by clearPending after a non-forced install is launched.
     */
    private static File pendingApk = null;
    private static JSONObject pendingInfo = null;
    /**
     * When true, the pending APK is kept after the installer opens, so resumePendingInstall can
     * reopen the installer if the user backs out of a mandatory update.
     */
    private static boolean pendingForce = false;

    /**
     * All state and behaviour are static, so no instance is ever needed.
     */
    AppUpdater() {}

    /**
     * Background check: it shows nothing unless an update is found.
     */
    public static void check(Activity activity) {
        checkInternal(activity, false);
    }

    /**
     * User-started check: it also reports in-progress, up-to-date and failure states with toasts.
     */
    public static void checkNow(Activity activity) {
        checkInternal(activity, true);
    }

    private static void checkInternal(final Activity activity, final boolean userInitiated) {
        if (activity == null || activity.isFinishing()) return;
        // A second request while a check is running only shows a toast for user-initiated calls
        // and never starts another thread.
        if (checking) {
            if (userInitiated) Toast.makeText(activity, "\u6b63\u5728\u68c0\u67e5\u66f4\u65b0\u2026", Toast.LENGTH_SHORT).show();
            return;
        }
        checking = true;
        if (userInitiated) Toast.makeText(activity, "\u6b63\u5728\u68c0\u67e5\u66f4\u65b0\u2026", Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject hotInfo = null;
                    // Any failure of the hot-update query is swallowed, so it falls through to the
                    // full APK check instead of reporting an error.
                    try {
                        hotInfo = ApiClient.get("hot_update.php?app_version_code=" + BuildConfig.VERSION_CODE + "&patch_version=" + HotUpdateManager.getInstalledPatchVersion(activity), null);
                    } catch (Exception ignored) {}
                    // A hot update takes priority; when one is available, the APK update endpoint
                    // is not queried at all.
                    if (hotInfo != null && HotUpdateManager.isUpdateAvailable(activity, hotInfo)) {
                        final JSONObject readyHotUpdate = hotInfo;
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                checking = false;
                                if (!activity.isFinishing()) HotUpdateManager.showUpdate(activity, readyHotUpdate);
                            }
                        });
                        return;
                    }
                    // Unlike the hot-update query, an exception here reaches the outer catch and
                    // is reported only for user-initiated checks.
                    final JSONObject info = ApiClient.get("app_update.php", null);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            checking = false;
                            if (activity.isFinishing()) return;
                            long remote = info.optLong("version_code", 0L);
                            boolean available = info.optBoolean("apk_available");
                            // A missing or non-positive version_code is treated as the current
                            // version, so it can never trigger an update.
                            if (remote <= 0L) {
                                remote = BuildConfig.VERSION_CODE;
                            }
                            // An absent apk_available key counts as available, but an explicit
                            // false suppresses the dialog. For example, with version_code 42 on
                            // build 40, no key shows the dialog, while apk_available false falls
                            // through to the up-to-date toast.
                            if (available || !info.has("apk_available")) {
                                if (remote > BuildConfig.VERSION_CODE) {
                                    showUpdate(activity, info);
                                    return;
                                }
                            }
                            if (userInitiated) {
                                Toast.makeText(activity, "\u5f53\u524d\u5df2\u662f\u6700\u65b0\u7248\u672c " + BuildConfig.VERSION_NAME + "\uff08\u70ed\u66f4\u65b0 " + HotUpdateManager.getInstalledPatchVersion(activity) + "\uff09", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (final Exception error) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            checking = false;
                            if (userInitiated && !activity.isFinishing()) Toast.makeText(activity, "\u68c0\u67e5\u66f4\u65b0\u5931\u8d25\uff1a" + UiUtil.safe(error), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    private static void showUpdate(final Activity activity, final JSONObject info) {
        // force_update defaults to true when the key is absent. A forced dialog gets no negative
        // button and cannot be dismissed with back, so the only way out is the update button.
        final boolean force = info.has("force_update") ? info.optBoolean("force_update") : true;
        String versionName = info.optString("version_name");
        // With an empty version_name, the title shows the numeric version_code instead.
        if (versionName == null || versionName.length() == 0) versionName = String.valueOf(info.optLong("version_code", 0L));
        String message = info.optString("message");
        if (message == null || message.length() == 0) message = "\u53d1\u73b0\u65b0\u7248\u672c\uff0c\u8bf7\u66f4\u65b0\u540e\u7ee7\u7eed\u4f7f\u7528\u3002";
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("\u53d1\u73b0\u65b0\u7248\u672c " + versionName).setMessage(message).setPositiveButton("\u7acb\u5373\u66f4\u65b0", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                download(activity, info, force);
            }
        });
        if (!force) builder.setNegativeButton("\u7a0d\u540e", null);
        AlertDialog dialog = builder.create();
        dialog.setCancelable(!force);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Builds a progress dialog, then streams the APK from the URL that ApiConfig.appApkUrl
     * resolves from apk_url, updating the dialog from the worker thread through runOnUiThread.
     */
    private static void download(final Activity activity, final JSONObject info, final boolean force) {
        final String url = ApiConfig.appApkUrl(info.optString("apk_url"));

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = UiUtil.dp(activity, 22);
        body.setPadding(pad, UiUtil.dp(activity, 8), pad, 0);
        final ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        body.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtil.dp(activity, 24)));
        final TextView status = UiUtil.text(activity, "\u6b63\u5728\u8fde\u63a5\u670d\u52a1\u5668\u2026", 13, activity.getResources().getColor(R.color.muted));
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, UiUtil.dp(activity, 10), 0, 0);
        body.addView(status);

        final AlertDialog progressDialog = new AlertDialog.Builder(activity).setTitle("\u6b63\u5728\u4e0b\u8f7d\u66f4\u65b0").setView(body).create();
        // The progress dialog can be cancelled only for non-forced updates, matching the update
        // dialog.
        progressDialog.setCancelable(!force);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection connection = null;
                InputStream input = null;
                OutputStream output = null;
                try {
                    File updateDir = new File(activity.getCacheDir(), "updates");
                    // Download always goes to the fixed path cache/updates/app.apk. Any previous
                    // file is deleted first, and failure to create the directory or delete the old
                    // file aborts with an exception.
                    if (!updateDir.exists() && !updateDir.mkdirs()) throw new Exception("\u65e0\u6cd5\u521b\u5efa\u66f4\u65b0\u76ee\u5f55");
                    File apk = new File(updateDir, "app.apk");
                    if (apk.exists() && !apk.delete()) throw new Exception("\u65e0\u6cd5\u6e05\u7406\u65e7\u5b89\u88c5\u5305");
                    URL apkUrl = new URL(url);
                    connection = (HttpURLConnection) apkUrl.openConnection();
                    connection.setConnectTimeout(20000);
                    connection.setReadTimeout(120000);
                    connection.setUseCaches(false);
                    connection.setInstanceFollowRedirects(true);
                    connection.setRequestProperty("Accept", "application/vnd.android.package-archive,application/octet-stream,*/*");
                    connection.setRequestProperty("User-Agent", "TieXin-Android/" + BuildConfig.VERSION_NAME);
                    // Any status outside 2xx aborts before a file is created.
                    int code = connection.getResponseCode();
                    if (code < 200 || code >= 300) throw new Exception("\u670d\u52a1\u5668\u8fd4\u56de HTTP " + code);
                    // total stays -1 when Content-Length is missing or unparsable, which selects
                    // the indeterminate progress branch below.
                    long total = -1L;
                    String length = connection.getHeaderField("Content-Length");
                    if (length != null && length.length() > 0) {
                        try { total = Long.parseLong(length.trim()); } catch (Exception ignored) {}
                    }
                    input = new BufferedInputStream(connection.getInputStream());
                    output = new BufferedOutputStream(new FileOutputStream(apk));
                    byte[] buffer = new byte[16384];
                    long downloaded = 0L;
                    int lastPercent = -1;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                        downloaded += read;
                        if (total > 0) {
                            // The multiply is done in long before dividing to avoid overflow on
                            // large files. For example, 5,000,000 of 20,000,000 bytes gives 25.
                            // The clamp holds the value to 0..100 if more bytes arrive than
                            // declared.
                            int percent = (int) ((downloaded * 100L) / total);
                            if (percent < 0) percent = 0;
                            if (percent > 100) percent = 100;
                            // Posting only when the percentage changes limits UI updates to about
                            // 101 for a known length.
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                final int shownPercent = percent;
                                final long current = downloaded;
                                final long full = total;
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        progressBar.setIndeterminate(false);
                                        progressBar.setProgress(shownPercent);
                                        status.setText(formatSize(current) + " / " + formatSize(full) + " \u00b7 " + shownPercent + "%");
                                    }
                                });
                            }
                        } else {
                            // With unknown length, every buffer read posts an update showing the
                            // byte count so far.
                            final long current = downloaded;
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    progressBar.setIndeterminate(true);
                                    status.setText(formatSize(current) + " \u00b7 \u6b63\u5728\u4e0b\u8f7d");
                                }
                            });
                        }
                    }
                    // Flushing before the size check ensures buffered bytes have reached the file.
                    output.flush();
                    if (!apk.isFile() || apk.length() <= 0L) throw new Exception("\u4e0b\u8f7d\u5230\u7684\u5b89\u88c5\u5305\u4e3a\u7a7a");
                    String expectedSha = info.optString("apk_sha256");
                    // Verification runs only when apk_sha256 is non-blank. The comparison trims it
                    // and ignores case against the lowercase hex digest, and a mismatched file is
                    // deleted before failing.
                    if (expectedSha != null && expectedSha.trim().length() > 0) {
                        String actualSha = sha256(apk);
                        if (!expectedSha.trim().equalsIgnoreCase(actualSha)) {
                            apk.delete();
                            throw new Exception("\u5b89\u88c5\u5305\u6821\u9a8c\u5931\u8d25");
                        }
                    }
                    // Pending fields are written on the worker thread before openInstaller is
                    // posted to the UI thread, which then reads them.
                    pendingApk = apk;
                    pendingInfo = info;
                    pendingForce = force;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                            openInstaller(activity);
                        }
                    });
                } catch (final Exception error) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                            Toast.makeText(activity, "\u66f4\u65b0\u4e0b\u8f7d\u5931\u8d25\uff1a" + UiUtil.safe(error), Toast.LENGTH_LONG).show();
                            // For a forced update, a failed download reopens the mandatory dialog
                            // so the user has to retry.
                            if (force) showUpdate(activity, info);
                        }
                    });
                } finally {
                    // Streams are closed and the connection released whether the download
                    // succeeded or failed; close errors are ignored.
                    try { if (input != null) input.close(); } catch (Exception ignored) {}
                    try { if (output != null) output.close(); } catch (Exception ignored) {}
                    if (connection != null) connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Reopens the installer for a pending APK only if install permission is now granted. It
     * returns silently otherwise, so it never sends the user back to the settings screen on its
     * own.
     */
    public static void resumePendingInstall(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        if (pendingApk == null || !pendingApk.isFile()) return;
        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) return;
        openInstaller(activity);
    }

    private static void openInstaller(Activity activity) {
        if (pendingApk == null || !pendingApk.isFile()) return;
        try {
            // On API 26 and later, without permission to install packages, it opens this app's
            // unknown-sources settings page and returns. Pending data is kept so
            // resumePendingInstall can continue afterwards.
            if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
                Intent allow = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                allow.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(allow);
                Toast.makeText(activity, "\u8bf7\u5141\u8bb8\u5e16\u4fe1\u793e\u533a\u5b89\u88c5\u672a\u77e5\u5e94\u7528\uff0c\u8fd4\u56de\u540e\u4f1a\u7ee7\u7eed\u5b89\u88c5", Toast.LENGTH_LONG).show();
                return;
            }
            // The URI is fixed and names app.apk, the same file name that download writes. The
            // read-permission flag lets the installer open it.
            Uri contentUri = Uri.parse("content://com.ixronor.app.updatefiles/app.apk");
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(contentUri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(install);
            // Non-forced updates forget the APK once the installer is launched; forced ones keep
            // it for a possible retry.
            if (!pendingForce) clearPending();
        } catch (Exception error) {
            Toast.makeText(activity, "\u65e0\u6cd5\u6253\u5f00\u7cfb\u7edf\u5b89\u88c5\u754c\u9762\uff1a" + UiUtil.safe(error), Toast.LENGTH_LONG).show();
            // When the installer cannot be started for a forced update, the update dialog
            // reappears.
            if (pendingForce && pendingInfo != null) showUpdate(activity, pendingInfo);
        }
    }

    private static void clearPending() {
        pendingApk = null;
        pendingInfo = null;
        pendingForce = false;
    }

    /**
     * Hashes the file in 16 KB chunks and hex-encodes the digest as 64 lowercase characters.
     * Values below 16 get a leading zero, so byte 0x0a becomes "0a" rather than "a".
     */
    private static String sha256(File file) throws Exception {
        InputStream input = new BufferedInputStream(new FileInputStream(file));
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[16384];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
            byte[] bytes = digest.digest();
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                int value = bytes[i] & 0xff;
                if (value < 16) out.append('0');
                out.append(Integer.toHexString(value));
            }
            return out.toString();
        } finally {
            try { input.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Uses integer division throughout, and megabytes show one truncated decimal. For example,
     * 1,572,864 gives 1 MB plus 524,288 × 10 / 1,048,576 = 5, so "1.5 MB", while 1536 gives "1
     * KB".
     */
    private static String formatSize(long value) {
        if (value < 1024L) return value + " B";
        if (value < 1024L * 1024L) return value / 1024L + " KB";
        return value / (1024L * 1024L) + "." + ((value % (1024L * 1024L) * 10L / (1024L * 1024L))) + " MB";
    }
}
