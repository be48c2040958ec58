/*
 * Runs the remote multiplayer screen as one activity that switches between a list page and a room
 * page by calling setContentView again. The list page reads rooms straight from a relay over a
 * small socket protocol, either from the public relay or from a host phone on the LAN. It starts
 * RemoteLanVpnService with the room, nickname, note, password and server. Hosting on this phone
 * first starts a local relay, its direct path, and a tunnel that publishes the room. The room page
 * reads the service's static state on each status broadcast and sends note, password, kick and
 * overlay requests back to it. The host objects are static, so a hosted room outlives the
 * activity.
 */
package com.ixronor.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.UUID;

/**
 * 远程联机：房间列表、创建与加入、本机开房，以及进入房间后的成员、备注、密码、移出、悬浮聊天和退出。
 * The list page (activity_remote_lan) and the room page (activity_remote_lan_room) drive
 * RemoteLanVpnService through its actions and static calls and follow its status broadcasts.
 */
public class RemoteLanActivity extends BaseActivity {
    /**
     * Links the VPN consent result in onActivityResult to the start intent waiting in
     * pendingStart.
     */
    private static final int REQUEST_VPN = 39171;
    /** The admin's 联机板块 are read again once the cached list is older than 30 minutes. */
    private static final long CATEGORY_CACHE_FRESH_MS = 30L * 60L * 1000L;
    /** The port a phone hosts its room on; LAN guests connect to it (setting ixronor.lan.local.port, for a host running several). */
    static int localPort() { return Integer.getInteger("ixronor.lan.local.port", 61207); }

    // A room hosted on this phone outlives the screen while the service is in it.
    private static RemoteLanLocalRelay hostRelay;
    /**
     * Created and cleared together by startHosting and stopHosting. Being static, a later instance
     * of this screen still sees them and can stop them.
     */
    private static RemoteLanP2pHost hostP2p;
    private static RemoteLanHostTunnel hostTunnel;
    /** The screen now showing, for the public-state updates of the room hosted here. */
    private static volatile RemoteLanActivity current;

    /**
     * Registered for the service's status action for the whole life of the activity, on both
     * pages.
     */
    private final StatusReceiver receiver = new StatusReceiver();
    private SharedPreferences prefs;
    /**
     * The start intent waiting for VPN consent; onActivityResult takes it and clears it.
     */
    private Intent pendingStart;
    /**
     * True while the room layout is on screen. Background callbacks check it before touching
     * list-page views.
     */
    private boolean roomPage;
    /**
     * The note last written into the field; null makes the next render write it.
     */
    private String shownNote;
    /** The room of the last join, shown again on the list page when the join fails. */
    private String chosenRoom = "";

