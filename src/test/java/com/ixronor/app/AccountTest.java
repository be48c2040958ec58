/*
 * Drives the account screens end to end under Robolectric: each test signs a user in through
 * AppTest.login, navigates from the profile tab with the click, open and confirm helpers, and then
 * checks both what the screen or a toast shows and what the backend's rows or the local
 * SessionManager now hold. Requests run off the main thread, so every check that depends on one
 * goes through waitFor, which pumps the main looper until the result lands. The tests use user id
 * 2 as xiaoming, whose login password is "ming-pass-2", and user id 1 as admin.
 */
package com.ixronor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

import stub.backend.AccountCenter;
import stub.backend.Accounts;

/** The account screens, each reached from the profile tab, against the stand-in backend. */
public class AccountTest extends AppTest {

    @Test public void myAccountShowsTheBindingsAndSwitchesToASavedAccount() throws Exception {
        // Signing admin in first gives the screen a second saved account to offer as "@admin"; the
        // next login makes xiaoming the current one.
        login("admin");
        SessionManager session = login("xiaoming");
        // The points change comes after login, so 321 can reach the screen only through the
        // screen's own fetch, not through the user saved in the session.
        backend.find("users", 2).put("points", 321);
        MyAccountActivity me = open(center(), "账号资料", MyAccountActivity.class);
        waitFor(() -> screen(me).contains("321"));
        assertTrue(screen(me).contains("xiaoming@example.org · 已验证\n"));
        assertTrue(screen(me).contains("20002"));
        // Screens drop taps while a progress bar shows, so clicking before they settle could be
        // lost.
        settled(me);
        click(me, "@admin");
        assertEquals("admin", session.username());
        // Switching accounts ends by starting MainActivity; next fails if any other activity was
        // started.
        next(me, MainActivity.class);
    }

    @Test public void emailIsBoundWithTheCurrentPasswordAndTheMailedCode() throws Exception {
        login("xiaoming");
        AccountSecurityActivity s = security();
        click(s, "更换并验证邮箱");
        // A wrong current password must be refused with this exact toast before any code is mailed
        // to the new address.
        confirm("邮箱地址", "ming@new.example", "当前登录密码", "not-my-pass");
        toastExactly("当前密码不正确");
        assertEquals("", backend.lastCode("ming@new.example"));
        click(s, "更换并验证邮箱");
        confirm("邮箱地址", "ming@new.example", "当前登录密码", "ming-pass-2");
        // The code screen is started only after the asynchronous request returns, so started waits
        // for it before next builds it.
        started(s);
        EmailCodeActivity code = next(s, EmailCodeActivity.class);
        set(code, R.id.code, backend.lastCode("ming@new.example"));
        code.findViewById(R.id.verifyButton).performClick();
        // A fresh SessionManager reads the stored state, which shows the app updated its local
        // copy of the email and the verified flag.
        waitFor(code::isFinishing);
        assertEquals("ming@new.example", new SessionManager(code).email());
        assertTrue(new SessionManager(code).emailVerified());
    }

    @Test public void sessionsAndTrustedDevicesAreRevoked() throws Exception {
        login("xiaoming");
        JSONObject u = backend.find("users", 2);
        // Two extra sessions for user 2 with their own device ids; their tokens let the test call
        // the API directly as those devices afterwards.
        String phone = Accounts.session(backend, u, "old-phone", "旧手机", null).getString("token");
        String tablet = Accounts.session(backend, u, "tablet", "平板", null).getString("token");
        // A trusted-device row for the tablet's device id; removing it is expected to end the
        // tablet's session too.
        backend.insert("trusted_devices", new JSONObject().put("user_id", 2).put("device_id", "tablet").put("device_name", "我的平板"));
        AccountSecurityActivity s = security();
        assertTrue(screen(s).contains("旧手机"));
        // click acts on the first matching view in tree order, so this relies on the old phone's
        // row coming first.
        click(s, "退出此设备");
        confirm();
        waitFor(() -> !screen(s).contains("旧手机"));
        // A revoked token makes ApiClient throw AuthExpiredException instead of returning data.
        assertThrows(ApiClient.AuthExpiredException.class, () -> ApiClient.get("me.php", phone));
        click(s, "移除可信设备");
        confirm();
        waitFor(() -> !screen(s).contains("我的平板"));
        // No session row with the tablet's token remains, so removing trust also signed that
        // device out.
        assertNull(backend.first("sessions", "token", tablet));
    }

