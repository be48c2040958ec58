/*
 * Drives the app-update and hot-update flows through real screens against the backend whose tables
 * the tests edit before each check. The profile's check row or the login screen shows an
 * AlertDialog for what it found. After the positive button is pressed, the app either hands a
 * content URI to the package installer or installs a patch, and it reports any failure in a toast.
 * The tests that clear hot_patches to reach the APK dialog show that a listed patch is offered
 * first. The last two tests write the hot-update SharedPreferences directly to exercise the
 * start-up guard and the validation delay.
 */
package com.ixronor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixronor.app.hotupdate.HotUpdateManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;

import stub.backend.Admin;

/** App update (APK through the installer), hot update (patch refused for the stand-in's signature) and the start-up guard. */
public class UpdateTest extends AppTest {

    /** Each test is a fresh start of the app: a check that an earlier test's screen left running ends with it. */
    @Before public void noCheckRunning() throws Exception {
        // The flag is static, so it would outlive one test's activities within the same process;
        // it is reset before each test.
        setStatic(AppUpdater.class, "checking", false);
    }

    /** Waits for the latest dialog to show this title and presses its positive button. */
    private static void accept(String title) {
        // The title comes back as a CharSequence, hence contentEquals. Requiring isShowing as well
        // keeps a dismissed dialog that had the same title from matching.
        waitFor(() -> dialog() != null && dialog().isShowing() && title.contentEquals(shadowOf(dialog()).getTitle()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Opens MainActivity, switches to the "我的" tab and taps "检查更新". The check runs on, and callers
     * wait for the dialog or toast it produces.
     */
    private MainActivity checkFromProfile() {
        MainActivity main = start(MainActivity.class);
        click(main, "我的");
        click(main, "检查更新");
        return main;
    }

    /**
     * Tests change row 0 in place, so the next check sees the edited values.
     */
    private JSONObject apk() { return backend.table("app_apk").get(0); }

    private JSONObject patch() { return backend.table("hot_patches").get(0); }

    /**
     * Patches are cleared so the APK dialog is the one offered, and the shadow package manager
     * allows installs so the flow reaches the install intent.
     */
    @Test public void theProfileRowOffersTheNewerVersionAndHandsTheCheckedApkToTheInstaller() throws Exception {
        backend.table("hot_patches").clear();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity main = checkFromProfile();
        accept("发现新版本 5.4.0.47");
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.ixronor.app.updatefiles/app.apk", install.getData().toString());
        // The bytes behind the FileProvider URI are read back and hashed. They must match the
        // sha256 the backend advertised, so the installer receives exactly the checked file.
        byte[] apk = main.getContentResolver().openInputStream(install.getData()).readAllBytes();
        StringBuilder hash = new StringBuilder();
        // Masking with 0xff and formatting with %02x gives two lowercase digits per byte, so byte
        // -1 becomes "ff", the same hex form as the table value.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hash.append(String.format("%02x", b & 0xff));
        assertEquals(apk().getString("sha256"), hash.toString());
    }

    @Test public void withNoNewerVersionTheCheckSaysSo() throws Exception {
        backend.table("hot_patches").clear();
        // With patches cleared and the advertised version code set to 446, the check finds nothing
        // newer. The toast reports the installed version and patch number 0.
        Admin.settings(backend, "site").put("app_version_code", 446);
        checkFromProfile();
        toastExactly("当前已是最新版本 5.4.0.46（热更新 0）");
    }

    @Test public void theLoginScreenOffersAHotPatchWhoseStandInSignatureIsRefused() throws Exception {
        // LoginActivity runs its own check on start, so no profile tap is needed. The patch then
        // fails RSA verification and the installed patch version stays 0.
        start(LoginActivity.class);
        accept("发现热更新 1");
        toastExactly("热更新失败：补丁 RSA 签名无效");
        assertEquals(0, HotUpdateManager.getInstalledPatchVersion(RuntimeEnvironment.getApplication()));
    }

    @Test public void downloadsWhoseHashDiffersAreRefused() throws Exception {
        // Replacing the first two hex digits with "00" changes the advertised hash but keeps its
        // length.
        patch().put("package_sha256", "00" + patch().getString("package_sha256").substring(2));
        MainActivity main = checkFromProfile();
        accept("发现热更新 1");
        toastExactly("热更新失败：热更新包 SHA-256 校验失败");
        // With the patches cleared, a second check on the same screen reaches the APK, whose hash
        // is altered the same way. No installer intent may follow that failure.
        backend.table("hot_patches").clear();
        apk().put("sha256", "00" + apk().getString("sha256").substring(2));
        click(main, "检查更新");
        accept("发现新版本 5.4.0.47");
        toastExactly("更新下载失败：安装包校验失败");
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test public void aPatchForOtherAppVersionsIsNotOffered() throws Exception {
        // Capping the patch at version code 445 keeps it from being offered to the running build,
        // so the APK dialog appears instead.
        patch().put("max_app_version_code", 445);
        checkFromProfile();
        accept("发现新版本 5.4.0.47");
    }

    @Test public void twoStartsThatDieInTheHotUpdateInstallSwitchThePatchOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The guard's step already reads "application_create" after the test application started.
        assertEquals("application_create", app.getSharedPreferences("startup_guard", 0).getString("step", ""));
        app.getSharedPreferences("tiexin_hot_update", 0).edit().putInt("active_version", 3).commit();
        for (int start = 1; start <= 3; start++) {
            assertEquals(3, HotUpdateManager.getInstalledPatchVersion(app));
            // Each call re-runs attachBaseContext without the start ever completing. The version
            // must still read 3 before each of the three restarts and 0 only after the third.
            new TestApp().attachBaseContext(app.getBaseContext());
        }
        assertEquals(0, HotUpdateManager.getInstalledPatchVersion(app));
    }

    @Test public void aPatchInstalledInTheStartsFirstSecondsAwaitsItsOwnStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("tiexin_hot_update", 0).edit().putInt("active_version", 3).putBoolean("pending_validation", true).putBoolean("boot_started", false).commit();
        // Advancing the main looper by 12 seconds runs any delayed start-up work. The patch must
        // still await validation afterwards, so this process's timer does not validate it.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(12));
        assertTrue(app.getSharedPreferences("tiexin_hot_update", 0).getBoolean("pending_validation", false));
    }
}
