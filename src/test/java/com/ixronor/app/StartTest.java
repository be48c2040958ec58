/*
 * Drives the app's start, log-in, registration and recovery screens under Robolectric against the
 * backend fixture from AppTest, plus a few profile rows and the video player. Each test starts an
 * activity, waits until the screen text or a finishing state shows the asynchronous work is done,
 * and then follows the activity it launched through next(). Results are checked on several sides:
 * screen text, toasts, the SessionManager session, the "deep_links" shared preferences and the
 * backend's tables or outbox. The tests rely on seeded accounts such as xiaoming and admin, and on
 * the mailed codes the backend records per address.
 */
package com.ixronor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.VideoView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The program's start, its log-in jobs and the helpers every screen leans on. */
public class StartTest extends AppTest {

    /**
     * The splash has to finish before next() can pick up the MainActivity it started, and the
     * welcome post only appears once the feed reply arrives.
     */
    @Test public void splashOpensTheHomeFeedFromTheServer() {
        SplashActivity splash = start(SplashActivity.class);
        waitFor(splash::isFinishing);
        MainActivity main = next(splash, MainActivity.class);
        waitFor(() -> screen(main).contains("欢迎来到帖信社区"));
        assertTrue(screen(main).contains("分享一个记账小工具"));
    }

    /**
     * The config is changed before the splash starts, so the config it loads already carries the
     * maintenance flag, and the splash stays open showing that message instead of moving on.
     */
    @Test public void maintenanceStopsTheStart() throws Exception {
        backend.config.put("maintenance", true).put("maintenance_message", "今晚升级数据库");
        SplashActivity splash = start(SplashActivity.class);
        waitFor(() -> screen(splash).contains("今晚升级数据库"));
        assertTrue(screen(splash).contains("维护模式"));
    }

