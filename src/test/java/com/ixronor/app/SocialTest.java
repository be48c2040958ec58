/*
 * Runs the social features through the real screens and ApiClient against the test backend, using
 * two accounts inserted before each test. The helpers let a test act as either account through API
 * calls made with a session token of its own, while login picks which account the screens act as.
 * until moves the main looper's clock forward so polls and timers fire. Tests under "jobs" walk
 * one user flow across both accounts and check screens, stored rows and notices. Tests under
 * "rules" call the API directly and expect refusals. The notification tests drive
 * MessagePollService and read the intents behind its notifications.
 */
package com.ixronor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.backend.Accounts;
import stub.backend.Backend;

/** Friends, groups, chat, notices, referral and the background message service, with two accounts made here. */
public class SocialTest extends AppTest {
    /**
     * Database ids of the two accounts, made again before each test and passed as user_id,
     * target_id or member_ids.
     */
    private int qing, mu;

    @Before public void twoAccounts() throws Exception {
        qing = account("qingqing", "小青");
        mu = account("amu", "阿木");
    }

    private int account(String username, String nickname) throws Exception {
        // Builds a verified account. Its invite code is the upper-cased username plus 01, so
        // qingqing gets QINGQING01, the code the referral test registers with.
        JSONObject u = new JSONObject().put("username", username).put("nickname", nickname).put("email", username + "@example.org").put("email_verified", true)
                .put("avatar_color", "#2F80ED").put("points", 0).put("invite_code", username.toUpperCase() + "01").put("created_at", "2026-04-01 09:00:00");
        // The password is the username plus "-pass", such as qingqing-pass, which the log-in
        // screen test types in.
        Accounts.setPassword(u, username + "-pass");
        // insert returns the stored row, and its id is what the other helpers pass around.
        return backend.insert("users", u).getInt("id");
    }

    /** Runs the main looper with the clock moving (timers such as the chat's poll fire) until the condition holds. */
    private static void until(BooleanSupplier condition) {
        // Gives up after 30 s of real time. Each round moves the main looper's clock 100 ms so
        // delayed posts run, then sleeps 30 ms of real time so other threads can answer.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && !condition.getAsBoolean();) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(30); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // The condition is checked once more after the loop. A condition that turns true right at
        // the deadline still passes, and a miss fails with a message.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    private String token(String username) throws Exception {
        // Makes a backend session labelled as another phone and returns its token. API calls made
        // with it act as that user without going through the app's log-in.
        return Accounts.session(backend, backend.first("users", "username", username), "other-phone", "Test", null).getString("token");
    }

    private JSONObject post(String username, String endpoint, Object... pairs) throws Exception {
        JSONObject body = new JSONObject();
        // pairs alternate key and value, so post(u, e, "user_id", 5) sends {"user_id":5}. An odd
        // count throws on pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) body.put((String) pairs[i], pairs[i + 1]);
        return ApiClient.postJson(endpoint, body, token(username));
    }

    /**
     * The first 20 notices as one JSON string, which tests search with contains.
     */
    private String notices(String username) throws Exception { return ApiClient.get("notifications.php?page=1&per_page=20", token(username)).toString(); }

    private void befriend() throws Exception {
        post("qingqing", "friend_request_send.php", "user_id", mu);
        // mu accepts the first friend request row sent by qing, which is the one just made.
        post("amu", "friend_request_action.php", "request_id", backend.first("friend_requests", "from_user_id", qing).getInt("id"), "action", "accept");
    }

    /** 小青's group 周末爬山 with 阿木 invited; joined when asked. */
    private JSONObject group(boolean joined) throws Exception {
        befriend();
        // Listing mu in member_ids invites mu rather than adding mu: the group starts with one
        // member, and the accept below uses mu's invite row.
        JSONObject g = post("qingqing", "group_create.php", "name", "周末爬山", "member_ids", new JSONArray().put(mu)).getJSONObject("group");
        if (joined) post("amu", "group_invite_action.php", "invite_id", backend.first("group_invites", "invitee_id", mu).getInt("id"), "action", "accept");
        // Returns the backend's stored row, not the API answer. The management test polls it for a
        // change made through the screen, and the share test reads its share_token.
        return backend.find("groups", g.getInt("id"));
    }