    @Test public void qqNumberIsBoundWithTheCurrentPassword() throws Exception {
        login("xiaoming");
        AccountSecurityActivity s = security();
        click(s, "更换绑定 QQ 号");
        // input matches whole hint texts, so each hint must equal the dialog's hint exactly.
        confirm("QQ号（5–12位数字）", "123456", "当前登录密码", "ming-pass-2");
        toastExactly("QQ号已绑定");
        assertEquals("123456", backend.find("users", 2).optString("qq_number"));
        assertEquals("123456", new SessionManager(s).qqNumber());
    }

    @Test public void passwordChangeLogsOutButKeepsBackgroundMessages() throws Exception {
        SessionManager session = login("xiaoming");
        AccountSecurityActivity s = security();
        click(s, "修改登录密码");
        confirm("当前密码", "ming-pass-2", "新密码（至少8位）", "fresh-pass-8", "再次输入新密码", "fresh-pass-8");
        // A successful change finishes the security screen and opens the log-in screen.
        waitFor(s::isFinishing);
        next(s, LoginActivity.class);
        assertFalse(session.isLoggedIn());
        // Logging out this way clears the session but keeps the background-message setting on.
        assertTrue(session.backgroundEnabled());
        // Every session of user 2 is gone on the server, the one made by login included.
        assertTrue(backend.where("sessions", "user_id", 2).isEmpty());
        assertTrue(Accounts.checkPassword(backend.find("users", 2), "fresh-pass-8"));
    }

    @Test public void logoutEverywhereEndsAllSessionsAndTrust() throws Exception {
        SessionManager session = login("xiaoming");
        // The trusted device has no name; logging out everywhere must clear trust rows as well as
        // sessions.
        backend.insert("trusted_devices", new JSONObject().put("user_id", 2).put("device_id", "tablet"));
        AccountSecurityActivity s = security();
        click(s, "退出所有设备");
        confirm();
        waitFor(s::isFinishing);
        next(s, LoginActivity.class);
        assertFalse(session.isLoggedIn());
        assertTrue(session.backgroundEnabled());
        assertTrue(backend.where("sessions", "user_id", 2).isEmpty());
        assertTrue(backend.where("trusted_devices", "user_id", 2).isEmpty());
    }

    @Test public void twoStepCodesAreTurnedOnAndOffWithPasswordAndCode() throws Exception {
        login("xiaoming");
        SecurityV4Activity v4 = open(center(), "账号安全", SecurityV4Activity.class);
        waitFor(() -> screen(v4).contains("开启两步验证"));
        click(v4, "开启两步验证");
        confirm("请输入当前密码", "ming-pass-2");
        // The secret dialog appears only after the server has stored the pending secret, so both
        // must hold before reading it.
        waitFor(() -> backend.find("users", 2).has("totp_pending") && dialog().isShowing());
        // Milliseconds divided by 30000 gives the 30-second time step the code is built from; for
        // example 90000 ms gives step 3.
        String secret = backend.find("users", 2).getString("totp_pending"), code = Accounts.totp(secret, System.currentTimeMillis() / 30000);
        // The secret must be shown in the dialog so it can be typed into an authenticator by hand.
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(secret));
        confirm("输入身份验证器中的6位动态码", code);
        waitFor(() -> screen(v4).contains("关闭两步验证"));
        click(v4, "关闭两步验证");
        // Adding 1 modulo 1000000 and padding to six digits always gives a different six-digit
        // code: 999999 becomes 000000.
        confirm("当前密码", "ming-pass-2", "6位动态码", String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
        toastExactly("动态码不正确");
        click(v4, "关闭两步验证");
        // The code is computed again so that it belongs to the current time step rather than the
        // one used when enabling.
        confirm("当前密码", "ming-pass-2", "6位动态码", Accounts.totp(secret, System.currentTimeMillis() / 30000));
        waitFor(() -> screen(v4).contains("开启两步验证"));
        assertFalse(backend.find("users", 2).optBoolean("totp_enabled"));
    }

