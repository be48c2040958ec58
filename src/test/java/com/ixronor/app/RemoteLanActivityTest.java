/*
 * Drives RemoteLanActivity from the screen down to a relay started once for the class, with
 * LanMember connections acting as the other phones in a room. startRelay points the app at that
 * relay, and at a free local port, through system properties. Each test opens the screen, then
 * grants VPN consent and replays the service starts through runService. It then checks three
 * things: the screen, the relay frames the members receive, and the packets on the shadow TUN
 * device. After each test the service and every member are closed so rooms do not carry over.
 */
package com.ixronor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stub.lanrelay.LanRelay;
import stub.lantun.ShadowTunBuilder;
import stub.lantun.ShadowTunVpnService;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The remote LAN jobs, from the screen through RemoteLanVpnService to the stand-in relay and other phones. */
@Config(shadows = {ShadowTunBuilder.class, ShadowTunVpnService.class})
public class RemoteLanActivityTest extends AppTest {
    // Static, so all tests share one relay; startRelay makes it only while it is still null. It is
    // created with port 0, and its real port is read back through port().
    private static LanRelay relay;
    // Every member made through member(), all closed in leave.
    private final List<LanMember> members = new ArrayList<>();
    // Built by runService from the first service intent of a test and reused for the later ones.
    private ServiceController<RemoteLanVpnService> service;

