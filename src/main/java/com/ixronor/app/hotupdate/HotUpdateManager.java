/*
 * Downloads, verifies, installs and loads signed patch packages at runtime, and rolls them back
 * when they fail to boot. For a new update, isUpdateAvailable and showUpdate lead to download,
 * whose background PackageDownloader fetches a zip into staging, and installDownloadedPackage
 * extracts and checks it, then moves it to patches/<version> and marks it pending. On the next
 * launch install re-validates the active patch and counts unconfirmed boots, then applyPatch
 * injects resources, dex and native paths and calls the patch entry; onApplicationCreated confirms
 * the boot 12 seconds later. Version numbers and boot flags live in one SharedPreferences file,
 * while the loaded runtime, entry and resource APK sit in static fields that rollback and
 * disableAllPatches reset.
 */
package com.ixronor.app.hotupdate;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.loader.ResourcesLoader;
import android.content.res.loader.ResourcesProvider;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixronor.app.ApiConfig;
import com.ixronor.app.BuildConfig;
import com.ixronor.app.R;
import com.ixronor.app.UiUtil;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HotUpdateManager {
    /**
     * Preference file and keys. active_version is the patch in use (0 means none),
     * previous_version the one to fall back to, and highest_version the largest ever installed.
     * pending_validation and the three boot_ keys track whether a freshly installed patch has
     * survived a launch.
     */
    private static final String PREFS = "tiexin_hot_update";
    private static final String KEY_ACTIVE = "active_version";
    private static final String KEY_PREVIOUS = "previous_version";
    private static final String KEY_PENDING = "pending_validation";
    private static final String KEY_BOOT_FAILURES = "boot_failures";
    private static final String KEY_BOOT_STARTED = "boot_started";
    private static final String KEY_BOOT_SUCCESS = "boot_success";
    private static final String KEY_HIGHEST = "highest_version";
    /**
     * Number of unconfirmed launches after which install rolls a pending patch back; with 2, two
     * launches that never reach markBootSuccess lead to rollback on the third.
     */
    private static final int MAX_BOOT_FAILURES = 2;
    /**
     * Download cap of 64 MiB for the zip, checked against Content-Length and again while
     * streaming.
     */
    private static final long MAX_PACKAGE_BYTES = 64L * 1024L * 1024L;
    /**
     * Cap on the bytes extractZip writes, summed over every entry rather than per file.
     */
    private static final long MAX_EXTRACTED_BYTES = 160L * 1024L * 1024L;
    /**
     * Cap on the number of ZIP entries; directory entries count towards it too.
     */
    private static final int MAX_ZIP_ENTRIES = 768;

    /**
     * Base64 of an X.509-encoded RSA public key; verifySignature checks every manifest signature
     * against it, so only packages signed with the matching private key pass.
     */
    private static final String PUBLIC_KEY_BASE64 =
            "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEArsvlWEqW/l53e3YWJXRb5OttH+7Rf53yj2PTyB3qH6Nl3Bo90eGxz7mxhwZkDLS8x0c5jcE9hCxq87JB1EldzaijOh4ZWI8ycm6vySciTsjW5CAOhupoC+lF+xlR71Y4RjwBLgw3kHJqdD0hEymneEKMUiRu5wtDZrK1uMeoLBOiti3D/TA3hh7VR9278IKNuFlBqGNxobW9hd+0iYHeIGHa6wu6DwTltuEHIs/vlBxpvwRuV8pmn6+se1T32pYIYwIeECc7yS/ZxvMUZ6ZXit7Od4+Js8yjHmK274Ib5ZgWHZRWpwqnVFW/vwz2KZVn/5pFouHctqAYd2x8RS742lNxD62V8Iw4o05rWVc+vs3Xn0/anmYb5m19zpzNMXDGQoAG2JOWV9mM2NpX2M+UDy1CsLugXofjknguVldlIrGzB/sa1XWX1b5gm4PnMJqYBu+B8UXOyglS8jYvQhPR/FCcxW/duWo4uA2qO8+kSNw6j+vSu9RkvFsHcGMJfPXHAgMBAAE=";

    /**
     * Set by the first install call, so later calls in the same process return at once, even when
     * that first call found no patch or failed.
     */
    private static volatile boolean startupAttempted;
    /**
     * Published only at the end of a successful applyPatch and cleared by rollback and
     * disableAllPatches, so getActiveRuntime returns null unless every load step succeeded.
     */
    private static volatile HotUpdateRuntime activeRuntime;
    private static volatile HotPatch activeEntry;
    private static volatile Throwable lastError;
    /**
     * Set before dex loading so Resources objects created later can still be patched by
     * applyResources; the resets clear it so no further objects get the APK.
     */
    private static volatile File activeResourceApk;
    /**
     * Chain of arrays returned by Api30.add, each holding the previous chain plus its descriptor,
     * provider and loader, so every loader added stays reachable from this field.
     */
    private static volatile Object api30ResourceHolder;
    /**
     * Resources objects that already received the APK; weak keys let collected Resources drop out,
     * and the map serves as its own lock for applyResources and the resets.
     */
    private static final WeakHashMap<Resources, Boolean> patchedResources = new WeakHashMap<>();

    HotUpdateManager() {}

    /**
     * Runs once per process at startup. It loads nothing when no patch is active; otherwise it
     * does boot-failure bookkeeping for a pending patch, re-validates signature and hashes of the
     * files on disk, checks the client version range, then applies the patch. Any throw rolls the
     * active patch back to the previous one.
     */
    public static synchronized void install(Context base) {
        if (startupAttempted || base == null) {
            return;
        }
        startupAttempted = true;
        Context app = base.getApplicationContext() == null ? base : base.getApplicationContext();
        SharedPreferences prefs = prefs(app);
        int active = prefs.getInt(KEY_ACTIVE, 0);
        if (active <= 0) {
            return;
        }

        // Trace: after install, failures=0 and boot_started=false, so the first launch stores 0
        // and sets boot_started. If that launch never reaches markBootSuccess, the second sees
        // started without success and stores 1; the third computes 2 and rolls back.
        if (prefs.getBoolean(KEY_PENDING, false)) {
            int failures = prefs.getInt(KEY_BOOT_FAILURES, 0);
            if (prefs.getBoolean(KEY_BOOT_STARTED, false) && !prefs.getBoolean(KEY_BOOT_SUCCESS, false)) {
                failures += 1;
            }
            if (failures >= MAX_BOOT_FAILURES) {
                rollback(app, active, "补丁连续启动失败，已自动回滚");
                return;
            }
            // commit rather than apply, so the started flag is on disk before patch code runs; a
            // crash during loading then counts as a failed boot on the next launch.
            prefs.edit()
                    .putInt(KEY_BOOT_FAILURES, failures)
                    .putBoolean(KEY_BOOT_STARTED, true)
                    .putBoolean(KEY_BOOT_SUCCESS, false)
                    .commit();
        }

        try {
            File dir = patchDirectory(app, active);
            JSONObject manifest = readManifest(dir);
            // Passing active requires the manifest's patch_version to match the directory's
            // version, and hashing every file on each launch catches files changed since install.
            validateManifestAndFiles(dir, manifest, active);
            int minVersion = manifest.optInt("min_app_version_code", 1);
            int maxVersion = manifest.optInt("max_app_version_code", Integer.MAX_VALUE);
            // After a client upgrade the version code can fall outside the signed range; then
            // every patch directory is deleted, not only this one.
            if (BuildConfig.VERSION_CODE < minVersion || BuildConfig.VERSION_CODE > maxVersion) {
                disableAllPatches(app, "补丁与当前客户端版本不兼容");
                return;
            }
            applyPatch(app, dir, manifest);
        } catch (Throwable e) {
            lastError = e;
            rollback(app, active, "补丁加载失败：" + safe(e));
        }
    }

    /**
     * Schedules markBootSuccess 12 seconds later on the main thread; if the process dies before
     * then, the launch stays unconfirmed and counts as a failure in the next install.
     */
    public static void onApplicationCreated(Context base) {
        if (base == null) {
            return;
        }
        final Context app = base;
        new Handler(Looper.getMainLooper()).postDelayed(new BootSuccessTask(app), 12000);
    }

    /**
     * Holds the context passed to onApplicationCreated until the delayed confirmation runs.
     */
    static class BootSuccessTask implements Runnable {
        private final Context context;

        BootSuccessTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            markBootSuccess(context);
        }
    }

    /**
     * Confirms that a pending patch survived a launch: clears the pending and started flags, sets
     * success, resets the failure count and forgets the previous version.
     */
    public static synchronized void markBootSuccess(Context base) {
        if (base == null) {
            return;
        }
        Context app = base.getApplicationContext() == null ? base : base.getApplicationContext();
        SharedPreferences prefs = prefs(app);
        // Without a pending validation that this process started, there is nothing to confirm, so
        // repeated calls do nothing.
        if (!prefs.getBoolean(KEY_PENDING, false) || !prefs.getBoolean(KEY_BOOT_STARTED, false)) {
            return;
        }
        int previous = prefs.getInt(KEY_PREVIOUS, 0);
        prefs.edit()
                .putBoolean(KEY_PENDING, false)
                .putBoolean(KEY_BOOT_STARTED, false)
                .putBoolean(KEY_BOOT_SUCCESS, true)
                .putInt(KEY_BOOT_FAILURES, 0)
                .remove(KEY_PREVIOUS)
                .apply();
        // The previous directory is deleted only after confirmation, because rollback needs it
        // until then; a previous equal to the active version is kept. Example: previous=3,
        // active=4 deletes patches/3.
        if (previous > 0 && previous != prefs.getInt(KEY_ACTIVE, 0)) {
            deleteRecursively(patchDirectory(app, previous));
        }
    }

    /**
     * Returns 0 both for a null context and when no patch is active.
     */
    public static int getInstalledPatchVersion(Context context) {
        if (context == null) {
            return 0;
        }
        return prefs(context).getInt(KEY_ACTIVE, 0);
    }

    public static Throwable getLastError() {
        return lastError;
    }

    public static HotUpdateRuntime getActiveRuntime() {
        return activeRuntime;
    }

    /**
     * Both limits must be exceeded: highest_version survives rollback, so a version that was
     * rolled back is never offered again. Example: installed=3, highest=5 after 5 was rolled back;
     * patch_version 5 gives false, 6 gives true. With no highest stored it defaults to installed.
     */
    public static boolean isUpdateAvailable(Context context, JSONObject update) {
        if (context == null || update == null || !update.optBoolean("available", false)) {
            return false;
        }
        int patchVersion = update.optInt("patch_version", 0);
        int installed = getInstalledPatchVersion(context);
        int highest = prefs(context).getInt(KEY_HIGHEST, installed);
        int minVersion = update.optInt("min_app_version_code", 1);
        int maxVersion = update.optInt("max_app_version_code", Integer.MAX_VALUE);
        return patchVersion > installed
                && patchVersion > highest
                && BuildConfig.VERSION_CODE >= minVersion
                && BuildConfig.VERSION_CODE <= maxVersion;
    }

    /**
     * In force mode there is no later button and the dialog can't be cancelled, and a failed
     * download reopens this dialog, so the user can only proceed with the update.
     */
    public static void showUpdate(final Activity activity, final JSONObject update) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final boolean force = update.optBoolean("force_update", false);
        String message = update.optString("message", "").trim();
        if (message.length() == 0) message = "发现新的热更新，下载完成后无需安装，重启应用即可生效。";
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("发现热更新 " + update.optInt("patch_version", 0))
                .setMessage(message)
                .setPositiveButton("立即更新", new UpdateClickListener(activity, update, force));
        if (!force) {
            builder.setNegativeButton("稍后", null);
        }
        AlertDialog dialog = builder.create();
        dialog.setCancelable(!force);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Starts the download with the same update object and force flag the dialog was built with.
     */
    static class UpdateClickListener implements DialogInterface.OnClickListener {
        private final Activity activity;
        private final JSONObject update;
        private final boolean force;

        UpdateClickListener(Activity activity, JSONObject update, boolean force) {
            this.activity = activity;
            this.update = update;
            this.force = force;
        }

        public void onClick(DialogInterface ignored, int which) {
            download(activity, update, force);
        }
    }

    /**
     * Adds the active resource APK to one Resources object at most once. On API 30 and above it
     * uses a ResourcesLoader; below it calls AssetManager.addAssetPath by reflection, where a zero
     * or non-Integer cookie means the path was not added. Only successful adds are recorded, so a
     * failed object is retried on the next call, and exceptions are only stored in lastError.
     */
    public static void applyResources(Resources resources) {
        File apk = activeResourceApk;
        if (resources == null || apk == null || !apk.isFile()) {
            return;
        }
        // Checking and recording under one lock keeps two threads from adding the same APK to one
        // Resources twice.
        synchronized (patchedResources) {
            if (patchedResources.containsKey(resources)) {
                return;
            }
            try {
                if (Build.VERSION.SDK_INT >= 30) {
                    api30ResourceHolder = Api30.add(resources, apk, api30ResourceHolder);
                } else {
                    Method add = AssetManager.class.getMethod("addAssetPath", String.class);
                    Object cookie = add.invoke(resources.getAssets(), apk.getAbsolutePath());
                    if (!(cookie instanceof Integer) || ((Integer) cookie) == 0) {
                        return;
                    }
                }
                patchedResources.put(resources, Boolean.TRUE);
            } catch (Throwable e) {
                lastError = e;
            }
        }
    }

    /**
     * Order matters: resources first, then dex and native paths, then the override check, native
     * autoloads and the entry class. The runtime and entry are published only after all of these
     * succeed; any exception propagates to install, which rolls back.
     */
    private static void applyPatch(Context base, File dir, JSONObject manifest) throws Exception {
        String resourceApk = manifest.optString("resource_apk", "").trim();
        if (resourceApk.length() > 0) {
            File apk = resolveUnder(dir, resourceApk);
            if (!apk.isFile()) {
                throw new Exception("资源补丁不存在");
            }
            HotUpdateRuntime.markReadOnly(apk);
            activeResourceApk = apk;
            applyResources(base.getResources());
        }
        // An empty ABI means no matching lib directory, so the loader gets no native library path.
        String abi = selectAbi(dir);
        PatchClassState state = installDexAndNativePath(base, dir, abi);
        boolean requiresOverride = manifest.optBoolean("requires_class_override", false);
        // When splicing into the app class loader fails, patch classes can't take precedence over
        // ones already on the app path, so a manifest that demands replacement aborts the load
        // here.
        if (requiresOverride && !state.injected) {
            throw new Exception("当前系统阻止类替换，无法应用此补丁");
        }
        HotUpdateRuntime runtime = new HotUpdateRuntime(base, dir, manifest, state.loader, abi);
        autoloadNativeLibraries(runtime, manifest);
        HotPatch entry = null;
        String entryClass = manifest.optString("entry_class", "").trim();
        if (entryClass.length() > 0) {
            // Loads through state.loader, which is the app loader after injection or the separate
            // patch loader otherwise; the class is initialized here, so its static initializers
            // run during startup.
            Class<?> type = Class.forName(entryClass, true, state.loader);
            // newInstance needs an accessible no-argument constructor; anything else throws and
            // leads to rollback.
            Object instance = type.newInstance();
            if (!(instance instanceof HotPatch)) {
                throw new Exception("补丁入口没有实现 HotPatch：" + entryClass);
            }
            entry = (HotPatch) instance;
            entry.onLoad(base, runtime);
        }
        activeRuntime = runtime;
        activeEntry = entry;
    }

    /**
     * Builds a DexClassLoader over the patch's dex files and tries to splice its path elements in
     * front of the app class loader's, so patch classes are found before the originals. Returns
     * the app loader with injected=true on success, the standalone patch loader with
     * injected=false if splicing fails, and the app loader with injected=false when the patch has
     * no dex files.
     */
    private static PatchClassState installDexAndNativePath(Context base, File dir, String abi)
            throws Exception {
        List<File> dexFiles = collectDexFiles(new File(dir, "dex"));
        File nativeDir = abi.length() == 0 ? null : new File(new File(dir, "lib"), abi);
        if (dexFiles.isEmpty()) {
            return new PatchClassState(base.getClassLoader(), false);
        }

        // Example: dex/a.dex and dex/b.jar become their two absolute paths joined by
        // File.pathSeparatorChar, in sorted order.
        StringBuilder dexPath = new StringBuilder();
        for (int i = 0; i < dexFiles.size(); i++) {
            File file = dexFiles.get(i);
            HotUpdateRuntime.markReadOnly(file);
            if (i > 0) dexPath.append(File.pathSeparatorChar);
            dexPath.append(file.getAbsolutePath());
        }
        // opt is the optimized-output directory; validateManifestAndFiles skips it and
        // installDownloadedPackage clears it, since its contents are produced at runtime.
        File optimized = new File(dir, "opt");
        if (!optimized.exists() && !optimized.mkdirs()) {
            throw new Exception("无法创建 DEX 优化目录");
        }
        DexClassLoader patchLoader = new DexClassLoader(
                dexPath.toString(),
                optimized.getAbsolutePath(),
                nativeDir == null ? null : nativeDir.getAbsolutePath(),
                base.getClassLoader());

        boolean injected = false;
        try {
            // dexElements must succeed for injected to be true; native path elements are attempted
            // only after that.
            prependElements(base.getClassLoader(), patchLoader, "dexElements");
            try {
                prependElements(base.getClassLoader(), patchLoader, "nativeLibraryPathElements");
            } catch (Throwable ignored) {
                // Native library path injection is optional.
            }
            injected = true;
        } catch (Throwable e) {
            lastError = e;
        }
        // On failure the error is kept in lastError and loading continues with the separate
        // loader.
        return new PatchClassState(injected ? base.getClassLoader() : patchLoader, injected);
    }

    /**
     * Replaces the named array field in the base loader's path list with the patch elements
     * followed by the base elements. Example: 2 patch and 3 base elements give an array of 5 with
     * the patch at indexes 0 and 1, so lookups hit the patch first. An empty or absent patch array
     * leaves the base untouched and still counts as success.
     */
    private static void prependElements(ClassLoader base, ClassLoader patch, String field)
            throws Exception {
        // Reads the private pathList field declared in BaseDexClassLoader from both loaders.
        Field pathListField = findField(Class.forName("dalvik.system.BaseDexClassLoader"), "pathList");
        Object basePathList = pathListField.get(base);
        Object patchPathList = pathListField.get(patch);
        if (basePathList == null || patchPathList == null) {
            throw new Exception("找不到 PathList");
        }
        Field elementsField = findField(basePathList.getClass(), field);
        Object baseElements = elementsField.get(basePathList);
        Object patchElements = elementsField.get(patchPathList);
        if (patchElements == null || Array.getLength(patchElements) == 0) {
            return;
        }
        int patchLength = Array.getLength(patchElements);
        int baseLength = baseElements == null ? 0 : Array.getLength(baseElements);
        // The merged array takes the patch array's component type, so the field keeps the element
        // array type it held before.
        Object merged = Array.newInstance(patchElements.getClass().getComponentType(), patchLength + baseLength);
        for (int i = 0; i < patchLength; i++) {
            Array.set(merged, i, Array.get(patchElements, i));
        }
        for (int i = 0; i < baseLength; i++) {
            Array.set(merged, patchLength + i, Array.get(baseElements, i));
        }
        elementsField.set(basePathList, merged);
    }

    /**
     * Searches the class and then each superclass for a declared field of that name, making the
     * first match accessible; throws NoSuchFieldException if none declares it.
     */
    private static Field findField(Class<?> start, String name) throws Exception {
        Class<?> current = start;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Loads the listed libraries in list order through the runtime; blank names are skipped and
     * the first failure aborts applyPatch.
     */
    private static void autoloadNativeLibraries(HotUpdateRuntime runtime, JSONObject manifest)
            throws Exception {
        JSONArray libraries = manifest.optJSONArray("autoload_native_libraries");
        if (libraries == null) {
            return;
        }
        for (int i = 0; i < libraries.length(); i++) {
            String library = libraries.optString(i, "").trim();
            if (library.length() != 0) {
                runtime.loadNativeLibrary(library);
            }
        }
    }

    /**
     * Returns the first ABI in the device's preference order that has a lib/<abi> directory in the
     * patch, or "" if none. Example: a device listing arm64-v8a then armeabi-v7a, with only
     * lib/armeabi-v7a present, gets armeabi-v7a.
     */
    private static String selectAbi(File dir) {
        File libRoot = new File(dir, "lib");
        if (!libRoot.isDirectory()) {
            return "";
        }
        String[] abis = Build.VERSION.SDK_INT >= 21 ? Build.SUPPORTED_ABIS
                : new String[]{Build.CPU_ABI};
        if (abis != null) {
            for (int i = 0; i < abis.length; i++) {
                if (new File(libRoot, abis[i]).isDirectory()) {
                    return abis[i];
                }
            }
        }
        return "";
    }

    /**
     * Takes only files directly inside dex/, not subdirectories, whose extension, ignoring case,
     * is .dex, .jar, .apk or .zip.
     */
    private static List<File> collectDexFiles(File dexRoot) {
        ArrayList<File> result = new ArrayList<File>();
        if (!dexRoot.isDirectory()) {
            return result;
        }
        File[] files = dexRoot.listFiles();
        if (files == null) {
            return result;
        }
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            String name = file.getName().toLowerCase(Locale.US);
            if (file.isFile() && (name.endsWith(".dex") || name.endsWith(".jar")
                    || name.endsWith(".apk") || name.endsWith(".zip"))) {
                result.add(file);
            }
        }
        // Sorting determines the order on the class path, and with it which copy of a class found
        // in several files wins.
        Collections.sort(result, new FileNameComparator());
        return result;
    }

    /**
     * Plain String.compareTo, so it is case-sensitive and not numeric: classes10.dex sorts before
     * classes2.dex.
     */
    static class FileNameComparator implements Comparator<File> {
        public int compare(File a, File b) {
            return a.getName().compareTo(b.getName());
        }
    }

    /**
     * Resolves the package URL through ApiConfig.secureSiteUrl and requires an http or https
     * scheme, then shows a progress dialog and downloads on a new thread. An unusable URL in force
     * mode reopens the update dialog.
     */
    private static void download(final Activity activity, final JSONObject update, final boolean force) {
        final String url = ApiConfig.secureSiteUrl(update.optString("package_url", ""));
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            Toast.makeText(activity, "服务器没有配置有效的热更新地址", Toast.LENGTH_LONG).show();
            if (force) showUpdate(activity, update);
            return;
        }

        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(UiUtil.dp(activity, 22), UiUtil.dp(activity, 8),
                UiUtil.dp(activity, 22), 0);
        final ProgressBar progressBar = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        box.addView(progressBar, new LinearLayout.LayoutParams(-1, UiUtil.dp(activity, 24)));
        final TextView status = UiUtil.text(activity, "正在连接服务器…", 13,
                activity.getResources().getColor(R.color.muted));
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, UiUtil.dp(activity, 10), 0, 0);
        box.addView(status);
        final AlertDialog progress = new AlertDialog.Builder(activity)
                .setTitle("正在下载热更新")
                .setView(box)
                .create();
        progress.setCancelable(!force);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        // Networking runs off the main thread; the runnable posts every UI change back through
        // runOnUiThread.
        new Thread(new PackageDownloader(activity, url, progressBar, status, update, force, progress))
                .start();
    }

    /**
     * Downloads the package into a fresh staging directory, enforces the size cap, compares the
     * SHA-256 from the update when one is given, then installs it, reporting progress, success or
     * failure on the UI thread.
     */
    static class PackageDownloader implements Runnable {
        private final Activity activity;
        private final String url;
        private final ProgressBar progressBar;
        private final TextView status;
        private final JSONObject update;
        private final boolean force;
        private final AlertDialog progress;

        PackageDownloader(Activity activity, String url, ProgressBar progressBar,
                          TextView status, JSONObject update, boolean force, AlertDialog progress) {
            this.activity = activity;
            this.url = url;
            this.progressBar = progressBar;
            this.status = status;
            this.update = update;
            this.force = force;
            this.progress = progress;
        }

        public void run() {
            HttpURLConnection connection = null;
            InputStream in = null;
            OutputStream out = null;
            File staging = null;
            File packageFile = null;
            try {
                File root = hotRoot(activity);
                staging = new File(root, "staging");
                // Wiping staging first removes leftovers of an earlier interrupted download, so
                // mkdirs starts from an absent directory.
                deleteRecursively(staging);
                if (!staging.mkdirs()) {
                    throw new Exception("无法创建热更新临时目录");
                }
                packageFile = new File(staging, "package.zip");
                URL website = new URL(url);
                connection = (HttpURLConnection) website.openConnection();
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(180000);
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("Accept", "application/zip,application/octet-stream,*/*");
                connection.setRequestProperty("User-Agent", "TieXin-HotUpdate/" + BuildConfig.VERSION_NAME);
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new Exception("服务器返回 HTTP " + code);
                }
                // A missing or unparsable Content-Length gives -1, which switches progress to
                // indeterminate mode; the streamed byte count is still capped.
                long expected = contentLength(connection);
                if (expected > MAX_PACKAGE_BYTES) {
                    throw new Exception("热更新包超过 64MB 限制");
                }
                in = new BufferedInputStream(connection.getInputStream());
                out = new BufferedOutputStream(new FileOutputStream(packageFile));
                byte[] buffer = new byte[16 * 1024];
                long total = 0;
                int read;
                int lastPercent = -1;
                while ((read = in.read(buffer)) != -1) {
                    total += read;
                    // The running total is checked before writing, so nothing beyond 64 MiB
                    // reaches the file.
                    if (total > MAX_PACKAGE_BYTES) {
                        throw new Exception("热更新包超过 64MB 限制");
                    }
                    out.write(buffer, 0, read);
                    if (expected > 0) {
                        // Example: 3,145,728 of 8,388,608 bytes gives 314,572,800 / 8,388,608 = 37
                        // by integer division. A post is made only when the percentage changes, so
                        // at most 101 per download; Math.min holds it at 100 if more bytes arrive
                        // than announced.
                        final int percent = (int) Math.min(100, total * 100 / expected);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            final long current = total;
                            final long length = expected;
                            activity.runOnUiThread(new DownloadProgressUpdater(progressBar, percent, status, current, length));
                            }
                    } else {
                        // Without a known length every chunk posts an update showing only the
                        // bytes received so far.
                        final long current = total;
                        activity.runOnUiThread(new IndeterminateProgressUpdater(progressBar, status, current));
                    }
                }
                out.flush();
                // The file is closed before hashing and extraction so all buffered bytes are
                // written; the variables are nulled so finally doesn't close them again.
                closeQuietly(out);
                out = null;
                closeQuietly(in);
                in = null;

                if (!packageFile.isFile() || packageFile.length() <= 0) {
                    throw new Exception("下载到的热更新包为空");
                }
                // The hash is compared, ignoring case, only when exactly 64 characters are given;
                // the manifest signature and per-file hashes are checked during installation
                // either way.
                String expectedHash = update.optString("package_sha256", "").trim();
                if (expectedHash.length() == 64 && !expectedHash.equalsIgnoreCase(sha256(packageFile))) {
                    throw new Exception("热更新包 SHA-256 校验失败");
                }

                installDownloadedPackage(activity, packageFile, update);
                activity.runOnUiThread(new DownloadCompleteNotifier(progress, activity, force));
            } catch (Throwable e) {
                lastError = e;
                // Removes the whole staging directory; if the failure came before packageFile was
                // set, nothing is deleted here.
                if (packageFile != null) {
                    deleteRecursively(packageFile.getParentFile());
                }
                activity.runOnUiThread(new DownloadErrorNotifier(progress, activity, e, force, update));
            } finally {
                closeQuietly(in);
                closeQuietly(out);
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Runs on the UI thread with values captured when it was posted, so later reads can't
         * change what it shows.
         */
        class DownloadProgressUpdater implements Runnable {
            private final ProgressBar progressBar;
            private final int percent;
            private final TextView status;
            private final long current;
            private final long expected;

            DownloadProgressUpdater(ProgressBar progressBar, int percent, TextView status, long current, long expected) {
                this.progressBar = progressBar;
                this.percent = percent;
                this.status = status;
                this.current = current;
                this.expected = expected;
            }

            public void run() {
                progressBar.setIndeterminate(false);
                progressBar.setProgress(percent);
                status.setText(formatSize(current) + " / " + formatSize(expected)
                        + " · " + percent + "%");
            }
        }

        /**
         * Shows only the bytes received so far when the server gave no length.
         */
        class IndeterminateProgressUpdater implements Runnable {
            private final ProgressBar progressBar;
            private final TextView status;
            private final long current;

            IndeterminateProgressUpdater(ProgressBar progressBar, TextView status, long current) {
                this.progressBar = progressBar;
                this.status = status;
                this.current = current;
            }

            public void run() {
                progressBar.setIndeterminate(true);
                status.setText(formatSize(current) + " · 正在下载");
            }
        }

        /**
         * Does nothing if the activity is finishing; otherwise closes the progress dialog and
         * offers a restart.
         */
        class DownloadCompleteNotifier implements Runnable {
            private final AlertDialog progress;
            private final Activity activity;
            private final boolean force;

            DownloadCompleteNotifier(AlertDialog progress, Activity activity, boolean force) {
                this.progress = progress;
                this.activity = activity;
                this.force = force;
            }

            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                progress.dismiss();
                showRestartDialog(activity, force);
            }
        }

        /**
         * Closes the progress dialog and shows the error; in force mode the update dialog returns
         * so the user can retry.
         */
        class DownloadErrorNotifier implements Runnable {
            private final AlertDialog progress;
            private final Activity activity;
            private final Throwable error;
            private final boolean force;
            private final JSONObject update;

            DownloadErrorNotifier(AlertDialog progress, Activity activity, Throwable error, boolean force, JSONObject update) {
                this.progress = progress;
                this.activity = activity;
                this.error = error;
                this.force = force;
                this.update = update;
            }

            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                progress.dismiss();
                Toast.makeText(activity, "热更新失败：" + safe(error), Toast.LENGTH_LONG).show();
                if (force) {
                    showUpdate(activity, update);
                }
            }
        }
    }

    /**
     * Extracts the package into a unique directory, validates it, and rejects versions not above
     * both installed and highest. It then renames the directory into patches/<version> and records
     * it as pending. Any failure deletes the extraction directory and rethrows, leaving prefs and
     * the active patch untouched.
     */
    private static void installDownloadedPackage(Context context, File zipFile, JSONObject update)
            throws Exception {
        int expected = update.optInt("patch_version", 0);
        if (expected <= 0) {
            throw new Exception("热更新版本号无效");
        }
        File root = hotRoot(context);
        // Version plus timestamp keeps this directory apart from any left by an earlier attempt.
        File extract = new File(root, "extract_" + expected + "_" + System.currentTimeMillis());
        if (!extract.mkdirs()) {
            throw new Exception("无法创建解压目录");
        }
        try {
            extractZip(zipFile, extract);
            // opt/ is produced only by the dex loader, so anything the archive placed there is
            // discarded.
            deleteRecursively(new File(extract, "opt"));
            JSONObject manifest = readManifest(extract);
            validateManifestAndFiles(extract, manifest, expected);
            if (manifest.optInt("patch_version", 0) != expected) {
                throw new Exception("服务器版本与补丁版本不一致");
            }
            int installed = getInstalledPatchVersion(context);
            int highest = prefs(context).getInt(KEY_HIGHEST, installed);
            // Repeats the availability check against the state stored at install time. Example:
            // installed=4, highest=4, expected=4 is refused.
            if (expected <= installed || expected <= highest) {
                throw new Exception("拒绝安装旧热更新");
            }
            int minVersion = manifest.optInt("min_app_version_code", 1);
            int maxVersion = manifest.optInt("max_app_version_code", Integer.MAX_VALUE);
            if (BuildConfig.VERSION_CODE < minVersion || BuildConfig.VERSION_CODE > maxVersion) {
                throw new Exception("补丁与当前客户端版本不兼容");
            }

            File finalDir = patchDirectory(context, expected);
            File parent = finalDir.getParentFile();
            if (!parent.exists() && !parent.mkdirs()) {
                throw new Exception("无法创建热更新保存目录");
            }
            // Any existing directory for this version is removed first so renameTo has a free
            // target.
            deleteRecursively(finalDir);
            // Both paths lie under hotRoot, so the checked tree is moved in one step rather than
            // copied.
            if (!extract.renameTo(finalDir)) {
                throw new Exception("无法启用热更新目录");
            }
            // Records the old active version as previous (0 when there was none) and resets the
            // boot flags, so install's bookkeeping starts from zero failures. commit puts these on
            // disk before the restart dialog can kill the process.
            prefs(context).edit()
                    .putInt(KEY_PREVIOUS, installed)
                    .putInt(KEY_ACTIVE, expected)
                    .putInt(KEY_HIGHEST, expected)
                    .putBoolean(KEY_PENDING, true)
                    .putBoolean(KEY_BOOT_STARTED, false)
                    .putBoolean(KEY_BOOT_SUCCESS, false)
                    .putInt(KEY_BOOT_FAILURES, 0)
                    .commit();
            // Staging, the zip's parent, is removed here only after success; on failure the
            // downloader deletes it.
            deleteRecursively(zipFile.getParentFile());
        } catch (Throwable e) {
            deleteRecursively(extract);
            // Non-Exception throwables are wrapped so the method can declare only Exception.
            throw e instanceof Exception ? (Exception) e : new Exception(e);
        }
    }

    /**
     * Shows a restart prompt; in force mode it can't be dismissed and offers only restarting.
     */
    private static void showRestartDialog(final Activity activity, final boolean force) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("热更新下载完成")
                .setMessage("补丁已经安全保存，无需安装。重启应用后将自动生效。")
                .setPositiveButton("立即重启", new RestartClickListener(activity));
        if (!force) {
            builder.setNegativeButton("稍后重启", null);
        }
        AlertDialog dialog = builder.create();
        dialog.setCancelable(!force);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    static class RestartClickListener implements DialogInterface.OnClickListener {
        private final Activity activity;

        RestartClickListener(Activity activity) {
            this.activity = activity;
        }

        public void onClick(DialogInterface ignored, int which) {
            restartApplication(activity);
        }
    }

    /**
     * Schedules the app's launch intent 700 ms ahead on the elapsed-realtime clock, then finishes
     * all activities and kills the process, so the next start runs install with the new patch.
     * Without a launch intent or alarm service, a toast asks the user to restart by hand.
     */
    private static void restartApplication(Activity activity) {
        try {
            Intent intent = activity.getPackageManager()
                    .getLaunchIntentForPackage(activity.getPackageName());
            if (intent == null) {
                throw new Exception("找不到启动入口");
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code;
            // FLAG_IMMUTABLE is added from API 23.
            int flags = PendingIntent.FLAG_CANCEL_CURRENT;
            if (Build.VERSION.SDK_INT >= 23) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            PendingIntent pending = PendingIntent.getActivity(activity, 90731, intent, flags);
            AlarmManager alarm = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            if (alarm == null) {
                throw new Exception("系统重启服务不可用");
            }
            alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 700, pending);
            activity.finishAffinity();
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Throwable e) {
            Toast.makeText(activity, "请完全退出应用后重新打开：" + safe(e), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads patch.json as UTF-8 and parses it; a missing, empty or over 1 MiB file is rejected
     * before reading.
     */
    private static JSONObject readManifest(File dir) throws Exception {
        File manifest = new File(dir, "patch.json");
        if (!manifest.isFile() || manifest.length() <= 0 || manifest.length() > 1024 * 1024) {
            throw new Exception("补丁缺少 patch.json");
        }
        InputStream in = null;
        try {
            in = new FileInputStream(manifest);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            return new JSONObject(bytes.toString("UTF-8"));
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Checks format version 1, a positive patch_version equal to expectedVersion when that is
     * positive, the RSA signature over canonicalPayload, and each listed file's SHA-256. Then
     * every file present in dir, other than patch.json and anything under opt/, must be listed, so
     * no unlisted file can sit beside signed ones.
     */
    private static void validateManifestAndFiles(File dir, JSONObject manifest, int expectedVersion)
            throws Exception {
        if (manifest.optInt("format_version", 0) != 1) {
            throw new Exception("不支持的热更新格式");
        }
        int patchVersion = manifest.optInt("patch_version", 0);
        if (patchVersion <= 0 || (expectedVersion > 0 && patchVersion != expectedVersion)) {
            throw new Exception("热更新版本号不一致");
        }
        // patch.json is not in the files map; the fields canonicalPayload includes are covered by
        // this signature instead.
        String signature = manifest.optString("signature", "").trim();
        if (signature.length() == 0) {
            throw new Exception("补丁没有 RSA 签名");
        }
        if (!verifySignature(canonicalPayload(manifest), signature)) {
            throw new Exception("补丁 RSA 签名无效");
        }

        JSONObject files = manifest.optJSONObject("files");
        if (files == null) {
            throw new Exception("补丁文件清单不存在");
        }
        ArrayList<String> signed = new ArrayList<String>();
        Iterator<String> iterator = files.keys();
        while (iterator.hasNext()) {
            String relative = normalizeRelative(iterator.next());
            // The hash is looked up under the normalized name, so keys must already be in
            // normalized form: a key written as ./dex/a.dex finds no value and fails the 64-hex
            // check.
            String expectedHash = files.optString(relative, "").trim().toLowerCase(Locale.US);
            if (!expectedHash.matches("[0-9a-f]{64}")) {
                throw new Exception("文件摘要不合法：" + relative);
            }
            // resolveUnder also rejects a path whose canonical form, after links are resolved,
            // leaves dir.
            File file = resolveUnder(dir, relative);
            if (!file.isFile()) {
                throw new Exception("补丁文件缺失：" + relative);
            }
            if (!expectedHash.equals(sha256(file))) {
                throw new Exception("补丁文件被修改：" + relative);
            }
            HotUpdateRuntime.markReadOnly(file);
            signed.add(relative);
        }

        // The directory walk finds files the manifest doesn't mention; paths are compared relative
        // to dir with / separators.
        ArrayList<String> actual = new ArrayList<String>();
        collectRelativeFiles(dir, dir, actual);
        for (int i = 0; i < actual.size(); i++) {
            String relative = actual.get(i);
            if ("patch.json".equals(relative) || relative.startsWith("opt/")) {
                continue;
            }
            if (!signed.contains(relative)) {
                throw new Exception("补丁中存在未签名文件：" + relative);
            }
        }
    }

    /**
     * Builds the exact bytes the signature covers: a fixed header line, then patch_version,
     * patch_id, min and max app codes, entry_class, resource_apk and the override flag one per
     * line, then sorted library names joined by commas, then one name=hash line per sorted file.
     * Sorting makes the payload independent of JSON key order.
     */
    private static byte[] canonicalPayload(JSONObject manifest) throws Exception {
        int patchVersion = manifest.optInt("patch_version", 0);
        String patchId = clean(manifest.optString("patch_id", ""));
        int minCode = manifest.optInt("min_app_version_code", 1);
        int maxCode = manifest.optInt("max_app_version_code", Integer.MAX_VALUE);
        String entry = clean(manifest.optString("entry_class", ""));
        String resourceApk = clean(manifest.optString("resource_apk", ""));
        boolean requiresOverride = manifest.optBoolean("requires_class_override", false);

        ArrayList<String> libraries = new ArrayList<String>();
        JSONArray libraryList = manifest.optJSONArray("autoload_native_libraries");
        if (libraryList != null) {
            for (int i = 0; i < libraryList.length(); i++) {
                libraries.add(clean(libraryList.optString(i, "")));
            }
        }
        // Example: ["b","a"] becomes the line "a,b"; an empty or missing list gives an empty line.
        Collections.sort(libraries);

        JSONObject files = manifest.optJSONObject("files");
        if (files == null) throw new Exception("缺少文件清单");
        ArrayList<String> names = new ArrayList<String>();
        Iterator<String> keys = files.keys();
        while (keys.hasNext()) names.add(normalizeRelative(keys.next()));
        Collections.sort(names);

        StringBuilder text = new StringBuilder();
        text.append("TIE-XIN-HOTUPDATE-V1").append('\n');
        text.append(patchVersion).append('\n');
        text.append(patchId).append('\n');
        text.append(minCode).append('\n');
        text.append(maxCode).append('\n');
        text.append(entry).append('\n');
        text.append(resourceApk).append('\n');
        text.append(requiresOverride ? "1" : "0").append('\n');
        for (int i = 0; i < libraries.size(); i++) {
            if (i > 0) text.append(',');
            text.append(libraries.get(i));
        }
        text.append('\n');
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            text.append(name).append('=')
                    .append(files.optString(name, "").trim().toLowerCase(Locale.US))
                    .append('\n');
        }
        return text.toString().getBytes("UTF-8");
    }

    /**
     * Trims and rejects CR or LF, so a field value can't add lines and shift the meaning of those
     * after it.
     */
    private static String clean(String value) throws Exception {
        String result = value == null ? "" : value.trim();
        if (result.indexOf('\n') >= 0 || result.indexOf('\r') >= 0) {
            throw new Exception("补丁字段包含非法换行");
        }
        return result;
    }

    /**
     * Verifies a Base64 SHA256withRSA signature with the embedded public key; invalid Base64 makes
     * decoding throw, which callers treat as a failed check.
     */
    private static boolean verifySignature(byte[] payload, String signatureBase64) throws Exception {
        byte[] encodedKey = Base64.decode(PUBLIC_KEY_BASE64, Base64.DEFAULT);
        PublicKey publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(encodedKey));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update(payload);
        return verifier.verify(Base64.decode(signatureBase64, Base64.DEFAULT));
    }

    /**
     * Streams every entry into targetDir, resolving each name under it so none lands outside.
     * Limits apply to the entry count and the total decompressed bytes, so an archive that
     * inflates hugely stops at 160 MiB.
     */
    private static void extractZip(File zipFile, File targetDir) throws Exception {
        ZipInputStream zip = null;
        try {
            zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            ZipEntry entry;
            long extracted = 0;
            int entries = 0;
            byte[] buffer = new byte[16 * 1024];
            while ((entry = zip.getNextEntry()) != null) {
                entries += 1;
                if (entries > MAX_ZIP_ENTRIES) {
                    throw new Exception("热更新包文件数量过多");
                }
                // A name failing normalization, such as one with .. or a leading /, aborts the
                // whole extraction.
                String relative = normalizeRelative(entry.getName());
                File output = resolveUnder(targetDir, relative);
                if (entry.isDirectory()) {
                    if (!output.exists() && !output.mkdirs()) {
                        throw new Exception("无法创建补丁目录");
                    }
                } else {
                    File parent = output.getParentFile();
                    if (!parent.exists() && !parent.mkdirs()) {
                        throw new Exception("无法创建补丁目录");
                    }
                    OutputStream out = null;
                    try {
                        out = new BufferedOutputStream(new FileOutputStream(output));
                        int read;
                        while ((read = zip.read(buffer)) != -1) {
                            extracted += read;
                            if (extracted > MAX_EXTRACTED_BYTES) {
                                throw new Exception("热更新解压后超过 160MB 限制");
                            }
                            out.write(buffer, 0, read);
                        }
                        out.flush();
                    } finally {
                        closeQuietly(out);
                    }
                    // Each extracted file is marked read-only; deleteRecursively restores write
                    // permission before removing it.
                    HotUpdateRuntime.markReadOnly(output);
                }
                zip.closeEntry();
            }
        } finally {
            closeQuietly(zip);
        }
    }

    /**
     * Converts backslashes to slashes, trims, strips leading ./ and rejects empty, absolute or
     * NUL-containing names and any empty, . or .. segment. Example: ./lib\arm64-v8a/a.so becomes
     * lib/arm64-v8a/a.so, while dex//a.dex and a/../b throw. A trailing slash passes because
     * String.split drops trailing empty parts, so a directory entry lib/ normalizes to lib.
     */
    private static String normalizeRelative(String name) throws Exception {
        String value = name == null ? "" : name.replace('\\', '/').trim();
        while (value.startsWith("./")) value = value.substring(2);
        if (value.length() == 0 || value.startsWith("/") || value.indexOf('\0') >= 0) {
            throw new Exception("补丁路径不合法");
        }
        String[] parts = value.split("/");
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.length() == 0 || ".".equals(part) || "..".equals(part)) {
                throw new Exception("补丁路径不合法：" + value);
            }
            if (result.length() > 0) result.append('/');
            result.append(part);
        }
        return result.toString();
    }

    /**
     * Compares canonical paths, so links are resolved before the check. The parent path plus a
     * separator is the prefix, so a sibling like /x/patch5 doesn't pass for parent /x/patch.
     */
    private static File resolveUnder(File parent, String relative) throws Exception {
        String safeRelative = normalizeRelative(relative);
        File parentCanonical = parent.getCanonicalFile();
        File result = new File(parentCanonical, safeRelative).getCanonicalFile();
        String parentPath = parentCanonical.getPath() + File.separator;
        if (!result.getPath().startsWith(parentPath)) {
            throw new Exception("补丁路径越界");
        }
        return result;
    }

    /**
     * Recurses depth-first, adding each regular file as a path relative to root with / separators.
     */
    private static void collectRelativeFiles(File root, File current, List<String> output)
            throws Exception {
        File[] files = current.listFiles();
        if (files == null) return;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isDirectory()) {
                collectRelativeFiles(root, file, output);
            } else {
                // Both paths are canonical so the prefix length matches; the +1 skips the
                // separator after the root.
                String rootPath = root.getCanonicalPath();
                String path = file.getCanonicalPath();
                output.add(path.substring(rootPath.length() + 1).replace(File.separatorChar, '/'));
            }
        }
    }

    /**
     * Clears all in-memory patch state and makes the previous patch active if its directory still
     * exists, otherwise none. Boot flags are reset with success set, so the next launch counts no
     * failure, and the failed version's directory is deleted. highest_version is left alone, so
     * isUpdateAvailable never offers the failed version again.
     */
    private static synchronized void rollback(Context context, int failedVersion, String reason) {
        lastError = new Exception(reason);
        activeRuntime = null;
        activeEntry = null;
        activeResourceApk = null;
        api30ResourceHolder = null;
        synchronized (patchedResources) {
            patchedResources.clear();
        }
        SharedPreferences prefs = prefs(context);
        int previous = prefs.getInt(KEY_PREVIOUS, 0);
        boolean previousReady = previous > 0 && patchDirectory(context, previous).isDirectory();
        SharedPreferences.Editor editor = prefs.edit();
        if (previousReady) {
            editor.putInt(KEY_ACTIVE, previous);
        } else {
            editor.putInt(KEY_ACTIVE, 0);
        }
        editor.remove(KEY_PREVIOUS)
                .putBoolean(KEY_PENDING, false)
                .putBoolean(KEY_BOOT_STARTED, false)
                .putBoolean(KEY_BOOT_SUCCESS, true)
                .putInt(KEY_BOOT_FAILURES, 0)
                .commit();
        deleteRecursively(patchDirectory(context, failedVersion));
    }

    /**
     * Resets prefs to no patch, deletes every patch directory and clears in-memory state; as in
     * rollback, highest_version is kept.
     */
    private static synchronized void disableAllPatches(Context context, String reason) {
        lastError = new Exception(reason);
        SharedPreferences prefs = prefs(context);
        prefs.edit()
                .putInt(KEY_ACTIVE, 0)
                .remove(KEY_PREVIOUS)
                .putBoolean(KEY_PENDING, false)
                .putBoolean(KEY_BOOT_STARTED, false)
                .putBoolean(KEY_BOOT_SUCCESS, true)
                .putInt(KEY_BOOT_FAILURES, 0)
                .commit();
        deleteRecursively(new File(hotRoot(context), "patches"));
        activeRuntime = null;
        activeEntry = null;
        activeResourceApk = null;
        api30ResourceHolder = null;
        synchronized (patchedResources) {
            patchedResources.clear();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * getDir already creates the directory; mkdirs is a fallback whose result is ignored.
     */
    private static File hotRoot(Context context) {
        File root = context.getDir("hot_update", Context.MODE_PRIVATE);
        if (!root.exists()) {
            root.mkdirs();
        }
        return root;
    }

    /**
     * Each installed version lives in patches/<version> under the hot_update root.
     */
    private static File patchDirectory(Context context, int version) {
        return new File(new File(hotRoot(context), "patches"), String.valueOf(version));
    }

    /**
     * Returns -1 when the header is missing or not a number; callers treat any value of 0 or less
     * as unknown.
     */
    private static long contentLength(HttpURLConnection connection) {
        String value = connection.getHeaderField("Content-Length");
        if (value == null) {
            return -1;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Streams the file through SHA-256 and returns 64 lowercase hex characters, matching the
     * lowercased manifest hashes.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } finally {
            closeQuietly(in);
        }
        byte[] bytes = digest.digest();
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xff;
            // Pads values below 0x10 because toHexString gives one digit for them: 0x0a becomes
            // 0a, not a.
            if (value < 0x10) result.append('0');
            result.append(Integer.toHexString(value));
        }
        return result.toString();
    }

    /**
     * Deletes children before their directory; failures are ignored, so a partly removed tree can
     * remain.
     */
    private static void deleteRecursively(File file) {
        if (file == null || !file.exists()) return;
        try {
            // Files were marked read-only when installed, so write permission is restored before
            // deletion.
            file.setWritable(true, false);
        } catch (Exception ignored) {
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    deleteRecursively(files[i]);
                }
            }
        }
        try {
            file.delete();
        } catch (Exception ignored) {
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the trimmed message, or the simple class name when the message is null or blank, for
     * text shown to the user.
     */
    private static String safe(Throwable e) {
        if (e == null) return "未知错误";
        String message = e.getMessage();
        return message == null || message.trim().length() == 0 ? e.getClass().getSimpleName() : message.trim();
    }

    /**
     * Integer arithmetic truncates: 3,000 bytes gives 2 KB, and 1,572,864 bytes gives 1 MB with
     * remainder 524,288, where 524,288*10/1,048,576 = 5, so 1.5 MB.
     */
    private static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return (bytes / 1024) + " KB";
        return (bytes / (1024 * 1024)) + "." + ((bytes % (1024 * 1024)) * 10 / (1024 * 1024))
                + " MB";
    }

    /**
     * Holds the ResourcesLoader path; applyResources calls it only when SDK_INT is at least 30.
     */
    private static final class Api30 {
        Api30() {}

        /**
         * Opens the APK read-only, builds a provider from it, closes the descriptor in finally
         * even if loading fails, and attaches a new loader to resources. The returned array links
         * to the previous holder, so the chain keeps each provider and loader reachable.
         */
        static Object add(Resources resources, File apk, Object previous) throws Exception {
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(apk,
                    ParcelFileDescriptor.MODE_READ_ONLY);
            ResourcesProvider provider;
            try {
                provider = ResourcesProvider.loadFromApk(descriptor);
            } finally {
                descriptor.close();
            }
            ResourcesLoader loader = new ResourcesLoader();
            loader.addProvider(provider);
            resources.addLoaders(loader);
            return new Object[]{previous, descriptor, provider, loader};
        }
    }

    /**
     * Result of installDexAndNativePath: the loader to load patch classes from, and whether the
     * patch was spliced into the app class loader.
     */
    private static final class PatchClassState {
        final ClassLoader loader;
        final boolean injected;

        PatchClassState(ClassLoader loader, boolean injected) {
            this.loader = loader;
            this.injected = injected;
        }
    }
}