    @Test public void securityOverviewRevokesAnotherSession() throws Exception {
        login("xiaoming");
        String old = Accounts.session(backend, backend.find("users", 2), "old-phone", "旧手机", null).getString("token");
        SecurityV4Activity v4 = open(center(), "账号安全", SecurityV4Activity.class);
        waitFor(() -> screen(v4).contains("旧手机"));
        // Unlike AccountSecurityActivity, this screen revokes the session without a confirm
        // dialog.
        click(v4, "下线此设备");
        waitFor(() -> !screen(v4).contains("旧手机"));
        assertThrows(ApiClient.AuthExpiredException.class, () -> ApiClient.get("me.php", old));
    }

    @Test public void paymentPasswordNeedsSixDigitsTwiceAndTheLoginPassword() throws Exception {
        SessionManager session = login("xiaoming");
        PaymentPasswordActivity pay = open(open(center(), "账号资料", MyAccountActivity.class), "支付密码", PaymentPasswordActivity.class);
        set(pay, R.id.loginPassword, "not-my-pass");
        set(pay, R.id.newPaymentPassword, "246810");
        set(pay, R.id.confirmPaymentPassword, "246810");
        // All three fields hold a matching six-digit password, so only the wrong login password
        // can cause this refusal.
        pay.findViewById(R.id.saveButton).performClick();
        toastExactly("当前密码不正确");
        set(pay, R.id.loginPassword, "ming-pass-2");
        pay.findViewById(R.id.saveButton).performClick();
        waitFor(pay::isFinishing);
        assertTrue(session.hasPaymentPassword());
        assertTrue(backend.find("users", 2).has("payment_hash"));
    }