    private static <T extends Activity> T openFromNotices(MainActivity main, String text, Class<T> type) {
        // Goes from the notification action on the main screen to the notice center, waits for the
        // notice with that text, taps it and returns the screen it opens.
        main.findViewById(R.id.notificationAction).performClick();
        NotificationCenterActivity center = next(main, NotificationCenterActivity.class);
        until(() -> screen(center).contains(text));
        click(center, text);
        return next(center, type);
    }

    private static MainActivity discover() {
        MainActivity main = start(MainActivity.class);
        click(main, "发现");
        return main;
    }

    private static void send(ChatActivity chat, String text) {
        set(chat, R.id.messageInput, text);
        chat.findViewById(R.id.sendButton).performClick();
        // Sending counts as done once the text shows in the chat and the input has been cleared.
        until(() -> screen(chat).contains(text) && ((EditText) chat.findViewById(R.id.messageInput)).getText().length() == 0);
    }

    // ---- jobs

    @Test public void friendIsFoundAskedAndAcceptedThenListedInDiscover() throws Exception {
        login("qingqing");
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.plusButton).performClick();
        main.findViewById(R.id.quickFriend).performClick();
        FriendSearchActivity search = next(main, FriendSearchActivity.class);
        set(search, R.id.searchInput, "阿木");
        search.findViewById(R.id.searchButton).performClick();
        until(() -> screen(search).contains("@amu"));
        click(search, "添加");
        // The send is confirmed by the toast, and the result row then reads as already applied.
        until(() -> toasted("好友申请已发送", true));
        assertTrue(screen(search).contains("已申请"));