    @BeforeClass public static void startRelay() throws Exception {
        if (relay == null) relay = new LanRelay(0);
        System.setProperty("ixronor.lan.relay", "127.0.0.1");
        System.setProperty("ixronor.lan.relay.port", String.valueOf(relay.port()));
        // a free port for this run's phone rooms, so that two runs on one machine don't meet
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) { System.setProperty("ixronor.lan.local.port", String.valueOf(free.getLocalPort())); }
    }

    @After public void leave() throws Exception {
        // The looper is idled after destroy so any work the service posts while stopping runs
        // before the member sockets close.
        if (service != null) service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        for (LanMember m : members) m.close();
    }

    private LanMember member(int port, String room, String nickname, String password) throws Exception {
        LanMember m = new LanMember(port, room, nickname, password);
        members.add(m);
        return m;
    }

    /** Gives the VPN consent the screen asked for, then runs every service intent it sent, as the system would. */
    private void runService(Activity a) {
        // The screen asks for consent through startActivityForResult; answering RESULT_OK plays
        // the user accepting the system dialog.
        ShadowActivity.IntentForResult consent = shadowOf(a).getNextStartedActivityForResult();
        if (consent != null) shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, null);
        Intent intent;
        // Drains every queued service start. The first builds and creates the service with start
        // id 1, and later ones go to the same instance with start id 2, as repeated startService
        // calls would.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(RemoteLanVpnService.class, intent).create().startCommand(0, 1);
            else service.withIntent(intent).startCommand(0, 2);
        }
    }

    private RemoteLanActivity joinFromList(String room) {
        RemoteLanActivity a = start(RemoteLanActivity.class);
        waitFor(() -> findText(a.getWindow().getDecorView(), room) != null);
        click(a, room);
        runService(a);
        // The connected text alone isn't enough: a count above one means the other member is known
        // too before the test goes on.
        waitFor(() -> screen(a).contains("已连接") && RemoteLanVpnService.memberCount() > 1);
        return a;
    }

    private static int myNumber() { return Integer.parseInt(RemoteLanVpnService.assignedIp().substring(8)); }

    @Test public void joinsARoomFromTheListAndSeesItsMembers() throws Exception {
        member(relay.port(), "周末开黑", "阿明", "");
        RemoteLanActivity a = joinFromList("周末开黑");
        // the relay may send the count before the names
        waitFor(() -> screen(a).contains("2/4 人 · 房主 阿明") && screen(a).contains("阿明\n10.88.0.2 · 房主") && screen(a).contains("用户\n10.88.0.3 · 我"));
        assertNull("only the owner may move members out", findText(a.getWindow().getDecorView(), "移出"));
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's ongoing notification, id 39170, has to show the member count too.
        waitFor(() -> shadowOf(nm).getNotification(39170).extras.getString("android.text").endsWith("2/4 人"));
    }

    @Test public void theAdminsCategoriesShowOnTheListPageOnceSaved() throws Exception {
        login("admin");
        RemoteLanActivity before = start(RemoteLanActivity.class);
        // The first list page must have cached its categories before the admin adds one; the page
        // opened afterwards has to show the added one.
        waitFor(() -> MainDataCache.load(before, 1, "remote_lan_categories") != null);
        AdminPanelActivity panel = start(AdminPanelActivity.class);
        settled(panel);
        click(panel, "联机板块");
        waitFor(() -> screen(panel).contains("暂无联机板块"));
        click(panel, "＋ 新增联机板块");
        confirm("游戏板块名称", "我的世界", "板块说明", "方块生存联机");
        waitFor(() -> screen(panel).contains("方块生存联机"));
        RemoteLanActivity after = start(RemoteLanActivity.class);
        waitFor(() -> screen(after).contains("我的世界\n方块生存联机"));
    }

    @Test public void aPacketOneMemberSendsReachesTheOther() throws Exception {
        LanMember ming = member(relay.port(), "对战房", "阿明", "");
        joinFromList("对战房");
        // The app's own packet is written into the TUN device, addressed to the member's number,
        // and the member must receive its text through the relay.
        ShadowTunBuilder.device().write(LanMember.ipv4(myNumber(), 10, 88, 0, ming.number, "你好"));
        assertEquals("你好", ming.awaitPacket());
        ming.sendPacket(LanMember.ipv4(ming.number, 10, 88, 0, myNumber(), "收到"));
        // The reply goes the other way, from the member's socket to the next packet the device
        // hands back.
        assertEquals("收到", LanMember.body(ShadowTunBuilder.device().take(10000)));
    }

    @Test public void joinsARoomOnAnotherPhoneOnTheSameWifi() throws Exception {
        RemoteLanLocalRelay phone = new RemoteLanLocalRelay();
        // The phone relay listens on the local room port set in startRelay, so the member and the
        // screen's LAN mode both reach it on 127.0.0.1.
        phone.start(RemoteLanActivity.localPort());
        try {
            LanMember owner = member(RemoteLanActivity.localPort(), "客厅", "房主", "");
            RemoteLanActivity a = start(RemoteLanActivity.class);
            click(a, "切换到局域网");
            answer("127.0.0.1");
            waitFor(() -> findText(a.getWindow().getDecorView(), "客厅") != null);
            click(a, "客厅");
            runService(a);
            waitFor(() -> screen(a).contains("已连接 · 局域网直连"));
            // Member lists come as -7 frames, and earlier ones may hold only the owner. The loop
            // waits for one with two names; its second name is the app user's nickname.
            List<Object> list = owner.await(-7);
            while (((List<?>) list.get(1)).size() < 2) list = owner.await(-7);
            assertEquals("用户", ((List<?>) list.get(1)).get(1));
        } finally {
            // Stops the phone relay even when an assertion fails.
            phone.stop();
        }
    }

    @Test public void hostsARoomOnThisPhoneThatARemoteMemberJoins() throws Exception {
        RemoteLanActivity a = start(RemoteLanActivity.class);
        set(a, R.id.roomName, "我的房间");
        click(a, "在本机开房");
        runService(a);
        // Hosting on this phone makes the user the owner and lists the room on the public relay,
        // which is why the guest below joins through relay.port().
        waitFor(() -> screen(a).contains("你是房主") && screen(a).contains("公网：手机房间已显示在公网列表"));
        LanMember guest = member(relay.port(), "我的房间", "小红", "");
        // detail is the assertion message, so a refused join shows the relay's reason.
        assertEquals(guest.detail, 1, guest.status);
        waitFor(() -> screen(a).contains("小红\n10.88.0.3") && screen(a).contains("2/4 人"));
    }

    @Test public void leavesTheRoom() throws Exception {
        LanMember ming = member(relay.port(), "离开房", "阿明", "");
        RemoteLanActivity a = joinFromList("离开房");
        click(a, "退出房间");
        runService(a);
        // Reads -1 frames until one carries 1. Each await fails the test after 10 s without a -1
        // frame.
        while (!ming.await(-1).get(1).equals(1)) { }
        // The connect button returns once the screen is back in its not-connected form.
        waitFor(() -> a.findViewById(R.id.connectButton) != null);
        assertFalse(RemoteLanVpnService.isRunning());
    }

    @Test public void theOwnerChangesNoteAndPasswordAndMovesAMemberOut() throws Exception {
        RemoteLanActivity a = start(RemoteLanActivity.class);
        set(a, R.id.roomName, "管理房");
        // Entering a room that no one has made yet makes the user its owner, as the next wait
        // checks.
        click(a, "进入房间");
        runService(a);
        waitFor(() -> screen(a).contains("你是房主"));
        LanMember guest = member(relay.port(), "管理房", "小红", "");
        waitFor(() -> screen(a).contains("小红"));

        set(a, R.id.gameRoomNote, "今晚八点");
        click(a, "保存备注");
        // A note change reaches members as a -3 frame whose first field is the note. Older -3
        // frames are skipped until the new note shows.
        while (!guest.await(-3).get(1).equals("今晚八点")) { }

        set(a, R.id.roomPassword, "8888");
        click(a, "设置密码");
        // Waits for the -3 frame that follows the password change before a stranger tries to join
        // without the password.
        guest.await(-3);
        // The stranger joins with no password and is refused; detail holds the relay's reason.
        assertEquals("房间密码错误", member(relay.port(), "管理房", "路人", "").detail);

        click(a, "移出");
        // The moved member gets a -9 frame whose text tells it the owner moved it out.
        assertEquals("你已被房主移出房间", guest.await(-9).get(1));
        waitFor(() -> screen(a).contains("1/4 人"));
    }

    @Test public void aWrongRoomPasswordIsRefused() throws Exception {
        // The room is made by a member with password 1234, so its list entry is marked as needing
        // one.
        member(relay.port(), "私人房", "房主", "1234");
        RemoteLanActivity a = start(RemoteLanActivity.class);
        waitFor(() -> findText(a.getWindow().getDecorView(), "私人房 · 需密码") != null);
        click(a, "私人房 · 需密码");
        // Tapping a protected room asks for its password instead of joining.
        toastExactly("该房间需要密码，输入后点击进入房间");
        set(a, R.id.roomPassword, "0000");
        click(a, "进入房间");
        runService(a);
        toastExactly("连接失败：房间密码错误");
        assertNotNull(a.findViewById(R.id.connectButton));
        assertFalse(RemoteLanVpnService.isRunning());
        assertEquals("the room stays chosen", "私人房", ((EditText) a.findViewById(R.id.roomName)).getText().toString());
    }

    @Test public void theFloatingChatSendsAndShowsRoomMessages() throws Exception {
        LanMember ming = member(relay.port(), "聊天房", "阿明", "");
        RemoteLanActivity a = joinFromList("聊天房");
        // Overlay permission is granted through ShadowSettings so the service may show its
        // floating window.
        ShadowSettings.setCanDrawOverlays(true);
        click(a, "开启悬浮聊天");
        runService(a);
        waitFor(RemoteLanVpnService::isOverlayVisible);
        WindowManager wm = (WindowManager) service.get().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        // The overlay is the last view added to the WindowManager. Its child 0 is the bubble, and
        // child 1 is the chat panel that the tap opens.
        ViewGroup overlay = (ViewGroup) views.get(views.size() - 1);
        View bubble = overlay.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap, not a drag. Idling a second
        // then lets the handling that follows run.
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, overlay.getChildAt(1).getVisibility());

        first(overlay, EditText.class).setText("来一局");
        findText(overlay, "发送").performClick();
        // The app's chat reaches the member as a -12 frame of the sender's nickname, the text and
        // a long.
        List<Object> chat = ming.await(-12);
        assertEquals("用户", chat.get(1));
        assertEquals("来一局", chat.get(2));
        // The member sends chat text with code -11, and the overlay must show it prefixed by the
        // sender's nickname.
        ming.send(-11, "好的");
        waitFor(() -> texts(overlay).contains("阿明：好的"));
    }

    @Test public void aMemberOfAPhoneHostedRoomReachesItDirectly() throws Exception {
        RemoteLanLocalRelay phone = new RemoteLanLocalRelay();
        // start(0) returns the port the system picked.
        int port = phone.start(0);
        RemoteLanP2pHost direct = new RemoteLanP2pHost(phone);
        RemoteLanHostTunnel tunnel = new RemoteLanHostTunnel();
        try {
            LanMember owner = member(port, "直连房", "房主", "");
            // The tunnel starts against the public relay with the phone relay's port, the owner's
            // client id, a RelayRoomProvider over phone and the P2P host. The test then waits
            // until the tunnel reports itself online.
            tunnel.start("127.0.0.1", relay.port(), port, owner.clientId, new RemoteLanActivity.RelayRoomProvider(phone), direct, null);
            waitFor(tunnel::isPublicOnline);
            RemoteLanActivity a = joinFromList("直连房");
            // The joining app has to end on the P2P path rather than the relayed one, and the
            // packet exchange below runs over it.
            waitFor(() -> screen(a).contains("已连接 · P2P 直连"));
            ShadowTunBuilder.device().write(LanMember.ipv4(myNumber(), 10, 88, 0, owner.number, "直连你好"));
            assertEquals("直连你好", owner.awaitPacket());
            owner.sendPacket(LanMember.ipv4(owner.number, 10, 88, 0, myNumber(), "收到"));
            assertEquals("收到", LanMember.body(ShadowTunBuilder.device().take(10000)));
        } finally {
            // Stopped in the reverse order of starting: tunnel, then P2P host, then phone relay.
            tunnel.stop();
            direct.stop();
            phone.stop();
        }
    }
}