    private TextView serverModeTitle, serverModeDetail, roomListStatus;
    private Button serverModeButton;
    private LinearLayout roomListContainer, categoryList;
    private EditText roomName, gameRoomNote, roomPassword;
    private TextView roomPageTitle, statusTitle, statusDetail, roomMembersStatus, autoTestStatus;
    private LinearLayout roomMembersContainer;
    private Button editRoomNoteButton, editRoomPasswordButton, overlayButton;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("remote_lan", MODE_PRIVATE);
        IntentFilter filter = new IntentFilter(RemoteLanVpnService.ACTION_STATUS);
        // From API 33 a runtime receiver must state whether it is exported; NOT_EXPORTED limits it
        // to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(receiver, filter);
        current = this;
        // A running service means a session is live, so the screen opens on the room page.
        // Otherwise, host objects left from an earlier session are stopped before the list shows.
        if (RemoteLanVpnService.isRunning()) showRoomPage("connected", RemoteLanVpnService.lastDetail());
        else {
            stopHosting();
            showListPage();
        }
    }

    @Override protected void onDestroy() {
        if (current == this) current = null;
        // Unregistered here to match the registration in onCreate; the service and any hosted room
        // keep running.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    // ===== 房间列表页 =====
    private void showListPage() {
        roomPage = false;
        // Inflating again replaces every view, so each field below is looked up again and
        // references from the room page no longer apply.
        setContentView(R.layout.activity_remote_lan);
        Motion.enterScreen(findViewById(R.id.listPageContent));
        Motion.reveal(findViewById(R.id.serverModeCard));
        serverModeTitle = findViewById(R.id.serverModeTitle);
        serverModeDetail = findViewById(R.id.serverModeDetail);
        serverModeButton = findViewById(R.id.serverModeButton);
        roomListStatus = findViewById(R.id.roomListStatus);
        roomListContainer = findViewById(R.id.roomListContainer);
        roomName = findViewById(R.id.roomName);
        gameRoomNote = findViewById(R.id.gameRoomNote);
        roomPassword = findViewById(R.id.roomPassword);
        // The note field starts from the saved game_room_note preference.
        gameRoomNote.setText(prefs.getString("game_room_note", ""));
        bindClick(R.id.serverModeButton, new ServerModeClickListener());
        bindClick(R.id.localServerButton, new HostClickListener());
        bindClick(R.id.refreshRoomsButton, new RefreshClickListener());
        bindClick(R.id.connectButton, new ConnectClickListener());
        bindClick(R.id.createRoomFab, new CreateClickListener());
        categoryList = new LinearLayout(this);
        categoryList.setOrientation(LinearLayout.VERTICAL);
        ((LinearLayout) findViewById(R.id.listPageContent)).addView(categoryList, 1);
        renderServerMode();
        loadCategories();
        loadRooms();
    }

    /**
     * The admin's 联机板块 from the server, cached as remote_lan_categories (the admin's save drops
     * it). The relay's rooms carry no category, so the room list below stays one list.
     */
    private void loadCategories() {
        SessionManager session = new SessionManager(this);
        // A cached copy is drawn at once. The network is asked only when there is no cache or it
        // is older than 30 minutes.
        JSONObject cached = MainDataCache.load(this, session.userId(), "remote_lan_categories");
        if (cached != null) renderCategories(cached);
        if (cached != null && MainDataCache.isFresh(this, session.userId(), "remote_lan_categories", CATEGORY_CACHE_FRESH_MS)) return;
        new Thread(new LoadCategoriesTask(session)).start();
    }

    private void renderCategories(JSONObject data) {
        categoryList.removeAllViews();
        JSONArray items = data.optJSONArray("items");
        // A missing items array draws nothing, and entries that are not objects are skipped.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject category = items.optJSONObject(i);
            if (category == null) continue;
            LinearLayout row = UiUtil.card(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            ImageView icon = new ImageView(this);
            UiUtil.loadImageWithPlaceholder(icon, category.optString("icon_url"), R.drawable.ic_profile_remote);
            row.addView(icon, new LinearLayout.LayoutParams(UiUtil.dp(this, 40), UiUtil.dp(this, 40)));
            LinearLayout text = new LinearLayout(this);
            text.setOrientation(LinearLayout.VERTICAL);
            text.setPadding(UiUtil.dp(this, 12), 0, 0, 0);
            TextView name = UiUtil.text(this, category.optString("name"), 16, getResources().getColor(R.color.text));
            name.setTypeface(null, Typeface.BOLD);
            text.addView(name);
            text.addView(UiUtil.text(this, category.optString("description"), 13, getResources().getColor(R.color.muted)));
            row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            categoryList.addView(row);
        }
    }

    private void bindClick(int id, View.OnClickListener listener) {
        View view = findViewById(id);
        view.setOnClickListener(listener);
        UiUtil.liquidPress(view);
    }

    /**
     * Any value other than "lan_guest", including the unset default "cloud", means the public
     * relay.
     */
    private boolean lanMode() { return "lan_guest".equals(prefs.getString("server_mode", "cloud")); }

    private String lanHost() { return prefs.getString("lan_host", ""); }

    private void renderServerMode() {
        boolean lan = lanMode();
        serverModeTitle.setText(lan ? "局域网直连" : "公网中转");
        // LAN mode shows the saved host IP; relay mode shows the relay host and port that the
        // service reports.
        serverModeDetail.setText(lan ? "房主手机 " + lanHost() + " · 同一 Wi-Fi 下直接连接" : "联机服务器 " + RemoteLanVpnService.relayHost() + ":" + RemoteLanVpnService.relayPort() + " · 房间列表与数据中转");
        serverModeButton.setText(lan ? "切换到公网" : "切换到局域网");
    }

    private void loadRooms() {
        roomListStatus.setText("正在加载房间列表…");
        boolean lan = lanMode();
        // Host and port are chosen on the UI thread and passed in, so a mode change while a list
        // loads does not alter the request already running.
        new Thread(new LoadRoomsTask(lan ? lanHost() : RemoteLanVpnService.relayHost(), lan ? localPort() : RemoteLanVpnService.relayPort())).start();
    }

    private void renderRooms(ArrayList<RemoteLanLocalRelay.PublishedRoomSnapshot> rooms) {
        roomListContainer.removeAllViews();
        // The status line shows the room count, or a hint to create a room when the list is empty.
        roomListStatus.setText(rooms.isEmpty() ? "暂无房间，点击右下角创建一个" : "共 " + rooms.size() + " 个房间");
        for (RemoteLanLocalRelay.PublishedRoomSnapshot room : rooms) {
            LinearLayout row = UiUtil.card(this);
            TextView name = UiUtil.text(this, room.name + (room.hasPassword ? " · 需密码" : ""), 16, getResources().getColor(R.color.text));
            name.setTypeface(null, Typeface.BOLD);
            row.addView(name);
            row.addView(UiUtil.text(this, "房主 " + room.owner + " · " + room.members + "/" + room.limit + " 人" + (room.note.length() > 0 ? " · " + room.note : ""), 13, getResources().getColor(R.color.muted)));
            row.setOnClickListener(new RoomClickListener(room));
            UiUtil.liquidPress(row);
            roomListContainer.addView(row);
            Motion.reveal(row, Motion.orderInParent(row));
        }
    }

    private void connect() {
        String name = roomName.getText().toString().trim();
        // An empty or blank name stops here with a toast, before any start intent is built.
        if (name.length() == 0) {
            Toast.makeText(this, "请输入房间名称", Toast.LENGTH_SHORT).show();
            return;
        }
        boolean lan = lanMode();
        // Joining uses the same mode as the list: LAN mode goes to the host phone on localPort,
        // and relay mode goes to the relay host and port.
        launch(startIntent(name, lan ? "lan_guest" : "cloud", lan ? lanHost() : RemoteLanVpnService.relayHost(), lan ? localPort() : RemoteLanVpnService.relayPort()));
    }

    private Intent startIntent(String name, String mode, String host, int port) {
        // A blank nickname is sent as the default user label.
        String nickname = new SessionManager(this).nickname().trim();
        return new Intent(this, RemoteLanVpnService.class)
                .setAction(RemoteLanVpnService.ACTION_START)
                .putExtra("room", name)
                .putExtra("room_note", gameRoomNote.getText().toString())
                .putExtra("nickname", nickname.length() == 0 ? "用户" : nickname)
                .putExtra("room_password", roomPassword.getText().toString())
                .putExtra("server_host", host)
                .putExtra("server_port", port)
                .putExtra("server_mode", mode);
    }

    /** Asks for the VPN consent first when the system wants it. */
    private void launch(Intent start) {
        // prepare returns null when consent is already given and a consent intent otherwise; in
        // that case the start waits in pendingStart.
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            pendingStart = start;
            startActivityForResult(consent, REQUEST_VPN);
            return;
        }
        begin(start);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_VPN) return;
        Intent start = pendingStart;
        pendingStart = null;
        // Any result other than OK, or no pending intent, leaves the service unstarted and shows
        // that VPN permission is needed.
        if (resultCode == RESULT_OK && start != null) begin(start);
        else Toast.makeText(this, "需要允许建立 VPN 连接才能进入联机房间", Toast.LENGTH_LONG).show();
    }

    private void begin(Intent start) {
        // Kept so that a session that ends can put the room name back on the list page.
        chosenRoom = start.getStringExtra("room");
        // Only local_host mode starts this phone's room first. If that fails, the service is not
        // started and the list page stays.
        if ("local_host".equals(start.getStringExtra("server_mode")) && !startHosting()) return;
        startService(start);
        showRoomPage("connecting", "正在连接…");
    }

    /** The phone's own room: the local relay, its direct path and its entry in the public list. */
    private boolean startHosting() {
        // Any earlier host objects are stopped first, so the new relay can bind the same local
        // port.
        stopHosting();
        RemoteLanLocalRelay relay = new RemoteLanLocalRelay();
        try {
            // Binding can fail, for example when the port is taken; the toast gives the reason and
            // no host objects are kept.
            relay.start(localPort());
        } catch (IOException e) {
            Toast.makeText(this, "本机房间启动失败：" + UiUtil.safe(e), Toast.LENGTH_LONG).show();
            return false;
        }
        hostRelay = relay;
        hostP2p = new RemoteLanP2pHost(relay);
        hostTunnel = new RemoteLanHostTunnel();
        // The tunnel reaches the public relay at the service's host and port, forwards to the
        // local relay on localPort, and reports state changes through PublicStateListener.
        hostTunnel.start(RemoteLanVpnService.relayHost(), RemoteLanVpnService.relayPort(), localPort(), clientId(),
                new RelayRoomProvider(relay), hostP2p, new PublicStateListener());
        return true;
    }

    private static void stopHosting() {
        // Each part is stopped only if present, and all three references are then cleared, so
        // calling this again does nothing more.
        if (hostTunnel != null) hostTunnel.stop();
        if (hostP2p != null) hostP2p.stop();
        if (hostRelay != null) hostRelay.stop();
        hostTunnel = null;
        hostP2p = null;
        hostRelay = null;
    }

    /** The same id the service sends, so the relay knows this phone as the owner of its room. */
    private String clientId() {
        String id = prefs.getString("client_id", "").trim();
        // An id shorter than 16 characters, including a missing one, is replaced with a new random
        // UUID. commit writes it synchronously before it is returned.
        if (id.length() < 16) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("client_id", id).commit();
        }
        return id;
    }

    // ===== 房间页 =====
    private void showRoomPage(String state, String detail) {
        // The room layout is inflated only when the room page is entered; later status updates
        // only render into the existing views.
        if (!roomPage) {
            roomPage = true;
            // Cleared so the first render writes the service's note into the new field.
            shownNote = null;
            setContentView(R.layout.activity_remote_lan_room);
            Motion.enterScreen(findViewById(R.id.sessionPageContent));
            roomPageTitle = findViewById(R.id.roomPageTitle);
            statusTitle = findViewById(R.id.statusTitle);
            statusDetail = findViewById(R.id.statusDetail);
            roomMembersStatus = findViewById(R.id.roomMembersStatus);
            roomMembersContainer = findViewById(R.id.roomMembersContainer);
            autoTestStatus = findViewById(R.id.autoTestStatus);
            gameRoomNote = findViewById(R.id.gameRoomNote);
            roomPassword = findViewById(R.id.roomPassword);
            editRoomNoteButton = findViewById(R.id.editRoomNoteButton);
            editRoomPasswordButton = findViewById(R.id.editRoomPasswordButton);
            overlayButton = findViewById(R.id.overlayButton);
            bindClick(R.id.editRoomNoteButton, new NoteClickListener());
            bindClick(R.id.editRoomPasswordButton, new PasswordClickListener());
            bindClick(R.id.overlayButton, new OverlayClickListener());
            bindClick(R.id.leaveRoomButton, new LeaveClickListener());
        }
        renderRoom(state, detail);
    }

    private void renderRoom(String state, String detail) {
        boolean connected = RemoteLanVpnService.isRunning();
        String room = RemoteLanVpnService.currentRoom();
        roomPageTitle.setText(room.length() == 0 ? "联机房间" : room);
        statusTitle.setText(connected ? "已连接 · " + RemoteLanVpnService.connectionPath() + " · " + RemoteLanVpnService.assignedIp() : "正在连接…");
        RemoteLanHostTunnel tunnel = hostTunnel;
        // When this phone hosts, the tunnel's own detail is added on a second line.
        statusDetail.setText((detail == null ? "" : detail) + (tunnel != null ? "\n公网：" + tunnel.detail() : ""));
        findViewById(R.id.connectionStatusCard).setBackground(UiUtil.rounded(this, connected ? "#E6F6EE" : "#F0F2F5", 16));
        findViewById(R.id.roomMembersSection).setVisibility(connected ? View.VISIBLE : View.GONE);
        findViewById(R.id.networkToolsCard).setVisibility(connected ? View.VISIBLE : View.GONE);

        boolean owner = RemoteLanVpnService.isCurrentRoomOwner();
        int[] ids = RemoteLanVpnService.roomMemberIds();
        String[] names = RemoteLanVpnService.roomMemberNames();
        int[] flags = RemoteLanVpnService.roomMemberFlags();
        roomMembersStatus.setText(RemoteLanVpnService.memberCount() + "/" + RemoteLanVpnService.roomLimit() + " 人" + (owner ? " · 你是房主" : " · 房主 " + RemoteLanVpnService.currentRoomOwner()));
        roomMembersContainer.removeAllViews();
        // Only indices present in both arrays are shown, so if the lengths differ the extra
        // entries are left out.
        for (int i = 0; i < ids.length && i < names.length; i++) {
            // A member's address is 10.88.0. plus its id; id 5 gives 10.88.0.5. The row whose
            // address equals the service's assigned IP is this phone.
            boolean me = ("10.88.0." + ids[i]).equals(RemoteLanVpnService.assignedIp());
            LinearLayout row = UiUtil.row(this);
            row.setPadding(0, UiUtil.dp(this, 6), 0, UiUtil.dp(this, 6));
            // Bit 1 of a member's flags marks the room owner; a missing flags entry gives no owner
            // tag.
            String tags = (i < flags.length && (flags[i] & 1) != 0 ? " · 房主" : "") + (me ? " · 我" : "");
            row.addView(UiUtil.text(this, names[i] + "\n10.88.0." + ids[i] + tags, 14, getResources().getColor(R.color.text)), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // Only the owner gets kick buttons, and never on their own row.
            if (owner && !me) {
                Button kick = new Button(this);
                kick.setText("移出");
                kick.setOnClickListener(new KickClickListener(ids[i]));
                row.addView(kick);
            }
            roomMembersContainer.addView(row);
        }

        String note = RemoteLanVpnService.currentRoomNote();
        // The field is rewritten only when the service's note changes, so the owner's unsent edit
        // survives the repeated status renders.
        if (!note.equals(shownNote)) {
            shownNote = note;
            gameRoomNote.setText(note);
        }
        // Guests can read the note and password fields but not edit them, and their edit buttons
        // are hidden.
        gameRoomNote.setEnabled(owner);
        roomPassword.setEnabled(owner);
        editRoomNoteButton.setVisibility(owner ? View.VISIBLE : View.GONE);
        editRoomPasswordButton.setVisibility(owner ? View.VISIBLE : View.GONE);

        int latency = RemoteLanVpnService.latency();
        // Three cases: alone in the room, a negative latency while the test runs, or the measured
        // latency, loss and peer address.
        autoTestStatus.setText(RemoteLanVpnService.memberCount() <= 1 ? "等待其他成员加入后自动测速"
                : latency < 0 ? "正在测速…" : "延迟 " + latency + " ms · 丢包 " + RemoteLanVpnService.loss() + "% · 对端 " + RemoteLanVpnService.detectedPeerIp());
        overlayButton.setText(RemoteLanVpnService.isOverlayVisible() ? "关闭悬浮聊天" : "开启悬浮聊天");
    }

    private void serviceAction(String action) {
        // Each request is sent as an action intent to RemoteLanVpnService.
        startService(new Intent(this, RemoteLanVpnService.class).setAction(action));
    }

    class StatusReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra("state");
            String detail = intent.getStringExtra("detail");
            // "connecting" and "connected" keep or open the room page; any other state means the
            // session has ended.
            if ("connecting".equals(state) || "connected".equals(state)) {
                showRoomPage(state, detail);
                return;
            }
            // The session ended: the phone's own room ends with it.
            stopHosting();
            // On the list page, only the host objects are stopped. From the room page, the list
            // returns with the last room name, and the service's detail shows as a toast.
            if (!roomPage) return;
            showListPage();
            // Set after showListPage, because inflating the list layout replaced the name field.
            roomName.setText(chosenRoom);
            if (detail != null && detail.length() > 0) Toast.makeText(RemoteLanActivity.this, detail, Toast.LENGTH_LONG).show();
        }
    }

    class LoadRoomsTask implements Runnable {
        private final String host;
        private final int port;
        LoadRoomsTask(String host, int port) { this.host = host; this.port = port; }
        @Override public void run() {
            Socket socket = new Socket();
            try {
                // An empty LAN host goes through the normal error path, so the status line shows
                // the message.
                if (host.length() == 0) throw new IOException("请先填写房主手机的 IP");
                // Connecting times out after 7 seconds and each read after 8, so a silent server
                // cannot hold the worker thread forever.
                socket.connect(new InetSocketAddress(host, port), 7000);
                socket.setSoTimeout(8000);
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                // Request header: the relay's magic, the int 8, then the list request kind.
                out.writeInt(RemoteLanLocalRelay.MAGIC);
                out.writeInt(8);
                out.writeInt(RemoteLanLocalRelay.KIND_LIST);
                out.flush();
                if (in.readInt() != RemoteLanLocalRelay.REPLY_MAGIC) throw new IOException("联机服务协议不兼容");
                // Any status other than 1 is followed by a server error text, read with a limit of
                // 512, which becomes the exception message.
                if (in.readInt() != 1) throw new IOException(RemoteLanHostTunnel.readString(in, 512));
                int count = in.readInt();
                // Counts outside 0 to 500 are rejected before the read loop starts.
                if (count < 0 || count > 500) throw new IOException("房间列表数据异常");
                ArrayList<RemoteLanLocalRelay.PublishedRoomSnapshot> rooms = new ArrayList<RemoteLanLocalRelay.PublishedRoomSnapshot>();
                // Each room is three strings, read with limits 128, 128 and 256, then three ints:
                // the password flag (1 means set), the member count and the limit.
                for (int i = 0; i < count; i++) {
                    String name = RemoteLanHostTunnel.readString(in, 128);
                    String owner = RemoteLanHostTunnel.readString(in, 128);
                    String note = RemoteLanHostTunnel.readString(in, 256);
                    boolean hasPassword = in.readInt() == 1;
                    int members = in.readInt();
                    rooms.add(new RemoteLanLocalRelay.PublishedRoomSnapshot(name, owner, note, hasPassword, members, in.readInt()));
                }
                runOnUiThread(new RoomsLoadedCallback(rooms, null));
            } catch (Exception e) {
                runOnUiThread(new RoomsLoadedCallback(null, "房间列表加载失败：" + UiUtil.safe(e)));
            } finally {
                // The socket is closed on success and on failure alike.
                RemoteLanLocalRelay.closeQuietly(socket);
            }
        }
    }

    class LoadCategoriesTask implements Runnable {
        private final SessionManager session;
        LoadCategoriesTask(SessionManager session) { this.session = session; }
        @Override public void run() {
            try {
                final JSONObject data = ApiClient.get("remote_lan_categories.php", session.token());
                MainDataCache.save(getApplicationContext(), session.userId(), "remote_lan_categories", data);
                // The cache is saved even when the screen has moved on; the list is drawn only if
                // the list page is still showing.
                runOnUiThread(new Runnable() { @Override public void run() { if (!roomPage && !isFinishing()) renderCategories(data); } });
            } catch (Exception ignored) {
                // The rooms work without the categories; a cached list stays as it is.
            }
        }
    }

    class RoomsLoadedCallback implements Runnable {
        private final ArrayList<RemoteLanLocalRelay.PublishedRoomSnapshot> rooms;
        private final String error;
        RoomsLoadedCallback(ArrayList<RemoteLanLocalRelay.PublishedRoomSnapshot> rooms, String error) { this.rooms = rooms; this.error = error; }
        @Override public void run() {
            // A result that arrives after the room page opened or the screen closed is dropped,
            // because the list views are gone or replaced.
            if (roomPage || isFinishing()) return;
            if (rooms == null) roomListStatus.setText(error);
            else renderRooms(rooms);
        }
    }

    class RoomClickListener implements View.OnClickListener {
        private final RemoteLanLocalRelay.PublishedRoomSnapshot room;
        RoomClickListener(RemoteLanLocalRelay.PublishedRoomSnapshot room) { this.room = room; }
        @Override public void onClick(View view) {
            roomName.setText(room.name);
            // A password room with an empty password field stops to ask for one; a typed password
            // is sent as it is.
            if (room.hasPassword && roomPassword.getText().length() == 0) {
                roomPassword.requestFocus();
                Toast.makeText(RemoteLanActivity.this, "该房间需要密码，输入后点击进入房间", Toast.LENGTH_SHORT).show();
                return;
            }
            connect();
        }
    }

    class ServerModeClickListener implements View.OnClickListener {
        @Override public void onClick(View view) {
            // From LAN mode one tap goes back to the relay; switching the other way asks for the
            // host phone's IP first.
            if (lanMode()) {
                prefs.edit().putString("server_mode", "cloud").apply();
                renderServerMode();
                loadRooms();
                return;
            }
            EditText host = new EditText(RemoteLanActivity.this);
            host.setSingleLine(true);
            host.setHint("例如 192.168.1.8");
            host.setText(lanHost());
            new AlertDialog.Builder(RemoteLanActivity.this).setTitle("房主手机的局域网 IP").setView(host)
                    .setNegativeButton("取消", null).setPositiveButton("连接", new LanHostListener(host)).show();
        }
    }

    class LanHostListener implements DialogInterface.OnClickListener {
        private final EditText host;
        LanHostListener(EditText host) { this.host = host; }
        @Override public void onClick(DialogInterface dialog, int which) {
            // Mode and host are saved only on confirm, so cancelling keeps relay mode.
            prefs.edit().putString("server_mode", "lan_guest").putString("lan_host", host.getText().toString().trim()).apply();
            renderServerMode();
            loadRooms();
        }
    }

    class HostClickListener implements View.OnClickListener {
        @Override public void onClick(View view) {
            String name = roomName.getText().toString().trim();
            if (name.length() == 0) {
                Toast.makeText(RemoteLanActivity.this, "请输入房间名称", Toast.LENGTH_SHORT).show();
                return;
            }
            // The phone hosts on its own loopback address at localPort; begin then starts the
            // local relay before the service.
            launch(startIntent(name, "local_host", "127.0.0.1", localPort()));
        }
    }

    class RefreshClickListener implements View.OnClickListener {
        @Override public void onClick(View view) { loadRooms(); }
    }

    class ConnectClickListener implements View.OnClickListener {
        @Override public void onClick(View view) { connect(); }
    }

    class CreateClickListener implements View.OnClickListener {
        @Override public void onClick(View view) {
            // Clears the fields for a new room. Creating a room is the same call as joining, with
            // a name that has no room yet.
            roomName.setText("");
            roomPassword.setText("");
            roomName.requestFocus();
            Toast.makeText(RemoteLanActivity.this, "填写房间名称后点击进入房间即可创建", Toast.LENGTH_SHORT).show();
        }
    }

    class NoteClickListener implements View.OnClickListener {
        @Override public void onClick(View view) {
            // A false return shows the toast saying no room has been joined.
            if (!RemoteLanVpnService.requestNoteUpdate(gameRoomNote.getText().toString()))
                Toast.makeText(RemoteLanActivity.this, "尚未进入联机房间", Toast.LENGTH_SHORT).show();
        }
    }

    class PasswordClickListener implements View.OnClickListener {
        @Override public void onClick(View view) {
            if (!RemoteLanVpnService.requestPasswordUpdate(roomPassword.getText().toString()))
                Toast.makeText(RemoteLanActivity.this, "尚未进入联机房间", Toast.LENGTH_SHORT).show();
        }
    }

    class KickClickListener implements View.OnClickListener {
        private final int id;
        KickClickListener(int id) { this.id = id; }
        @Override public void onClick(View view) {
            if (!RemoteLanVpnService.requestKickMember(id))
                Toast.makeText(RemoteLanActivity.this, "尚未进入联机房间", Toast.LENGTH_SHORT).show();
        }
    }

    class OverlayClickListener implements View.OnClickListener {
        @Override public void onClick(View view) {
            if (RemoteLanVpnService.isOverlayVisible()) {
                serviceAction(RemoteLanVpnService.ACTION_OVERLAY_OFF);
                return;
            }
            // From API 23, drawing over other apps needs permission. Without it, the system
            // settings page for this package opens and the overlay stays off.
            if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(RemoteLanActivity.this)) {
                Toast.makeText(RemoteLanActivity.this, "请允许显示在其他应用上层，再开启悬浮聊天", Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
                return;
            }
            serviceAction(RemoteLanVpnService.ACTION_OVERLAY_ON);
        }
    }

    class LeaveClickListener implements View.OnClickListener {
        @Override public void onClick(View view) {
            // The list shows right away. If a status broadcast follows, roomPage is already false,
            // so the receiver only stops hosting.
            serviceAction(RemoteLanVpnService.ACTION_STOP);
            showListPage();
        }
    }

    /**
     * Hands the tunnel the local relay's current room to publish.
     */
    static class RelayRoomProvider implements RemoteLanHostTunnel.RoomProvider {
        private final RemoteLanLocalRelay relay;
        RelayRoomProvider(RemoteLanLocalRelay relay) { this.relay = relay; }
        @Override public RemoteLanLocalRelay.PublishedRoomSnapshot currentRoom() { return relay.currentRoom(); }
    }

    static class PublicStateListener implements RemoteLanHostTunnel.Listener, Runnable {
        @Override public void onPublicStateChanged(boolean online, String message) {
            RemoteLanActivity activity = current;
            // The UI work moves onto the UI thread of whichever screen is current at that moment.
            if (activity != null) activity.runOnUiThread(this);
        }
        @Override public void run() {
            // current is read again because the screen may change between posting and running;
            // only an open room page is rendered again.
            RemoteLanActivity activity = current;
            if (activity != null && activity.roomPage && !activity.isFinishing()) activity.renderRoom("", RemoteLanVpnService.lastDetail());
        }
    }
}