        login("amu");
        MainActivity home = start(MainActivity.class);
        home.findViewById(R.id.notificationAction).performClick();
        NotificationCenterActivity center = next(home, NotificationCenterActivity.class);
        until(() -> screen(center).contains("小青 请求添加你为好友"));
        // Opening the notice center must mark mu's stored event as read.
        until(() -> backend.first("events", "user_id", mu).optBoolean("read"));
        click(center, "好友申请  ›");
        FriendRequestsActivity requests = next(center, FriendRequestsActivity.class);
        until(() -> screen(requests).contains("收到的申请"));
        click(requests, "接受");
        until(() -> screen(requests).contains("暂无好友申请"));
        // An empty list shows only the empty text, not the all-loaded footer.
        assertFalse(screen(requests).contains("已加载全部好友申请"));
        click(home, "发现");
        until(() -> screen(home).contains("小青"));
        assertTrue(notices("qingqing").contains("阿木 已成为你的好友"));
    }

    @Test public void groupIsCreatedWithInvitesAndJoinedAfterTheAnnouncement() throws Exception {
        befriend();
        login("qingqing");
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.plusButton).performClick();
        main.findViewById(R.id.quickGroup).performClick();
        GroupCreateActivity create = next(main, GroupCreateActivity.class);
        until(() -> screen(create).contains("阿木"));
        set(create, R.id.groupName, "周末爬山");
        click(create, "阿木");
        create.findViewById(R.id.createButton).performClick();
        until(create::isFinishing);
        ChatActivity chat = next(create, ChatActivity.class);
        until(() -> screen(chat).contains("1 位成员"));
        // The announcement is put straight on the stored group row with show-on-join turned on, so
        // the join below has to raise it.
        backend.first("groups", "name", "周末爬山").put("announcement", "早上八点集合").put("announcement_enabled", true).put("announcement_popup_on_join", true);

        login("amu");
        GroupInvitesActivity invites = openFromNotices(start(MainActivity.class), "群聊邀请  ›", GroupInvitesActivity.class);
        until(() -> screen(invites).contains("小青 邀请你加入"));
        click(invites, "同意加入");
        until(() -> dialog() != null);
        // The popup can't be dismissed by back or by an outside tap; only its button goes on.
        assertFalse(shadowOf(dialog()).isCancelable());
        assertEquals("早上八点集合", shadowOf(dialog()).getMessage().toString());
        confirm();
        // The chat screen is started only after the popup is confirmed.
        until(() -> shadowOf(invites).peekNextStartedActivity() != null);
        ChatActivity joined = next(invites, ChatActivity.class);
        until(() -> screen(joined).contains("2 位成员") && joined.findViewById(R.id.groupAnnouncementBar).isShown());
        // The owner gets a notice that mu joined the group.
        assertTrue(notices("qingqing").contains("阿木 已加入「周末爬山」"));
    }

    @Test public void chatSendsTextBothWaysAndKeepsTheHistory() throws Exception {
        befriend();
        login("qingqing");
        MainActivity main = discover();
        until(() -> screen(main).contains("阿木"));
        click(main, "阿木");
        ChatActivity chat = next(main, ChatActivity.class);
        until(() -> screen(chat).contains("还没有消息"));
        send(chat, "今晚一起吃饭吗？");

        login("amu");
        MainActivity home = discover();
        // mu's conversation list shows the last message with one unread.
        until(() -> screen(home).contains("今晚一起吃饭吗？  · 1 条未读"));
        click(home, "小青");
        ChatActivity other = next(home, ChatActivity.class);
        // Waiting for the progress bar to hide means the history has loaded before mu replies.
        until(() -> screen(other).contains("今晚一起吃饭吗？") && !other.findViewById(R.id.progress).isShown());
        send(other, "好呀，七点见");
        // Marking the accepted request as rejected makes the backend treat the two as non-friends.
        // Reopening the chat then has to warn that only friends can chat while still showing the
        // history. The row is set back to accepted afterwards.
        backend.first("friend_requests", "from_user_id", qing).put("status", "rejected");
        ChatActivity again = start(ChatActivity.class, new Intent().putExtra("friend_id", qing).putExtra("friend_name", "小青"));
        until(() -> toasted("只能和好友聊天", true));
        assertTrue(screen(again).contains("今晚一起吃饭吗？") && screen(again).contains("好呀，七点见"));
        backend.first("friend_requests", "from_user_id", qing).put("status", "accepted");

        login("qingqing");
        // The first chat screen, still open, must pick up the reply through its poll, which the
        // clock steps in until let fire.
        until(() -> screen(chat).contains("好呀，七点见"));
    }

    @Test public void chatSendsImagesAndFilesAndSearchJumpsToTheMessage() throws Exception {
        befriend();
        // An earlier text from mu gives the search below something to find.
        post("amu", "chat_v4.php", "action", "send", "target_id", qing, "group_mode", 0, "type", "text", "body", "周六去爬山");
        login("qingqing");
        ChatActivity chat = start(ChatActivity.class, new Intent().putExtra("friend_id", mu).putExtra("friend_name", "阿木"));
        until(() -> screen(chat).contains("周六去爬山"));
        chat.findViewById(R.id.plusButton).performClick();
        chat.findViewById(R.id.imageButton).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        // The picker's result is a local drawable file, which the chat uploads as an image.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("src/main/res/drawable/bg_card.png"))));
        chat.findViewById(R.id.fileButton).performClick();
        pick = shadowOf(chat).getNextStartedActivityForResult();
        // The file picker uses ACTION_OPEN_DOCUMENT. Its result is held back until the image row
        // is stored and the progress bar is gone, so the file upload starts after the image one
        // ends.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        until(() -> backend.first("messages", "type", "image") != null && !chat.findViewById(R.id.progress).isShown());
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("stubs/backend/seed.json"))));
        until(() -> screen(chat).contains("文件："));
        String image = backend.first("messages", "type", "image").getString("url");
        // For mu, the conversation's last-message preview is the file label.
        assertEquals("[文件]", ApiClient.get("chat_v4.php?action=conversations", token("amu")).getJSONArray("items").getJSONObject(0).getString("last_message"));

        chat.findViewById(R.id.chatSearch).performClick();
        ShadowActivity.IntentForResult searchFor = shadowOf(chat).getNextStartedActivityForResult();
        // The search screen is built from the very intent the chat started for a result, so it
        // gets the chat's extras.
        ChatSearchActivity search = Robolectric.buildActivity(ChatSearchActivity.class, searchFor.intent).setup().get();
        until(() -> screen(search).contains("[image]") && screen(search).contains("[file]"));
        set(search, R.id.query, "爬山");
        search.findViewById(R.id.search).performClick();
        // Before a query the search lists media entries too; after "爬山" only the text match
        // remains.
        until(() -> screen(search).contains("周六去爬山") && !screen(search).contains("[image]"));
        click(search, "周六去爬山");
        assertTrue(search.isFinishing());
        // The search's result code and intent are fed back into the chat, as the system would do.
        shadowOf(chat).receiveResult(searchFor.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        // The message row is two levels above its text view. Jumping to it paints the row with
        // accent_soft.
        View row = (View) findText(chat.findViewById(R.id.messageList), "周六去爬山").getParent().getParent();
        until(() -> row.getBackground() instanceof ColorDrawable && ((ColorDrawable) row.getBackground()).getColor() == chat.getResources().getColor(R.color.accent_soft));
        // Uploaded image URLs start with the backend's base URL.
        assertTrue(image.startsWith(backend.url()));
    }

    @Test public void groupManagementEditsTheAnnouncementSetsAnAdminAndRemovesAMember() throws Exception {
        // group(true), so mu is already a member for the owner to manage.
        JSONObject g = group(true);
        login("qingqing");
        MainActivity main = discover();
        until(() -> screen(main).contains("周末爬山"));
        click(main, "周末爬山");
        ChatActivity chat = next(main, ChatActivity.class);
        until(() -> screen(chat).contains("2 位成员"));
        chat.findViewById(R.id.groupMenu).performClick();
        GroupManageActivity manage = next(chat, GroupManageActivity.class);
        until(() -> screen(manage).contains("你的身份：群主") && screen(manage).contains("成员 · @amu"));
        manage.findViewById(R.id.editAnnouncement).performClick();
        // answer fills the announcement prompt that the edit button opened.
        answer("早上八点集合");
        until(() -> screen(manage).contains("早上八点集合") && !manage.findViewById(R.id.progress).isShown());
        manage.findViewById(R.id.announcementEnabledSwitch).performClick();
        // The switch change has to reach the stored group row g.
        until(() -> g.optBoolean("announcement_enabled") && !manage.findViewById(R.id.progress).isShown());
        click(manage, "管理");
        // In the member's action dialog, item 0 makes the member an admin. Further down, item 1
        // followed by a confirmation removes the member.
        shadowOf(dialog()).clickOnItem(0);
        until(() -> screen(manage).contains("管理员 · @amu"));
        // The owner's chat screen, opened earlier, picks up the new announcement and shows its
        // bar.
        until(() -> chat.findViewById(R.id.groupAnnouncementBar).isShown() && screen(chat).contains("早上八点集合"));

        login("amu");
        GroupManageActivity asAdmin = openFromNotices(start(MainActivity.class), "你已被设为群管理员", GroupManageActivity.class);
        until(() -> screen(asAdmin).contains("你的身份：管理员"));
        assertTrue(notices("amu").contains("群公告已更新：早上八点集合"));

        login("qingqing");
        click(manage, "管理");
        shadowOf(dialog()).clickOnItem(1);
        confirm();
        until(() -> screen(manage).contains("群成员（1）"));
        assertTrue(notices("amu").contains("你已被移出群聊"));
    }

    @Test public void shareLinkSendsAJoinRequestTheOwnerApproves() throws Exception {
        JSONObject g = group(false);
        // The link carries the group's share_token in the app's own scheme. SplashActivity turns
        // it into the join screen.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tiexin://group?group_token=" + g.getString("share_token")));
        login("amu");
        SplashActivity splash = start(SplashActivity.class, link);
        until(splash::isFinishing);
        GroupShareJoinActivity join = next(splash, GroupShareJoinActivity.class);
        // mu is not a member yet, so the screen offers to apply and shows a one-member group.
        until(() -> screen(join).contains("申请加入") && screen(join).contains("1 位成员"));
        click(join, "申请加入");
        until(() -> screen(join).contains("已提交入群申请，等待管理员同意"));

        login("qingqing");
        GroupManageActivity manage = openFromNotices(start(MainActivity.class), "阿木 申请加入群聊", GroupManageActivity.class);
        until(() -> screen(manage).contains("入群申请（1）"));
        click(manage, "同意");
        until(() -> screen(manage).contains("群成员（2）"));

        login("amu");
        // Opening the same token again as a member offers entry to the chat instead.
        GroupShareJoinActivity again = start(GroupShareJoinActivity.class, new Intent().putExtra("group_token", g.getString("share_token")));
        until(() -> screen(again).contains("进入群聊"));
        click(again, "进入群聊");
        Intent opened;
        // Skips any other activity starts queued before the ChatActivity one.
        do opened = shadowOf(again).getNextStartedActivity(); while (opened != null && !ChatActivity.class.getName().equals(opened.getComponent().getClassName()));
        assertEquals(g.getInt("id"), opened.getIntExtra("group_id", 0));
    }

    @Test public void referralScreenShowsTheCodeAndTheRewardsOfARegistration() throws Exception {
        login("qingqing");
        InviteActivity invite = fromProfile("邀请好友", InviteActivity.class);
        until(() -> screen(invite).contains("QINGQING01") && screen(invite).contains("还没有邀请记录"));
        // Clears the session so that register runs as a new user, not as qing.
        new SessionManager(invite).clear();
        // Registering with qing's invite code gives the new user 20 points and a notice.
        register("xiaolu", "987654321", "QINGQING01", "xiaolu-pass");
        assertEquals(20, backend.first("users", "username", "xiaolu").optInt("points"));
        assertTrue(notices("xiaolu").contains("通过邀请注册获得 20 积分"));

        login("qingqing");
        InviteActivity after = start(InviteActivity.class);
        // qing's page counts one invite and the 20 points, and lists the new username.
        until(() -> screen(after).contains("已成功邀请 1 人 · 累计获得 20 积分") && screen(after).contains("xiaolu"));
    }

    private static boolean pollStarted() {
        // Takes every queued service start off the queue, so each call sees only the starts made
        // since the last call. Only a start of MessagePollService with no action counts; the stop
        // request carries an action.
        boolean found = false;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
            found |= MessagePollService.class.getName().equals(i.getComponent().getClassName()) && i.getAction() == null;
        return found;
    }

    private static Intent opens(ShadowNotificationManager nm, String title) {
        // Matches by exact title and returns the intent saved in the notification's content
        // PendingIntent, or null when no title matches.
        for (Notification n : nm.getAllNotifications()) if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return shadowOf(n.contentIntent).getSavedIntent();
        return null;
    }

    @Test public void followAndLikeNoticesOpenTheFollowerAndThePost() throws Exception {
        // An approved post by qing in board 1, for mu to like.
        int post = backend.insert("posts", new JSONObject().put("board_id", 1).put("user_id", qing).put("title", "周末去哪儿").put("text", "求推荐").put("status", "approved").put("created_at", Backend.now())).getInt("id");
        post("amu", "profile_v53.php", "action", "follow", "user_id", qing);
        post("amu", "moment_like.php", "moment_id", post);
        // qing favourites software 1, so the update to it posted next gives qing a new-version
        // notice.
        post("qingqing", "software_v53.php", "action", "favorite", "software_id", 1);
        post("xiaoming", "software_v53.php", "action", "update", "software_id", 1, "name", "轻记账", "version_name", "2.2.0", "download_url", "https://appsite.example/app.apk");
        login("qingqing");
        MainActivity main = start(MainActivity.class);
        // Each notice opens its screen with the id of the user, post or software it is about.
        assertEquals(mu, openFromNotices(main, "阿木 关注了你", UserProfileActivity.class).getIntent().getIntExtra("user_id", 0));
        assertEquals(post, openFromNotices(main, "论坛帖子收到点赞", PostDetailActivity.class).getIntent().getIntExtra("post_id", 0));
        assertEquals(1, openFromNotices(main, "收藏的软件有新版本", SoftwareDetailActivity.class).getIntent().getIntExtra("software_id", 0));
    }

    @Test public void pollServiceShowsEachEventAsANotificationOpeningItsScreen() throws Exception {
        SessionManager session = login("qingqing");
        ServiceController<MessagePollService> service = Robolectric.buildService(MessagePollService.class).create();
        // Waits until the session has recorded an event id, so the events made below come after
        // the service's starting point.
        until(() -> session.lastEventId() > 0);
        befriend();
        post("amu", "chat_v4.php", "action", "send", "target_id", qing, "group_mode", 0, "type", "text", "body", "在吗");
        int g = post("amu", "group_create.php", "name", "读书会", "member_ids", new JSONArray().put(qing)).getJSONObject("group").getInt("id");
        post("qingqing", "group_invite_action.php", "invite_id", backend.first("group_invites", "invitee_id", qing).getInt("id"), "action", "accept");
        post("amu", "chat_v4.php", "action", "send", "target_id", g, "group_mode", 1, "type", "text", "body", "周五见");
        post("amu", "group_manage.php", "action", "update", "group_id", g, "announcement", "每周五晚上");
        ShadowNotificationManager nm = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // Waits for the notification titled with the group name alone, then checks the target of
        // each earlier one.
        until(() -> opens(nm, "读书会") != null);
        // The friend-accepted notice opens tab 2.
        assertEquals(2, opens(nm, "好友申请已通过").getIntExtra("open_tab", 0));
        assertEquals(mu, opens(nm, "阿木").getIntExtra("friend_id", 0));
        assertEquals(NotificationCenterActivity.class.getName(), opens(nm, "新的群聊邀请").getComponent().getClassName());
        // Group chat notices are titled with the group and then the sender, and open ChatActivity
        // on that group.
        assertEquals(g, opens(nm, "读书会 · 阿木").getIntExtra("group_id", 0));
        assertEquals(ChatActivity.class.getName(), opens(nm, "读书会 · 阿木").getComponent().getClassName());
        assertEquals(NotificationCenterActivity.class.getName(), opens(nm, "读书会").getComponent().getClassName());

        // the store's and growth centre's notices: a sponsor review, a lottery win, a favourite's new version, a task reward
        post("qingqing", "sponsor_submit.php", "amount", "12.5", "channel", "wechat", "message", "加油");
        // The admin approves qing's sponsor record. The other calls below add a lottery win, a
        // favourite's new version and a task reward, each with its own notice.
        post("admin", "admin_native.php", "action", "sponsor_review", "id", backend.first("sponsors", "user_id", qing).getInt("id"), "operation", "approve", "note", "感谢支持");
        post("qingqing", "lottery.php", "action", "join", "lottery_id", 1);
        post("admin", "admin_native.php", "action", "lottery_draw", "id", 1);
        post("qingqing", "software_v53.php", "action", "favorite", "software_id", 1);
        post("xiaoming", "software_v53.php", "action", "update", "software_id", 1, "name", "轻记账", "version_name", "2.2.0", "download_url", "https://appsite.example/app.apk");
        post("qingqing", "moment_comment.php", "moment_id", 1, "body", "学到了");
        post("qingqing", "community_v4.php", "action", "task_claim", "task", "comment");
        // All four notices must be present before their targets are checked.
        until(() -> opens(nm, "成长任务奖励") != null && opens(nm, "收藏的软件有新版本") != null && opens(nm, "恭喜抽中奖品") != null && opens(nm, "赞助记录已确认") != null);
        assertEquals(SponsorActivity.class.getName(), opens(nm, "赞助记录已确认").getComponent().getClassName());
        // The lottery notice's text names the draw and the prize.
        for (Notification n : nm.getAllNotifications()) if ("恭喜抽中奖品".equals(n.extras.getString(Notification.EXTRA_TITLE))) assertEquals("四月社区抽奖 · 机械键盘一把", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(LotteryActivity.class.getName(), opens(nm, "恭喜抽中奖品").getComponent().getClassName());
        assertEquals(1, opens(nm, "收藏的软件有新版本").getIntExtra("software_id", 0));
        assertEquals(GrowthCenterActivity.class.getName(), opens(nm, "成长任务奖励").getComponent().getClassName());

        // Sends the stop action to the running service. Messages sent after it must not produce a
        // notification.
        service.withIntent(new Intent().setAction("com.ixronor.app.STOP_BACKGROUND")).startCommand(0, 2);
        post("amu", "chat_v4.php", "action", "send", "target_id", qing, "group_mode", 0, "type", "text", "body", "收到请回复");
        Thread.sleep(1000);
        post("amu", "chat_v4.php", "action", "send", "target_id", qing, "group_mode", 0, "type", "text", "body", "人呢");
        // Three seconds of looper time plus about a second of real time give any poll a chance to
        // run before the check.
        for (int i = 0; i < 3; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Thread.sleep(300); }
        for (Notification n : nm.getAllNotifications()) assertFalse("人呢".equals(n.extras.getString(Notification.EXTRA_TEXT)));
    }

    @Test public void pollingStartsAtBootAndLogInAndStopsAtLogOut() throws Exception {
        login("qingqing");
        Context app = RuntimeEnvironment.getApplication();
        // With a logged-in session, a boot broadcast starts the poll service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pollStarted());
        // setPackage sends the restart broadcast to this app only.
        app.sendBroadcast(new Intent("com.ixronor.app.RESTART_BACKGROUND").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pollStarted());

        AccountSecurityActivity security = security();
        // Logging out everywhere stops the poll service, and a later boot no longer starts it.
        click(security, "退出所有设备");
        confirm();
        until(security::isFinishing);
        assertEquals(MessagePollService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pollStarted());

        LoginActivity login = next(security, LoginActivity.class);
        set(login, R.id.username, "qingqing");
        set(login, R.id.password, "qingqing-pass");
        // Logging in again from the log-in screen starts polling again.
        login.findViewById(R.id.actionButton).performClick();
        until(login::isFinishing);
        assertTrue(pollStarted());
    }

    @Test public void backgroundSettingsTurnReceivingOffAndOnAndSendATestNotification() throws Exception {
        SessionManager session = login("qingqing");
        // Opening the settings screen while background receiving is on starts polling.
        BackgroundSettingsActivity settings = open(center(), "后台消息通知", BackgroundSettingsActivity.class);
        assertTrue(pollStarted());
        click(settings, "停用后台接收");
        // Turning receiving off changes the session at once; the screen's status text follows
        // later.
        assertFalse(session.backgroundEnabled());
        until(() -> screen(settings).contains("后台接收：已停用"));
        click(settings, "立即检查服务器消息");
        // A manual check while receiving is off is refused with a toast and starts no service.
        toastExactly("请先启用后台接收");
        assertFalse(pollStarted());
        click(settings, "启用后台接收");
        assertTrue(session.backgroundEnabled() && pollStarted());
        assertTrue(screen(settings).contains("后台接收：已启用"));
        click(settings, "发送测试通知");
        toastExactly("测试通知已发送，请查看通知栏");
        ShadowNotificationManager nm = shadowOf((NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE));
        // The test notification opens the settings screen.
        assertEquals(BackgroundSettingsActivity.class.getName(), opens(nm, "帖信社区测试通知").getComponent().getClassName());
    }

    // ---- rules

    @Test public void onlyTheRecipientAnswersAFriendRequestAndOnlyFriendsChat() throws Exception {
        post("qingqing", "friend_request_send.php", "user_id", mu);
        int id = backend.first("friend_requests", "from_user_id", qing).getInt("id");
        // The sender cannot answer its own request, and the pair cannot chat yet.
        refused("只有收到申请的人可以处理", () -> post("qingqing", "friend_request_action.php", "request_id", id, "action", "accept"));
        refused("只能和好友聊天", () -> post("qingqing", "chat_v4.php", "action", "send", "target_id", mu, "group_mode", 0, "type", "text", "body", "在吗"));
        post("amu", "friend_request_action.php", "request_id", id, "action", "reject");
        // A request that has already been rejected cannot be accepted afterwards.
        refused("这条申请已经处理过了", () -> post("amu", "friend_request_action.php", "request_id", id, "action", "accept"));
        assertTrue(notices("qingqing").contains("阿木 拒绝了好友申请"));
        // After the rejection, a search shows no friend status between the two.
        assertEquals("none", ApiClient.get("users_search.php?q=amu", token("qingqing")).getJSONArray("items").getJSONObject(0).getString("friend_status"));
    }

    @Test public void onlyMembersReadInviteAndOnlyManagersManageAGroup() throws Exception {
        int g = group(false).getInt("id");
        int invite = backend.first("group_invites", "invitee_id", mu).getInt("id");
        String history = "chat_v4.php?action=history&target_id=" + g + "&group_mode=1";
        // Before accepting, the invitee is not a member, so reading the history and inviting
        // others are both refused.
        refused("你不是该群成员", () -> ApiClient.get(history, token("amu")));
        refused("你不是该群成员", () -> post("amu", "group_invite_send.php", "group_id", g, "member_ids", new JSONArray().put(qing)));
        refused("只有被邀请的人可以处理", () -> post("qingqing", "group_invite_action.php", "invite_id", invite, "action", "accept"));
        post("amu", "group_invite_action.php", "invite_id", invite, "action", "accept");
        ApiClient.get(history, token("amu"));
        // An ordinary member cannot rename the group; once made admin, mu still cannot set admins
        // or remove the owner.
        refused("只有群主或管理员可以操作", () -> post("amu", "group_manage.php", "action", "update", "group_id", g, "name", "改个名"));
        post("qingqing", "group_manage.php", "action", "set_admin", "group_id", g, "user_id", mu, "enabled", true);
        refused("只有群主可以设置管理员", () -> post("amu", "group_manage.php", "action", "set_admin", "group_id", g, "user_id", qing, "enabled", false));
        refused("不能移出该成员", () -> post("amu", "group_manage.php", "action", "remove_member", "group_id", g, "user_id", qing));
        post("qingqing", "group_manage.php", "action", "remove_member", "group_id", g, "user_id", mu);
        // The removed member loses access to the history.
        refused("你不是该群成员", () -> ApiClient.get(history, token("amu")));
    }

    @Test public void voiceAndFileMessagesFollowTheSwitches() throws Exception {
        befriend();
        // Both switches are turned off in the backend config. SplashActivity runs to completion
        // before the chat opens.
        backend.config.put("voice_message_enabled", false).put("file_message_enabled", false);
        login("qingqing");
        SplashActivity splash = start(SplashActivity.class);
        until(splash::isFinishing);
        ChatActivity chat = start(ChatActivity.class, new Intent().putExtra("friend_id", mu).putExtra("friend_name", "阿木"));
        // With the switches off, the voice, file and video buttons are hidden while the image
        // button stays.
        for (int id : new int[]{R.id.voiceButton, R.id.fileButton, R.id.videoButton}) assertEquals(View.GONE, chat.findViewById(id).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.imageButton).getVisibility());
        java.util.Map<String, String> fields = new java.util.HashMap<>();
        fields.put("action", "send"); fields.put("target_id", String.valueOf(mu)); fields.put("group_mode", "0"); fields.put("type", "voice"); fields.put("duration", "2");
        // The server refuses a voice upload while the switch is off. Once it is on, the same
        // upload is stored and keeps its duration of 2.
        refused("语音消息暂未开放", () -> ApiClient.postMultipartAudioBytes("chat_v4.php", new byte[]{1, 2, 3}, fields, token("qingqing")));
        backend.config.put("voice_message_enabled", true);
        assertEquals(2, ApiClient.postMultipartAudioBytes("chat_v4.php", new byte[]{1, 2, 3}, fields, token("qingqing")).getJSONObject("item").getInt("duration"));
    }
}