    @Test public void anAccountWithoutLoginPasswordSetsOneFirst() throws Exception {
        // The inserted account has a QQ openid and no password field, so it has no login password.
        backend.insert("users", new JSONObject().put("username", "qqfan").put("qq_openid", "openid-7").put("created_at", "2026-05-01 10:00:00"));
        SessionManager session = login("qqfan");
        // The controller is kept so the screen can be paused and resumed after the login password
        // is set.
        ActivityController<PaymentPasswordActivity> pay = Robolectric.buildActivity(PaymentPasswordActivity.class).setup();
        // Without a login password the payment password field stays disabled.
        assertFalse(pay.get().findViewById(R.id.newPaymentPassword).isEnabled());
        AccountSecurityActivity s = open(pay.get(), "先设置登录密码", AccountSecurityActivity.class);
        waitFor(() -> screen(s).contains("先设置登录密码"));
        click(s, "设置登录密码");
        confirm("新密码（至少8位）", "qq-pass-123", "再次输入新密码", "qq-pass-123");
        toastExactly("登录密码已设置");
        assertTrue(session.hasLoginPassword());
        // On resume the screen sees the new login password, finishes itself and starts a fresh
        // PaymentPasswordActivity, as the two asserts below check.
        pay.pause().resume();
        assertTrue(pay.get().isFinishing());
        assertEquals(PaymentPasswordActivity.class.getName(), shadowOf(pay.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void profileEditSavesTextAndAvatarAndRemovesTheCover() throws Exception {
        // The cover file is stored and set on user 2 before login, so the session starts with a
        // cover for the edit to remove.
        backend.find("users", 2).put("profile_cover_url", backend.saveFile(Files.readAllBytes(Paths.get("src/main/res/drawable/ic_logo.png")), "cover.png", "image/png"));
        SessionManager session = login("xiaoming");
        ProfileEditActivity edit = open(open(center(), "账号资料", MyAccountActivity.class), "编辑 ›", ProfileEditActivity.class);
        set(edit, R.id.nickname, "明明");
        set(edit, R.id.avatarColor, "#19a974");
        edit.findViewById(R.id.pickAvatar).performClick();
        // peek leaves the request queued so next can still build the picker, and keeps the intent
        // that the result is delivered against.
        Intent pick = shadowOf(edit).peekNextStartedActivityForResult().intent;
        ImagePickerActivity picker = next(edit, ImagePickerActivity.class);
        Uri image = Uri.parse("android.resource://com.ixronor.app/" + R.drawable.ic_logo);
        // The picker's own request is answered with the app's logo resource as the chosen image.
        shadowOf(picker).receiveResult(shadowOf(picker).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(image));
        // The picker's result code and intent are handed back to the edit screen against its
        // original request.
        shadowOf(edit).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        edit.findViewById(R.id.removeCover).performClick();
        edit.findViewById(R.id.saveButton).performClick();
        waitFor(edit::isFinishing);
        JSONObject u = backend.find("users", 2);
        assertEquals("明明", u.getString("nickname"));
        assertEquals("#19A974", u.getString("avatar_color"));
        // The avatar was uploaded, so its URL points at the backend.
        assertTrue(u.getString("avatar_url").startsWith(backend.url()));
        assertEquals("", u.getString("profile_cover_url"));
        assertEquals("明明", session.nickname());
        assertEquals("", session.profileCoverUrl());
    }

    @Test public void privacySettingsAreKeptOnTheServer() throws Exception {
        login("xiaoming");
        PrivacySettingsActivity p = open(center(), "隐私与通知", PrivacySettingsActivity.class);
        // Save is enabled only once the settings have loaded from the server.
        waitFor(() -> p.findViewById(R.id.save).isEnabled());
        ((Spinner) p.findViewById(R.id.messageMode)).setSelection(1);
        ((Spinner) p.findViewById(R.id.friendMode)).setSelection(1);
        ((CompoundButton) p.findViewById(R.id.showOnline)).setChecked(false);
        ((CompoundButton) p.findViewById(R.id.quietEnabled)).setChecked(true);
        set(p, R.id.quietStart, "25:00");
        p.findViewById(R.id.save).performClick();
        toastExactly("免打扰时间格式应为 HH:mm");
        set(p, R.id.quietStart, "23:30");
        p.findViewById(R.id.save).performClick();
        toastExactly("设置已保存");
        // Settings are read back from the server, not from the screen.
        JSONObject s = AccountCenter.privacy(backend, 2);
        // Position 1 of the message-mode spinner is stored as "nobody".
        assertEquals("nobody", s.getString("message_mode"));
        assertFalse(s.getBoolean("show_online"));
        assertEquals("23:30", s.getString("quiet_start"));
        String admin = stub.backend.Accounts.session(backend, backend.find("users", 1), "another-phone", "", null).getString("token");
        // With friend mode at position 1, another user's friend request to user 2 is refused with
        // this exact message.
        refused("对方不接受好友申请", () -> ApiClient.postJson("friend_request_send.php", new JSONObject().put("user_id", 2), admin));
        // A new screen loads from the server, so its values show the settings were kept there.
        PrivacySettingsActivity again = start(PrivacySettingsActivity.class);
        waitFor(() -> again.findViewById(R.id.save).isEnabled());
        assertEquals(1, ((Spinner) again.findViewById(R.id.messageMode)).getSelectedItemPosition());
        assertTrue(((CompoundButton) again.findViewById(R.id.quietEnabled)).isChecked());
    }

    @Test public void appearanceSetsDarkModeClearsTheCacheAndScalesText() throws Exception {
        login("xiaoming");
        Context app = RuntimeEnvironment.getApplication();
        MainDataCache.save(app, 2, "profile", new JSONObject().put("nickname", "小明"));
        AppearanceSettingsActivity a = open(center(), "显示与缓存", AppearanceSettingsActivity.class);
        click(a, "深色");
        // The dark option sets the application night mode through UiModeManager.
        assertEquals(UiModeManager.MODE_NIGHT_YES, shadowOf((UiModeManager) a.getSystemService(Context.UI_MODE_SERVICE)).getApplicationNightMode());
        click(a, "清除缓存");
        confirm();
        // Clearing the cache removes the profile entry saved above for user 2.
        assertNull(MainDataCache.load(app, 2, "profile"));
        click(a, "较大");
        // The larger text option sets a font scale of 1.08.
        assertEquals(1.08f, app.getResources().getConfiguration().fontScale, 0.001f);
    }

    @Test public void trustCentreShowsOwnAndAnotherUsersRecord() throws Exception {
        login("xiaoming");
        TrustCenterActivity own = start(TrustCenterActivity.class);
        // screen joins texts with new lines, so each count appears as its label's line followed by
        // the number's line.
        waitFor(() -> screen(own).contains("已通过帖子\n2\n"));
        // Without an extra the screen shows the signed-in user; the user_id extra shows user 1
        // instead.
        TrustCenterActivity other = start(TrustCenterActivity.class, new Intent().putExtra("user_id", 1));
        waitFor(() -> screen(other).contains("已通过帖子\n1\n"));
    }

    @Test public void repeatedFailedLoginsNeedACaptchaWhosePassLetsTheRetryThrough() throws Exception {
        // ShadowToast.reset clears the shown toasts, so each round waits for its own toast and not
        // the previous round's.
        for (int i = 0; i < 3; i++) { typeLogin("xiaoming", "not-my-pass"); toastExactly("用户名或密码错误"); ShadowToast.reset(); }
        // After three failures even the right password leads to a captcha instead of signing in.
        LoginActivity login = typeLogin("xiaoming", "ming-pass-2");
        started(login);
        CaptchaActivity captcha = next(login, CaptchaActivity.class);
        WebView page = first(captcha.getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(ApiConfig.SITE_URL));
        String pass = backend.table("captchas").get(0).getString("pass");
        // The pass stored with the captcha row is fed to the page's WebViewClient as the success
        // URL the page would load.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "novachat://captcha/success?token=" + pass);
        waitFor(login::isFinishing);
        assertTrue(new SessionManager(login).isLoggedIn());
    }

    @Test public void aCancelledCaptchaStopsTheLogin() throws Exception {
        // A failure count of 3 puts the account at the captcha step without three wrong logins.
        backend.insert("login_failures", new JSONObject().put("key", "xiaoming").put("count", 3));
        LoginActivity login = typeLogin("xiaoming", "ming-pass-2");
        started(login);
        // Leaving the captcha screen with back cancels the log-in.
        next(login, CaptchaActivity.class).onBackPressed();
        toastExactly("已取消人机验证");
        assertFalse(new SessionManager(login).isLoggedIn());
    }

    @Test public void inAppBrowserDownloadsAFileAndOpensItThroughTheProvider() throws Exception {
        String file = backend.saveFile("%PDF-1.4 guide".getBytes("UTF-8"), "guide.pdf", "application/pdf");
        MainActivity main = start(MainActivity.class);
        UiUtil.openInAppBrowser(main, backend.url() + "help.html");
        InAppBrowserActivity browser = next(main, InAppBrowserActivity.class);
        WebView page = browser.findViewById(R.id.webView);
        assertEquals(backend.url() + "help.html", shadowOf(page).getLastLoadedUrl());
        // The title the page reports is copied into the browser's title view.
        shadowOf(page).getWebChromeClient().onReceivedTitle(page, "使用帮助");
        assertEquals("使用帮助", ((TextView) browser.findViewById(R.id.browserTitle)).getText().toString());
        // The file link returns true: the browser handles it itself instead of letting the page
        // navigate.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, file));
        // Confirms the download dialog.
        confirm();
        waitFor(() -> browser.findViewById(R.id.downloadAction).isShown());
        click(browser, "打开");
        Intent view = shadowOf(browser).getNextStartedActivity();
        // The open intent's URI has the app's content provider authority, so the file is read
        // through that provider.
        assertEquals("com.ixronor.app.updatefiles", view.getData().getAuthority());
        assertEquals("%PDF-1.4 guide", new String(browser.getContentResolver().openInputStream(view.getData()).readAllBytes(), "UTF-8"));
        browser.findViewById(R.id.openExternal).performClick();
        // Opening externally hands the page to another app with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, shadowOf(browser).getNextStartedActivity().getAction());
    }
}