    /**
     * Neither link is acted on without a login: the post id is kept in the "deep_links"
     * preferences and the referral code in ReferralManager. The second link carries its code in
     * the path rather than in a query parameter, and it replaces the code pending from the first.
     */
    @Test public void aPostLinkWaitsForTheLogin() {
        start(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tiexin://post?post_id=3&code=FRIEND88")));
        // getInt defaults to 0, so a post id that was never stored fails this check.
        assertEquals(3, RuntimeEnvironment.getApplication().getSharedPreferences("deep_links", 0).getInt("pending_post_id", 0));
        assertEquals("FRIEND88", ReferralManager.pending(RuntimeEnvironment.getApplication()));
        start(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tiexin://invite/PATH2026")));
        assertEquals("PATH2026", ReferralManager.pending(RuntimeEnvironment.getApplication()));
    }

    /**
     * The group token is held through registration. After the mailed code is entered, the code
     * screen opens GroupShareJoinActivity for that group.
     */
    @Test public void aGroupLinkOpensItsJoinScreenAfterTheMailedCode() {
        SplashActivity splash = start(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tiexin://group?group_token=TIEXIN2026")));
        waitFor(splash::isFinishing);
        next(splash, MainActivity.class);
        EmailCodeActivity code = register("linker", "987654321", null, "linker-pass");
        GroupShareJoinActivity join = next(code, GroupShareJoinActivity.class);
        waitFor(() -> screen(join).contains("帖信交流群"));
        // The empty string shows the pending token was used up, so the join screen will not open a
        // second time.
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("deep_links", 0).getString("pending_group_token", ""));
    }

    @Test public void passwordLoginOpensMainWithTheAccount() throws Exception {
        // An earlier session for admin with a cover URL is stored first. Logging in as xiaoming
        // must replace it, and the empty cover URL checked below shows the old account's cover did
        // not carry over.
        new SessionManager(RuntimeEnvironment.getApplication()).save("earlier", new JSONObject().put("id", 1).put("username", "admin").put("profile_cover_url", "https://appsite.example/cover.jpg"));
        LoginActivity login = typeLogin("xiaoming", "ming-pass-2");
        waitFor(login::isFinishing);
        MainActivity main = next(login, MainActivity.class);
        click(main, "我的");
        assertTrue(screen(main).contains("小明"));
        assertTrue(new SessionManager(main).isLoggedIn());
        assertEquals("", new SessionManager(main).profileCoverUrl());
    }

    @Test public void wrongPasswordIsRefused() {
        LoginActivity login = typeLogin("xiaoming", "not-the-password");
        toastExactly("用户名或密码错误");
        assertFalse(new SessionManager(login).isLoggedIn());
    }

    @Test public void aNewDeviceMustEnterTheMailedCode() throws Exception {
        // The trusted device for user 2 has a different id, so this login is treated as a new
        // device. It goes to EmailCodeActivity and leaves the session empty until the code is
        // verified.
        backend.insert("trusted_devices", new org.json.JSONObject().put("user_id", 2).put("device_id", "an-older-phone"));
        LoginActivity login = typeLogin("xiaoming", "ming-pass-2");
        started(login);
        EmailCodeActivity codeScreen = next(login, EmailCodeActivity.class);
        assertFalse(new SessionManager(login).isLoggedIn());
        set(codeScreen, R.id.code, "000000".equals(backend.lastCode("xiaoming@example.org")) ? "111111" : "000000");
        // The wrong code typed above is picked so it can never match the mailed one: "000000", or
        // "111111" when "000000" is the real code.
        codeScreen.findViewById(R.id.verifyButton).performClick();
        toastExactly("验证码不正确");
        set(codeScreen, R.id.code, backend.lastCode("xiaoming@example.org"));
        codeScreen.findViewById(R.id.verifyButton).performClick();
        waitFor(codeScreen::isFinishing);
        // The session exists only after the right code has been accepted.
        assertTrue(new SessionManager(login).isLoggedIn());
        next(codeScreen, MainActivity.class);
    }

    @Test public void registrationWithQqNumberAndMailedCode() {
        // register() finishes at the code screen with the account saved. Clearing the session and
        // logging in again with the same password shows the password was stored on the server.
        EmailCodeActivity codeScreen = register("newbie", "123456789", null, "newbie-pass");
        assertEquals("newbie", new SessionManager(codeScreen).username());
        new SessionManager(codeScreen).clear();
        LoginActivity again = typeLogin("newbie", "newbie-pass");
        waitFor(again::isFinishing);
        assertTrue(new SessionManager(again).isLoggedIn());
    }

    @Test public void passwordRecoverySetsANewPassword() {
        PasswordRecoveryActivity recovery = start(PasswordRecoveryActivity.class);
        set(recovery, R.id.username, "20002");
        recovery.findViewById(R.id.sendCode).performClick();
        // The code is sent asynchronously, so the test waits until a six-character code has been
        // recorded and the code field is visible before typing it.
        waitFor(() -> backend.lastCode("xiaoming@example.org").length() == 6 && recovery.findViewById(R.id.code).isShown());
        set(recovery, R.id.code, backend.lastCode("xiaoming@example.org"));
        set(recovery, R.id.newPassword, "fresh-pass-9");
        set(recovery, R.id.confirmPassword, "fresh-pass-9");
        recovery.findViewById(R.id.submit).performClick();
        waitFor(recovery::isFinishing);
        // After recovery the old password is refused and only the new one logs in.
        typeLogin("xiaoming", "ming-pass-2");
        toastExactly("用户名或密码错误");
        LoginActivity login = typeLogin("xiaoming", "fresh-pass-9");
        waitFor(login::isFinishing);
    }

    /**
     * After a code has been sent, choosing another account must enable the username field again
     * and hide the code field without sending another mail, which the unchanged outbox size
     * checks.
     */
    @Test public void recoveryLetsAnotherAccountBeChosenOnceACodeIsSent() {
        PasswordRecoveryActivity recovery = start(PasswordRecoveryActivity.class);
        set(recovery, R.id.username, "20002");
        recovery.findViewById(R.id.sendCode).performClick();
        waitFor(() -> recovery.findViewById(R.id.code).isShown());
        int mails = backend.outbox.size();
        click(recovery, "重新选择账号");
        settled(recovery);
        assertTrue(recovery.findViewById(R.id.username).isEnabled());
        assertFalse(recovery.findViewById(R.id.code).isShown());
        assertEquals(mails, backend.outbox.size());
    }

    @Test public void qqButtonSaysQqIsMissing() {
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.qqLoginButton).performClick();
        toast("未检测到手机QQ");
    }

    /**
     * Clearing the server's sessions table makes the stored token invalid. MainActivity then
     * clears the local session and opens LoginActivity.
     */
    @Test public void expiredLoginClearsTheSessionAndOpensLogin() throws Exception {
        SessionManager session = login("xiaoming");
        backend.table("sessions").clear();
        MainActivity main = start(MainActivity.class);
        started(main);
        assertFalse(session.isLoggedIn());
        assertNotNull(next(main, LoginActivity.class));
    }

    @Test public void cinemaRowOpensTheCinemaUnlessTheConfigKeepsItForMembers() throws Exception {
        login("xiaoming");
        MainActivity main = start(MainActivity.class);
        click(main, "我的");
        click(main, "影视");
        // getNextStartedActivity removes the intent it returns, so the null check after the config
        // change only sees what the second click started.
        assertEquals(com.ixronor.app.cinema.HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Once cinema_member_required is applied, the cinema row starts nothing and shows a dialog
        // instead.
        AppConfig.applyRemote(main, new org.json.JSONObject().put("cinema_member_required", true));
        click(main, "影视");
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(dialog().isShowing());
    }

    /**
     * No login is needed here. Each click's intent is taken off the started list inside the loop,
     * so each row is checked against the activity it started itself.
     */
    @Test public void profileRowsOpenTheirScreens() {
        MainActivity main = start(MainActivity.class);
        click(main, "我的");
        String[][] rows = {{"远程联机", RemoteLanActivity.class.getName()}, {"音乐", MusicActivity.class.getName()}, {"全站搜索", UnifiedSearchActivity.class.getName()}};
        for (String[] row : rows) {
            click(main, row[0]);
            assertEquals(row[1], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test public void videoPlayerPlaysTheGivenUrl() {
        VideoPlayerActivity player = start(VideoPlayerActivity.class, new Intent().putExtra("video_url", backend.url() + "clip.mp4"));
        VideoView video = first(player.getWindow().getDecorView(), VideoView.class);
        assertEquals(backend.url() + "clip.mp4", shadowOf(video).getVideoURIString());
        // Started without a "video_url" extra, the player finishes at once.
        assertTrue(start(VideoPlayerActivity.class).isFinishing());
    }
}
