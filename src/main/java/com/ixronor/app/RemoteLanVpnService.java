/*
 * Runs a VPN service that joins a named room on a TCP relay, receives a host number inside a /24
 * virtual subnet, and bridges the TUN interface to the relay socket using int-prefixed frames.
 * onStartCommand validates the start intent and launches a tunnel thread. runTunnel performs the
 * handshake, builds the interface, starts the reader, heartbeat, UDP echo and latency threads, and
 * then pumps outgoing packets. Static volatile fields hold the session state that the static
 * getters expose and sendStatus broadcasts, and outputLock keeps frames from different threads
 * from interleaving. A floating overlay on the main thread shows members, latency and room chat,
 * and stopTunnel under closeLock tears everything down.
 */
package com.ixronor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

/**
 * 联机房间 VPN 服务。
 *
 * 建立虚拟网卡，把联机子网的数据包封装成 TCP 帧经服务器中转。
 */
public class RemoteLanVpnService extends VpnService {
  /**
   * Actions that onStartCommand dispatches on; ACTION_STATUS is instead the broadcast action that
   * sendStatus emits to this package with a snapshot of the session.
   */
  public static final String ACTION_UPDATE_NOTE = "com.ixronor.app.REMOTE_LAN_UPDATE_NOTE";
  public static final String ACTION_KICK_MEMBER = "com.ixronor.app.REMOTE_LAN_KICK_MEMBER";
  public static final String ACTION_UPDATE_PASSWORD = "com.ixronor.app.REMOTE_LAN_UPDATE_PASSWORD";
  public static final String ACTION_START = "com.ixronor.app.REMOTE_LAN_START";
  public static final String ACTION_STOP = "com.ixronor.app.REMOTE_LAN_STOP";
  public static final String ACTION_STATUS = "com.ixronor.app.REMOTE_LAN_STATUS";
  public static final String ACTION_OVERLAY_ON = "com.ixronor.app.REMOTE_LAN_OVERLAY_ON";
  public static final String ACTION_OVERLAY_OFF = "com.ixronor.app.REMOTE_LAN_OVERLAY_OFF";

  private static final String CHANNEL_ID = "tiexin_remote_lan";
  /**
   * Used both as the foreground notification id, so updateNotification replaces the same entry,
   * and as the request code of the notification's PendingIntent.
   */
  private static final int NOTIFICATION_ID = 39170;
  /**
   * UDP port that EchoResponder binds on every member and that LatencyMonitor probes, so all
   * members of a room must agree on it.
   */
  private static int ECHO_PORT = 39172;

  /**
   * True only between a successful interface setup in runTunnel and the next stopTunnel; the
   * static request methods, command runnables and worker loops all test it before touching the
   * relay.
   */
  private static volatile boolean running;
  private static volatile boolean overlayVisible;
  private static volatile String assignedIp = "";
  private static volatile int members;
  /**
   * Falls back to 4 on every start and stop, and whenever the server reports a limit below 1.
   */
  private static volatile int currentRoomLimit = 4;
  private static volatile String detail = "未连接";
  private static volatile String acceptedRoom = "";
  private static volatile String acceptedRoomNote = "";
  private static volatile String acceptedRoomOwner = "";
  private static volatile boolean currentRoomOwner;
  /**
   * -1 means no peer answered in the last probe round or nobody else is in the room; the overlay
   * then shows "-- ms" and the notification shows its checking text.
   */
  private static volatile int latencyMs = -1;
  private static volatile int packetLoss;
  private static volatile String peerIp = "";
  /**
   * Lets the static request methods reach the live service; it is set in onCreate and cleared in
   * onDestroy only if it still points at this instance.
   */
  private static volatile RemoteLanVpnService activeInstance;

  /**
   * Serializes stopTunnel, which the tunnel thread, reader, heartbeat, kick handling,
   * onStartCommand and onDestroy can all call, sometimes at the same moment.
   */
  private final Object closeLock = new Object();
  /**
   * Set first by stopTunnel so that worker loops exit and the read failures caused by closing
   * sockets are not reported as connection errors.
   */
  private volatile boolean stopping;
  private ParcelFileDescriptor tunInterface;
  private FileInputStream tunInput;
  private FileOutputStream tunOutput;
  /**
   * The relay reader and the P2P listener can both deliver incoming packets, so TUN writes are
   * serialized to keep each packet intact.
   */
  private final Object tunWriteLock = new Object();
  private Socket relaySocket;
  private DataInputStream relayInput;
  private DataOutputStream relayOutput;
  /**
   * Guards every frame written to relayOutput: an int code and its payload must go out together,
   * or the server would read one frame's payload as the next frame's code.
   */
  private Object outputLock = new Object();
  private Thread mainThread;
  private Thread readerThread;
  private Thread heartbeatThread;
  private Thread echoThread;
  private Thread monitorThread;
  private DatagramSocket echoSocket;
  private DatagramSocket monitorSocket;

  /**
   * Values copied from the start intent; requestedPassword is cleared once the handshake succeeds
   * and again in stopTunnel.
   */
  private String requestedRoom = "";
  private String requestedNote = "";
  private String nickname = "用户";
  private String requestedClientId = "";
  private String requestedPassword = "";
  private String requestedServerHost = relayHost();
  private int requestedServerPort = relayPort();
  private String requestedServerMode = "cloud";

  /**
   * Parallel arrays indexed together (id, name, flags); they are only ever replaced as whole
   * arrays, never changed in place, and the getters hand out clones.
   */
  private static volatile int[] currentMemberIds = new int[0];
  private static volatile String[] currentMemberNames = new String[0];
  private static volatile int[] currentMemberFlags = new int[0];
  private static volatile String currentServerHost = relayHost();
  private static volatile int currentServerPort = relayPort();
  private static volatile String currentServerMode = "cloud";
  /**
   * Label shown in the notification and overlay: set from the server mode at start, switched by
   * the P2P listener, and reset to the relay label on stop.
   */
  private static volatile String currentConnectionPath = "公网中转";
  private RemoteLanP2pGuest p2pGuest;

  private Handler mainHandler = new Handler(Looper.getMainLooper());
  private WindowManager windowManager;
  private LinearLayout overlayRoot;
  private WindowManager.LayoutParams overlayParams;
  private FrameLayout overlayCompactContainer;
  private TextView overlayCompactText;
  private View overlayUnreadDot;
  private LinearLayout overlayExpandedPanel;
  private TextView overlayHeader;
  private TextView overlayStatusText;
  private ScrollView overlayChatScroll;
  private LinearLayout overlayChatList;
  private EditText overlayInput;
  /**
   * Guarded by its own monitor; appended on the main thread, cleared at start, and trimmed to the
   * newest 40 lines.
   */
  private ArrayList<String> overlayChatLines = new ArrayList<String>();
  private int overlayUnreadCount;
  private boolean overlayExpanded;
  /**
   * Mirrors the "overlay_enabled" preference; the overlay is shown only when this is set, the
   * session is running and overlay permission is granted.
   */
  private boolean overlayRequested;

  // The system properties "ixronor.lan.relay" and "ixronor.lan.relay.port" point the app at another relay (runs use the stand-in on 127.0.0.1).
  public static String relayHost() {
    return System.getProperty("ixronor.lan.relay", "203.0.113.10");
  }

  /**
   * Integer.getInteger also falls back to the default when the property is set but is not a valid
   * integer.
   */
  public static int relayPort() {
    return Integer.getInteger("ixronor.lan.relay.port", 61207);
  }

  public static boolean isRunning() {
    return running;
  }

  public static String assignedIp() {
    return assignedIp;
  }

  public static int memberCount() {
    return members;
  }

  public static int roomLimit() {
    return currentRoomLimit;
  }

  public static String lastDetail() {
    return detail;
  }

  public static String currentRoom() {
    return acceptedRoom;
  }

  public static String currentRoomNote() {
    return acceptedRoomNote;
  }

  public static String currentRoomOwner() {
    return acceptedRoomOwner;
  }

  public static boolean isCurrentRoomOwner() {
    return currentRoomOwner;
  }

  public static int latency() {
    return latencyMs;
  }

  public static int loss() {
    return packetLoss;
  }

  public static String detectedPeerIp() {
    return peerIp;
  }

  public static boolean isOverlayVisible() {
    return overlayVisible;
  }

  /**
   * Clones so that callers cannot change the array that the reader thread and sendStatus share.
   */
  public static int[] roomMemberIds() {
    return currentMemberIds.clone();
  }

  public static String[] roomMemberNames() {
    return currentMemberNames.clone();
  }

  public static int[] roomMemberFlags() {
    return currentMemberFlags.clone();
  }

  public static String serverHost() {
    return currentServerHost;
  }

  public static int serverPort() {
    return currentServerPort;
  }

  public static String serverMode() {
    return currentServerMode;
  }

  public static String connectionPath() {
    return currentConnectionPath;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    activeInstance = this;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return super.onBind(intent);
  }

  /**
   * Returns false when no service exists or no session is connected; true only means a command
   * thread was started, and the outcome shows up later in detail and the status broadcast. The
   * note is cut to 40 characters.
   */
  public static boolean requestNoteUpdate(String note) {
    RemoteLanVpnService service = activeInstance;
    if (service == null || !running) {
      return false;
    }
    service.sendNoteUpdateAsync(clean(note, 40));
    return true;
  }

  /**
   * The target id is not checked here; KickMemberCommand rejects ids outside 2–250 and non-owners.
   */
  public static boolean requestKickMember(int targetId) {
    RemoteLanVpnService service = activeInstance;
    if (service == null || !running) {
      return false;
    }
    service.sendKickMemberAsync(targetId);
    return true;
  }



  public static boolean requestPasswordUpdate(String password) {
    RemoteLanVpnService service = activeInstance;
    if (service == null || !running) return false;
    service.sendPasswordUpdateAsync(clean(password, 20));
    return true;
  }
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A sticky restart delivers a null intent; its null action fails every check below and ends at
    // the non-START return, so the extras are never read from a null intent.
    String action = intent == null ? null : intent.getAction();
    if (ACTION_STOP.equals(action)) {
      // The leave frame is written before teardown while the relay stream still exists;
      // failure=false makes the final broadcast "stopped".
      sendLeaveQuietly();
      stopTunnel("已退出联机房间", false);
      return START_NOT_STICKY;
    }
    if (ACTION_OVERLAY_ON.equals(action)) {
      overlayRequested = true;
      // Persisting the choice lets the next start restore it at the overlay_enabled read further
      // down.
      getSharedPreferences("remote_lan", MODE_PRIVATE).edit().putBoolean("overlay_enabled", true).apply();
      if (running) {
        showOverlayIfAllowed();
      }
      sendCurrentStatus();
      // The service asks to be restarted only while a session is live.
      return running ? START_STICKY : START_NOT_STICKY;
    }
    if (ACTION_OVERLAY_OFF.equals(action)) {
      overlayRequested = false;
      getSharedPreferences("remote_lan", MODE_PRIVATE).edit().putBoolean("overlay_enabled", false).apply();
      hideOverlay();
      sendCurrentStatus();
      return running ? START_STICKY : START_NOT_STICKY;
    }
    if (ACTION_UPDATE_NOTE.equals(action)) {
      String noteVal = intent == null ? null : intent.getStringExtra("room_note");
      sendNoteUpdateAsync(clean(noteVal, 40));
      return running ? START_STICKY : START_NOT_STICKY;
    }
    if (ACTION_KICK_MEMBER.equals(action)) {
      int targetIdVal = intent == null ? 0 : intent.getIntExtra("target_member_id", 0);
      sendKickMemberAsync(targetIdVal);
      return running ? START_STICKY : START_NOT_STICKY;
    }

    if (ACTION_UPDATE_PASSWORD.equals(action)) {
      String passwordVal = intent == null ? null : intent.getStringExtra("room_password");
      sendPasswordUpdateAsync(clean(passwordVal, 20));
      return running ? START_STICKY : START_NOT_STICKY;
    }
    if (!ACTION_START.equals(action)) {
      return START_NOT_STICKY;
    }
    // A second start while connecting or connected is ignored and keeps the first room's
    // parameters; mainThread stays non-null from launch until stopTunnel clears it.
    if (running || mainThread != null) {
      return START_STICKY;
    }
    // Limits in characters: room 24, note 40, nickname 20, password 20, mode 20; the host goes
    // through cleanHost and is cut to 253 before prefix stripping.
    requestedRoom = clean(intent.getStringExtra("room"), 24);
    requestedNote = clean(intent.getStringExtra("room_note"), 40);
    nickname = clean(intent.getStringExtra("nickname"), 20);
    requestedPassword = clean(intent.getStringExtra("room_password"), 20);
    requestedServerHost = cleanHost(intent.getStringExtra("server_host"));
    requestedServerPort = intent.getIntExtra("server_port", relayPort());
    requestedServerMode = clean(intent.getStringExtra("server_mode"), 20);
    // An empty host, a port outside 1–65535 or an empty mode falls back to the relay defaults, so
    // the tunnel thread always has a usable target.
    if (requestedServerHost.length() == 0) requestedServerHost = relayHost();
    if (requestedServerPort < 1 || requestedServerPort > 65535) requestedServerPort = relayPort();
    if (requestedServerMode.length() == 0) requestedServerMode = "cloud";
    currentServerHost = requestedServerHost;
    currentServerPort = requestedServerPort;
    currentServerMode = requestedServerMode;
    // Both local modes are labelled as LAN direct, and every other mode as public relay.
    currentConnectionPath = "lan_guest".equals(requestedServerMode) || "local_host".equals(requestedServerMode) ? "局域网直连" : "公网中转";
    if (nickname.length() == 0) {
      nickname = "用户";
    }
    SharedPreferences preferences = getSharedPreferences("remote_lan", MODE_PRIVATE);
    // A stable per-install id: a missing or shorter-than-16-character value is replaced by a
    // random UUID and saved, so later joins send the same id.
    requestedClientId = clean(preferences.getString("client_id", ""), 80);
    if (requestedClientId.length() < 16) {
      requestedClientId = UUID.randomUUID().toString();
      preferences
          .edit()
          .putString("client_id", requestedClientId)
          .apply();
    }
    overlayRequested = preferences.getBoolean("overlay_enabled", false);
    overlayExpanded = false;
    overlayUnreadCount = 0;
    synchronized (overlayChatLines) {
      overlayChatLines.clear();
    }
    // The channel has to exist before startForeground can post a channel-based notification on
    // Android O and later.
    ensureChannel();
    startForeground(
        NOTIFICATION_ID,
        buildNotification("local_host".equals(requestedServerMode) ? "正在连接本机服务器…" : ("lan_guest".equals(requestedServerMode) ? "正在连接手机服务器…" : "正在连接联机服务…")));
    // A previous stopTunnel left stopping true; it must be reset before the tunnel thread starts,
    // because every loop exits while it is set.
    stopping = false;
    detail = "local_host".equals(requestedServerMode) ? "正在连接本机服务器…" : ("lan_guest".equals(requestedServerMode) ? "正在连接手机服务器…" : "正在连接联机服务…");
    acceptedRoom = requestedRoom;
    acceptedRoomNote = requestedNote;
    acceptedRoomOwner = "";
    currentRoomOwner = false;
    currentRoomLimit = 4;
    // The old room's member list is cleared so that the connecting broadcast below does not show
    // it.
    currentMemberIds = new int[0];
    currentMemberNames = new String[0];
    currentMemberFlags = new int[0];
    sendStatus("connecting", detail, "", 0);
    // Everything blocking (connect, handshake, packet pump) runs on this thread; onStartCommand
    // returns right away.
    mainThread = new Thread(new TunnelRunner(), "TieXinLan-main");
    mainThread.start();
    return START_STICKY;
  }

  private void sendNoteUpdateAsync(String note) {
    new Thread(new NoteUpdateCommand(note), "TieXinLan-note-command").start();
  }

  private void sendKickMemberAsync(int targetId) {
    new Thread(new KickMemberCommand(targetId), "TieXinLan-kick-command").start();
  }



  private void sendPasswordUpdateAsync(String password) {
    new Thread(new PasswordUpdateCommand(password), "TieXinLan-password-command").start();
  }

  // ===== 房间內置聊天 =====
  private void sendChatMessageAsync(String message) {
    // Messages are cut to 200 characters and empty ones dropped; each send gets its own short
    // thread so the UI thread never writes to the socket.
    String cleaned = clean(message, 200);
    if (cleaned.length() == 0) return;
    new Thread(new ChatSendCommand(cleaned), "TieXinLan-chat-command").start();
  }

  private class ChatSendCommand implements Runnable {
    private final String message;
    ChatSendCommand(String message) {
      this.message = message;
    }
    @Override
    public void run() {
      if (!running || stopping) {
        appendOverlayChat("系统", "尚未进入联机房间");
        return;
      }
      try {
        // 200 characters can exceed the 512-byte UTF-8 limit: at 3 bytes per CJK character, 171 of
        // them give 513 bytes and are rejected before anything is written.
        if (utf8Length(message) > 512) throw new Exception("聊天内容过长，请缩短后重试");
        synchronized (outputLock) {
          if (!running || stopping || relayOutput == null) throw new Exception("联机连接已断开");
          // Chat frame: code -11 followed by the length-prefixed UTF-8 text, written under
          // outputLock so it cannot split a packet frame.
          relayOutput.writeInt(-11);
          writeString(relayOutput, message);
          relayOutput.flush();
        }
        // The input box is cleared on the main thread only after a successful write, so failed
        // text stays for a retry.
        mainHandler.post(new InputClearTask());
      } catch (Exception error) {
        appendOverlayChat("系统", "发送失败：" + errorText(error));
      }
    }
    private class InputClearTask implements Runnable {
      @Override
      public void run() {
        if (overlayInput != null) overlayInput.setText("");
      }
    }
  }
  private class NoteUpdateCommand implements Runnable {
    private final String newNote;

    NoteUpdateCommand(String newNote) {
      this.newNote = newNote;
    }

    @Override
    public void run() {
      if (!running || stopping) {
        detail = "尚未进入联机房间";
        sendCurrentStatus();
        return;
      }
      // Uses the owner flag from the latest -3 frame; it only spares a round trip, since the
      // server receives the request regardless of what it decides.
      if (!currentRoomOwner) {
        detail = "只有房主可以修改房间备注";
        sendCurrentStatus();
        return;
      }

      try {
        synchronized (outputLock) {
          if (!running || stopping || relayOutput == null) {
            throw new Exception("联机连接已断开，请退出房间后重新进入");
          }
          // Code -5 carries the new note; detail only says the request was sent, and later frames
          // from the reader replace it.
          relayOutput.writeInt(-5);
          writeString(relayOutput, newNote);
          relayOutput.flush();
        }
        detail = "正在保存房间备注…";
        sendCurrentStatus();
      } catch (Exception error) {
        detail = "房间备注修改失败：" + errorText(error);
        sendCurrentStatus();
      }
    }
  }

  private class KickMemberCommand implements Runnable {
    private final int targetId;

    KickMemberCommand(int targetId) {
      this.targetId = targetId;
    }

    @Override
    public void run() {
      if (!running || stopping) {
        detail = "尚未进入联机房间";
        sendCurrentStatus();
        return;
      }
      if (!currentRoomOwner) {
        detail = "只有房主可以移出成员";
        sendCurrentStatus();
        return;
      }
      // Uses the same 2–250 range that runTunnel accepts for assigned host numbers.
      if (targetId < 2 || targetId > 250) {
        detail = "成员信息无效，请刷新后重试";
        sendCurrentStatus();
        return;
      }
      try {
        synchronized (outputLock) {
          if (!running || stopping || relayOutput == null) {
            throw new Exception("联机连接已断开，请退出房间后重新进入");
          }
          // Code -8 is followed by the plain int id of the member to remove.
          relayOutput.writeInt(-8);
          relayOutput.writeInt(targetId);
          relayOutput.flush();
        }
        detail = "正在移出成员…";
        sendCurrentStatus();
      } catch (Exception error) {
        detail = "移出成员失败：" + errorText(error);
        sendCurrentStatus();
      }
    }
  }


  private class PasswordUpdateCommand implements Runnable {
    private final String newPassword;

    PasswordUpdateCommand(String newPassword) {
      this.newPassword = newPassword;
    }

    @Override
    public void run() {
      if (!running || stopping) {
        detail = "尚未进入联机房间";
        sendCurrentStatus();
        return;
      }
      if (!currentRoomOwner) {
        detail = "只有房主可以设置房间密码";
        sendCurrentStatus();
        return;
      }

      try {
        // Uses the same 64-byte UTF-8 limit that runTunnel checks before the handshake.
        if (utf8Length(newPassword) > 64) {
          throw new Exception("房间密码不能超过 64 字节");
        }
        synchronized (outputLock) {
          if (!running || stopping || relayOutput == null) {
            throw new Exception("联机连接已断开，请退出房间后重新进入");
          }
          // Code -10 carries the new password; an empty string means the password is removed, as
          // the status text below shows.
          relayOutput.writeInt(-10);
          writeString(relayOutput, newPassword);
          relayOutput.flush();
        }
        detail = newPassword.length() == 0 ? "正在取消房间密码…" : "正在更新房间密码…";
        sendCurrentStatus();
      } catch (Exception error) {
        detail = "房间密码修改失败：" + errorText(error);
        sendCurrentStatus();
      }
    }
  }

  private class TunnelRunner implements Runnable {
    @Override
    public void run() {
      runTunnel();
    }
  }

  /**
   * Runs on mainThread from connect to shutdown; every exception, including handshake rejection,
   * falls into the catch, and the finally always calls stopTunnel, so this thread is the owner of
   * normal teardown.
   */
  private void runTunnel() {
    try {
      if (requestedRoom.length() == 0) {
        throw new Exception("房间名称为空");
      }
      if (utf8Length(requestedPassword) > 64) {
        throw new Exception("房间密码不能超过 64 字节");
      }

      // Connects with a 10-second timeout and then calls protect; without protect, relay traffic
      // could be routed into the tunnel once it exists, so a failure aborts the join.
      relaySocket = new Socket();
      relaySocket.connect(
          new InetSocketAddress(requestedServerHost, requestedServerPort),
          10000);
      if (!protect(relaySocket)) {
        throw new Exception("系统未能排除联机连接，请先断开其他 VPN 后重试");
      }
      // TCP_NODELAY stops small game packets and control frames from being held back to merge with
      // later writes.
      relaySocket.setTcpNoDelay(true);
      relaySocket.setKeepAlive(true);
      relayInput = new DataInputStream(relaySocket.getInputStream());
      relayOutput = new DataOutputStream(relaySocket.getOutputStream());

      // Handshake: magic int, two fixed ints, then room, nickname, note, client id and password as
      // length-prefixed UTF-8 strings. The lock is taken for consistency, although no other thread
      // writes yet.
      synchronized (outputLock) {
        relayOutput.writeInt(0x54495831);      // "TIX1"
        relayOutput.writeInt(8);
        relayOutput.writeInt(1);
        writeString(relayOutput, requestedRoom);
        writeString(relayOutput, nickname);
        writeString(relayOutput, requestedNote);
        writeString(relayOutput, requestedClientId);
        writeString(relayOutput, requestedPassword);
        relayOutput.flush();
      }

      // Reply layout: magic, status, host number, member count, room limit, then room name (≤128
      // bytes), note (≤256) and detail (≤512). Everything is read before status is checked so that
      // a rejection can carry the server's reason.
      int magic = relayInput.readInt();
      if (magic != 0x54495852) {             // "TIXR"
        throw new Exception("联机服务协议不兼容");
      }
      int status = relayInput.readInt();
      int assignedNumber = relayInput.readInt();
      members = relayInput.readInt();
      currentRoomLimit = relayInput.readInt();
      acceptedRoom = readString(relayInput, 128);
      acceptedRoomNote = readString(relayInput, 256);
      String serverDetail = readString(relayInput, 512);
      if (status != 1) {
        throw new Exception(serverDetail.length() == 0 ? "服务器拒绝连接" : serverDetail);
      }
      // The host number becomes the last octet of the /24 virtual subnet; for example, 7 yields
      // the .7 address, while 0, 1, 251 and above are refused.
      if (assignedNumber < 2 || assignedNumber > 250) {
        throw new Exception("服务器分配的虚拟 IP 无效");
      }
      if (currentRoomLimit < 1) {
        currentRoomLimit = 4;
      }
      assignedIp = "10.88.0." + assignedNumber;

      // Routes send the virtual /24, the limited broadcast address and the whole multicast range
      // into the tunnel, so LAN discovery broadcasts and multicast from local apps reach the relay
      // too.
      Builder builder = new Builder();
      builder.setSession("帖信社区远程联机");
      builder.setMtu(1400);
      builder.addAddress(assignedIp, 24);
      builder.addRoute("10.88.0.0", 24);
      builder.addRoute("255.255.255.255", 32);
      builder.addRoute("224.0.0.0", 4);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        builder.setMetered(false);
      }

      // establish returns null when the app is no longer prepared as the VPN, for example after
      // the user revoked it or another VPN took over.
      tunInterface = builder.establish();
      if (tunInterface == null) {
        throw new Exception("系统未能建立 VPN 接口");
      }
      tunInput = new FileInputStream(tunInterface.getFileDescriptor());
      tunOutput = new FileOutputStream(tunInterface.getFileDescriptor());

      // Set only after the interface exists, so commands issued during connecting are refused
      // rather than written before the handshake completes.
      running = true;
      requestedPassword = "";
      latencyMs = -1;
      packetLoss = 0;
      peerIp = "";
      detail = serverDetail.length() == 0 ? "已进入房间 " + acceptedRoom : serverDetail;
      appendOverlayChat("系统", "已进入房间 " + acceptedRoom + "，点击悬浮球可展开聊天");
      updateNotification(notificationText());
      sendStatus("connected", detail, assignedIp, members);
      // All four workers loop on running && !stopping, which is why running must be true before
      // they start.
      startReader();
      startHeartbeat();
      startEchoResponder();
      startAutoMonitor();
      if (overlayRequested) {
        showOverlayIfAllowed();
      }

      // 65535 covers the largest IP packet, so each TUN read returns one whole packet.
      byte[] packet = new byte[65535];
      while (running && !stopping) {
        int length = tunInput.read(packet);
        if (length < 0) {
          break;
        }
        if (length == 0 || length > packet.length) {
          continue;
        }
        // The guest is read into a local because the reader thread can replace it; when the direct
        // path accepts the packet the relay is skipped, and otherwise the packet goes out as a
        // frame whose code is its positive length.
        RemoteLanP2pGuest guest = p2pGuest;
        if (guest != null && guest.sendPacket(packet, length)) {
          continue;
        }
        synchronized (outputLock) {
          relayOutput.writeInt(length);
          relayOutput.write(packet, 0, length);
          relayOutput.flush();
        }
      }
    } catch (Exception error) {
      // Once stopTunnel has set stopping, errors here are expected results of closed streams and
      // are not reported.
      if (!stopping) {
        detail = "连接失败：" + UiUtil.safe(error);
        sendStatus("error", detail, "", 0);
      }
    } finally {
      // detail is passed as the reason; stopTunnel labels the final state "error" only when it
      // starts with one of three failure prefixes.
      stopTunnel(detail, true);
    }
  }

  private void startReader() {
    readerThread = new Thread(new RelayReader(), "TieXinLan-reader");
    readerThread.start();
  }

  /**
   * Reads one frame at a time: an int code, where 0 is a heartbeat, listed negatives are control
   * messages, and positive values are the byte length of a packet for the TUN interface.
   */
  private class RelayReader implements Runnable {
    @Override
    public void run() {
      try {
        byte[] packet = new byte[65535];
        while (running && !stopping) {
          int code = relayInput.readInt();
          if (code == 0) {
            continue;
          }
          // -1: new member count; dropping to one or fewer clears latency, loss and peer, because
          // nobody is left to probe.
          if (code == -1) {
            members = relayInput.readInt();
            detail = "已进入房间 " + acceptedRoom;
            if (members <= 1) {
              latencyMs = -1;
              packetLoss = 0;
              peerIp = "";
            }
            updateNotification(notificationText());
            sendStatus("connected", detail, assignedIp, members);
            updateOverlay();
            continue;
          }
          // -2: server-side error text; throwing moves to the catch below, which reports it and
          // stops the tunnel.
          if (code == -2) {
            String serverError = readString(relayInput, 512);
            throw new Exception(serverError.length() == 0 ? "服务器断开连接" : serverError);
          }
          // -3: room note, owner name and an int flag that is 1 when this client owns the room;
          // the note is also saved under "game_room_note".
          if (code == -3) {
            acceptedRoomNote = readString(relayInput, 256);
            acceptedRoomOwner = readString(relayInput, 128);
            currentRoomOwner = relayInput.readInt() == 1;
            getSharedPreferences("remote_lan", MODE_PRIVATE)
                .edit()
                .putString("game_room_note", acceptedRoomNote)
                .apply();
            detail = "房间信息已同步";
            updateNotification(notificationText());
            sendStatus("connected", detail, assignedIp, members);
            updateOverlay();
            continue;
          }
          // -6: result of an earlier request, an int success flag plus a message; messages
          // mentioning chat also go to the chat list as a system line.
          if (code == -6) {
            boolean ok = relayInput.readInt() == 1;
            String message = readString(relayInput, 512);
            detail = message.length() == 0 ? (ok ? "操作成功" : "操作失败") : message;
            if (message.indexOf("消息") >= 0 || message.indexOf("聊天") >= 0) {
              appendOverlayChat("系统", detail);
            }
            updateNotification(notificationText());
            sendStatus("connected", detail, assignedIp, members);
            updateOverlay();
            continue;
          }
          // -7: member list. The count is capped at max(4, limit), so a limit of 8 allows 8
          // entries and a limit of 2 still allows 4; anything else ends the connection. Fresh
          // arrays are filled completely and then published.
          if (code == -7) {
            int count = relayInput.readInt();
            if (count < 0 || count > Math.max(4, currentRoomLimit)) {
              throw new Exception("成员列表数据异常");
            }
            int[] ids = new int[count];
            String[] names = new String[count];
            int[] flags = new int[count];
            for (int index = 0; index < count; index++) {
              ids[index] = relayInput.readInt();
              names[index] = readString(relayInput, 128);
              flags[index] = relayInput.readInt();
            }
            currentMemberIds = ids;
            currentMemberNames = names;
            currentMemberFlags = flags;
            members = count;
            detail = "房间成员已更新";
            updateNotification(notificationText());
            sendStatus("connected", detail, assignedIp, members);
            updateOverlay();
            continue;
          }
          // -9: removed by the owner; the tunnel is stopped here and the thread returns, and
          // because stopping is now true the tunnel thread's failing read ends silently.
          if (code == -9) {
            String kickedMessage = readString(relayInput, 512);
            detail = kickedMessage.length() == 0 ? "你已被房主移出房间" : kickedMessage;
            sendStatus("error", detail, "", 0);
            stopTunnel(detail, true);
            return;
          }
          // -12: chat with sender, text and a trailing long that is read only to keep the stream
          // aligned; lines from a sender matching our nickname, ignoring case, do not raise the
          // unread dot.
          if (code == -12) {
            String sender = readString(relayInput, 128);
            String text = readString(relayInput, 1024);
            relayInput.readLong();
            if (!clean(sender, 20).equalsIgnoreCase(nickname)) {
              markOverlayUnread();
            }
            appendOverlayChat(sender, text);
            continue;
          }
          // -23: P2P offer with host id, token and UDP port; an invalid port falls back to the
          // relay's TCP port number.
          if (code == -23) {
            String roomHostId = readString(relayInput, 128);
            String token = readString(relayInput, 256);
            int udpPort = relayInput.readInt();
            if (udpPort < 1 || udpPort > 65535) udpPort = requestedServerPort;
            startP2pGuest(roomHostId, token, udpPort);
            continue;
          }
          // Any other negative code, or a length above 65535, means the stream can no longer be
          // parsed, so the connection is dropped.
          if (code < 0 || code > packet.length) {
            throw new Exception("收到异常数据包");
          }
          relayInput.readFully(packet, 0, code);
          writeTunPacket(packet, code);
        }
      } catch (Exception error) {
        if (!stopping) {
          detail = "联机连接中断：" + UiUtil.safe(error);
          sendStatus("error", detail, "", 0);
          stopTunnel(detail, true);
        }
      }
    }
  }

  /**
   * Packets arriving on the direct path go to TUN exactly like relayed ones; a state change
   * updates the path label, takes the status text as detail when there is one, and republishes.
   */
  private class P2pGuestListener implements RemoteLanP2pGuest.Listener {
    @Override public void onPacket(byte[] packet) { writeTunPacket(packet, packet == null ? 0 : packet.length); }
    @Override public void onDirectStateChanged(boolean directActive, String status) {
      currentConnectionPath = directActive ? "P2P 直连" : "公网中转";
      if (status != null && status.length() > 0) detail = status;
      publishMetrics();
    }
  }

  /**
   * Any earlier guest is stopped before it is replaced; if creating or starting the new one
   * throws, traffic simply stays on the relay.
   */
  private void startP2pGuest(String roomHostId, String token, int udpPort) {
    try {
      if (p2pGuest != null) p2pGuest.stop();
      p2pGuest = new RemoteLanP2pGuest(this, requestedServerHost, udpPort, roomHostId, token, new P2pGuestListener());
      p2pGuest.start();
      detail = "正在尝试 P2P 打洞，失败时会自动继续使用公网中转";
      sendCurrentStatus();
    } catch (Exception ignored) {
      currentConnectionPath = "公网中转";
      detail = "P2P 不可用，已继续使用公网中转";
      sendCurrentStatus();
    }
  }

  /**
   * Does nothing once stopTunnel has nulled tunOutput; write errors are swallowed so one bad
   * packet does not end the session.
   */
  private void writeTunPacket(byte[] packet, int length) {
    if (packet == null || length <= 0) return;
    try {
      synchronized (tunWriteLock) {
        if (tunOutput != null) {
          tunOutput.write(packet, 0, length);
          tunOutput.flush();
        }
      }
    } catch (Exception ignored) {}
  }

  private void startHeartbeat() {
    heartbeatThread = new Thread(new HeartbeatSender(), "TieXinLan-heartbeat");
    heartbeatThread.start();
  }

  /**
   * Sends a zero frame every 3 seconds under outputLock; a failed write stops the tunnel with a
   * prefix that stopTunnel reports as "error".
   */
  private class HeartbeatSender implements Runnable {
    @Override
    public void run() {
      while (running && !stopping) {
        try {
          Thread.sleep(3000);
          if (!running || stopping) {
            return;
          }
          synchronized (outputLock) {
            relayOutput.writeInt(0);
            relayOutput.flush();
          }
        } catch (Exception error) {
          if (!stopping) {
            detail = "心跳发送失败：" + UiUtil.safe(error);
            stopTunnel(detail, true);
          }
          return;
        }
      }
    }
  }

  private void startEchoResponder() {
    echoThread = new Thread(new EchoResponder(), "TieXinLan-echo");
    echoThread.start();
  }

  /**
   * Answers probes on ECHO_PORT: "TIXPING:x" gets "TIXPONG:x", and "TIXDISCOVER:x" gets
   * "TIXHERE:x:" plus our nickname. The 1.5-second timeout lets the loop re-check its flags, and a
   * failure to bind ends only this thread.
   */
  private class EchoResponder implements Runnable {
    @Override
    public void run() {
      try {
        echoSocket = new DatagramSocket(ECHO_PORT);
        echoSocket.setSoTimeout(1500);
        byte[] buffer = new byte[512];
        while (running && !stopping) {
          try {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            echoSocket.receive(packet);
            String request = new String(
                packet.getData(),
                packet.getOffset(),
                packet.getLength(),
                Charset.forName("UTF-8"));
            String response = null;
            if (request.startsWith("TIXPING:")) {
              // 8 and 12 are the lengths of the two prefixes, so the reply carries the sender's
              // token unchanged.
              response = "TIXPONG:" + request.substring(8);
            } else if (request.startsWith("TIXDISCOVER:")) {
              response = "TIXHERE:" + request.substring(12) + ":" + safeNickname(nickname);
            }
            if (response != null) {
              byte[] payload = response.getBytes(Charset.forName("UTF-8"));
              echoSocket.send(new DatagramPacket(
                  payload,
                  payload.length,
                  packet.getAddress(),
                  packet.getPort()));
            }
          } catch (SocketTimeoutException ignored) {
            // 继续检查停止标志。
          }
        }
      } catch (Exception ignored) {
        // 回应线程结束不会断开连接。
      } finally {
        if (echoSocket != null) {
          echoSocket.close();
        }
      }
    }
  }

  private void startAutoMonitor() {
    monitorThread = new Thread(new LatencyMonitor(), "TieXinLan-monitor");
    monitorThread.start();
  }

  /**
   * Each round broadcasts a discover to the subnet, pings hosts 2–20 except itself, and keeps the
   * fastest matching reply within 900 ms; the last 10 rounds form a ring used for the loss
   * percentage.
   */
  private class LatencyMonitor implements Runnable {
    @Override
    public void run() {
      DatagramSocket socket = null;
      boolean[] outcomes = new boolean[10];
      int outcomeCount = 0;
      int outcomeIndex = 0;
      Random random = new Random();
      try {
        socket = new DatagramSocket();
        socket.setBroadcast(true);
        monitorSocket = socket;
        byte[] response = new byte[512];
        while (running && !stopping) {
          // While alone in the room it clears the metrics, empties the ring and checks again every
          // 1.2 seconds.
          if (members <= 1) {
            latencyMs = -1;
            packetLoss = 0;
            peerIp = "";
            outcomeCount = 0;
            outcomeIndex = 0;
            publishMetrics();
            sleepQuietly(1200);
            continue;
          }
          // The time-plus-random token lets late replies from an earlier round fail the prefix
          // check below.
          String token = System.currentTimeMillis() + ":" + random.nextInt(1000000);
          long sendAt = System.currentTimeMillis();
          byte[] discover = ("TIXDISCOVER:" + token).getBytes(Charset.forName("UTF-8"));
          socket.send(new DatagramPacket(
              discover,
              discover.length,
              InetAddress.getByName("10.88.0.255"),
              ECHO_PORT));

          byte[] probe = ("TIXPING:" + token).getBytes(Charset.forName("UTF-8"));
          for (int target = 2; target <= 20; target++) {
            String address = "10.88.0." + target;
            if (address.equals(assignedIp)) {
              continue;
            }
            socket.send(new DatagramPacket(
                probe,
                probe.length,
                InetAddress.getByName(address),
                ECHO_PORT));
          }

          int bestLatency = Integer.MAX_VALUE;
          String bestPeer = "";
          // The deadline runs from the moment of sending; the socket timeout is never below 1 ms,
          // because a timeout of 0 would block without limit.
          long deadline = sendAt + 900;
          while (running && !stopping) {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
              break;
            }
            socket.setSoTimeout((int) Math.max(1, remaining));
            try {
              DatagramPacket responsePacket = new DatagramPacket(response, response.length);
              socket.receive(responsePacket);
              String payload = new String(
                  responsePacket.getData(),
                  responsePacket.getOffset(),
                  responsePacket.getLength(),
                  Charset.forName("UTF-8"));
              // A discover reply must have a colon right after the token, because the nickname
              // follows it.
              boolean validResponse =
                  payload.startsWith("TIXPONG:" + token)
                  || payload.startsWith("TIXHERE:" + token + ":");
              if (validResponse) {
                String senderIp = responsePacket.getAddress().getHostAddress();
                // Our own responder also answers the subnet broadcast, so replies from our own
                // address are ignored.
                if (senderIp != null && !senderIp.equals(assignedIp)) {
                  int measured = (int) Math.max(0, System.currentTimeMillis() - sendAt);
                  if (measured < bestLatency) {
                    bestLatency = measured;
                    bestPeer = senderIp;
                  }
                }
              }
            } catch (SocketTimeoutException expired) {
              break;
            }
          }

          // Records whether this round got any reply. Loss is lost*100/rounds in integer math: 3
          // misses in 10 rounds give 30, and 1 miss in the first 4 rounds gives 25.
          outcomes[outcomeIndex] = bestLatency != Integer.MAX_VALUE;
          outcomeIndex = (outcomeIndex + 1) % outcomes.length;
          if (outcomeCount < outcomes.length) {
            outcomeCount++;
          }
          int lost = 0;
          for (int index = 0; index < outcomeCount; index++) {
            if (!outcomes[index]) {
              lost++;
            }
          }
          packetLoss = outcomeCount == 0 ? 0 : lost * 100 / outcomeCount;

          if (bestLatency != Integer.MAX_VALUE) {
            latencyMs = bestLatency;
            peerIp = bestPeer;
          } else {
            latencyMs = -1;
            peerIp = "";
          }
          publishMetrics();
          // With up to 900 ms of waiting plus this pause, a round starts roughly every two
          // seconds.
          sleepQuietly(1100);
        }
      } catch (Exception ignored) {
        if (running && !stopping) {
          latencyMs = -1;
          peerIp = "";
          publishMetrics();
        }
      } finally {
        if (socket != null) {
          socket.close();
        }
        monitorSocket = null;
      }
    }
  }

  /**
   * Does nothing after stop, so a late metric update cannot overwrite a "stopped" or "error"
   * broadcast with "connected".
   */
  private void publishMetrics() {
    if (!running) {
      return;
    }
    updateNotification(notificationText());
    sendStatus("connected", detail, assignedIp, members);
    updateOverlay();
  }

  /**
   * Builds "room · path · latency · members/limit", for example 35 ms with 3 of 4 members, or a
   * waiting or checking text in place of the latency.
   */
  private String notificationText() {
    if (!running) {
      return "正在连接联机服务…";
    }
    if (members <= 1) {
      return acceptedRoom + " · " + currentConnectionPath + " · 等待其他成员";
    }
    if (latencyMs >= 0) {
      return acceptedRoom + " · " + currentConnectionPath + " · " + latencyMs + " ms · " + members + "/" + currentRoomLimit + " 人";
    }
    return acceptedRoom + " · " + currentConnectionPath + " · 检测中 · " + members + "/" + currentRoomLimit + " 人";
  }

  /**
   * Code -4 tells the server we are leaving; errors are ignored because the connection may already
   * be gone.
   */
  private void sendLeaveQuietly() {
    try {
      synchronized (outputLock) {
        if (relayOutput != null) {
          relayOutput.writeInt(-4);
          relayOutput.flush();
        }
      }
    } catch (Exception ignored) {
      // 连接可能已断开，忽略发送失败。
    }
  }

  /**
   * Returns early only when a stop has already completed (stopping set, running cleared,
   * mainThread null), so a stop while still connecting still runs. Flags go first, then P2P, the
   * UDP sockets, TUN and the relay; closing them makes the workers' blocked calls fail, and those
   * failures stay quiet because stopping is already set.
   */
  private void stopTunnel(String reason, boolean failure) {
    synchronized (closeLock) {
      if (stopping && !running && mainThread == null) {
        return;
      }
      stopping = true;
      running = false;
      assignedIp = "";
      members = 0;
      latencyMs = -1;
      packetLoss = 0;
      peerIp = "";
      currentMemberIds = new int[0];
      currentMemberNames = new String[0];
      currentMemberFlags = new int[0];
      try { if (p2pGuest != null) p2pGuest.stop(); } catch (Exception ignored) {}
      p2pGuest = null;
      currentConnectionPath = "公网中转";

      try {
        if (echoSocket != null) {
          echoSocket.close();
        }
      } catch (Exception ignored) {
        // 忽略关闭异常。
      }
      echoSocket = null;

      try {
        if (monitorSocket != null) {
          monitorSocket.close();
        }
      } catch (Exception ignored) {
        // 忽略关闭异常。
      }
      monitorSocket = null;

      try {
        if (tunInput != null) tunInput.close();
      } catch (Exception ignored) {}
      tunInput = null;
      try {
        if (tunOutput != null) tunOutput.close();
      } catch (Exception ignored) {}
      tunOutput = null;
      try {
        if (tunInterface != null) tunInterface.close();
      } catch (Exception ignored) {}
      tunInterface = null;

      try {
        if (relayInput != null) relayInput.close();
      } catch (Exception ignored) {}
      relayInput = null;
      try {
        if (relayOutput != null) relayOutput.close();
      } catch (Exception ignored) {}
      relayOutput = null;
      try {
        if (relaySocket != null) relaySocket.close();
      } catch (Exception ignored) {}
      relaySocket = null;

      mainThread = null;
      readerThread = null;
      heartbeatThread = null;
      echoThread = null;
      monitorThread = null;
      hideOverlay();
      requestedPassword = "";
      detail = reason == null ? "已断开" : reason;
      String safeDetail = detail == null ? "" : detail;
      acceptedRoom = "";
      acceptedRoomNote = "";
      acceptedRoomOwner = "";
      currentRoomOwner = false;
      currentRoomLimit = 4;
      try {
        stopForeground(true);
      } catch (Exception ignored) {}
      // The final state is "error" only for a failure whose detail starts with the connect,
      // interrupt or heartbeat prefix; a kick, a user stop or service destruction broadcast
      // "stopped".
      sendStatus(
          failure && (
              safeDetail.startsWith("连接失败")
              || safeDetail.startsWith("联机连接中断")
              || safeDetail.startsWith("心跳发送失败")
          ) ? "error" : "stopped",
          detail,
          "",
          0);
      // Ends the service after the final broadcast; onDestroy then calls stopTunnel again, and the
      // guard at the top makes that second call return at once.
      stopSelf();
    }
  }

  @Override
  public void onDestroy() {
    // The leave frame is sent only if stopTunnel has not already run, because stopTunnel nulls
    // relayOutput.
    if (activeInstance == this) activeInstance = null;
    if (running) {
      sendLeaveQuietly();
    }
    stopTunnel("服务已停止", false);
    super.onDestroy();
  }

  /**
   * Re-broadcasts the current snapshot, using "connected" while running and "stopped" otherwise.
   */
  private void sendCurrentStatus() {
    if (running) {
      sendStatus("connected", detail, assignedIp, members);
    } else {
      sendStatus("stopped", detail, "", 0);
    }
  }

  /**
   * Carries every piece of shared state, not just the arguments, so receivers can rebuild their
   * view from any single broadcast; setPackage limits delivery to this app.
   */
  private void sendStatus(String state, String message, String ip, int memberCount) {
    Intent intent = new Intent(ACTION_STATUS);
    intent.setPackage(getPackageName());
    intent.putExtra("state", state);
    intent.putExtra("detail", message);
    intent.putExtra("ip", ip);
    intent.putExtra("members", memberCount);
    intent.putExtra("room_limit", currentRoomLimit);
    intent.putExtra("room_name", acceptedRoom);
    intent.putExtra("room_note", acceptedRoomNote);
    intent.putExtra("room_owner", acceptedRoomOwner);
    intent.putExtra("is_room_owner", currentRoomOwner);
    intent.putExtra("latency", latencyMs);
    intent.putExtra("loss", packetLoss);
    intent.putExtra("peer_ip", peerIp);
    intent.putExtra("overlay", overlayVisible);
    intent.putExtra("room_member_ids", currentMemberIds);
    intent.putExtra("room_member_names", currentMemberNames);
    intent.putExtra("room_member_flags", currentMemberFlags);
    intent.putExtra("server_host", currentServerHost);
    intent.putExtra("server_port", currentServerPort);
    intent.putExtra("server_mode", currentServerMode);
    intent.putExtra("connection_path", currentConnectionPath);
    sendBroadcast(intent);
  }

  /**
   * Gives up silently without overlay permission on Android M and later; the window work is posted
   * because views must be created on the main thread.
   */
  private void showOverlayIfAllowed() {
    if (!overlayRequested || !running) {
      return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        && !Settings.canDrawOverlays(this)) {
      return;
    }
    mainHandler.post(new OverlayShowTask());
  }

  /**
   * If the overlay already exists it is only refreshed; otherwise it is added in compact form near
   * the top-left, and any failure clears the references so a later request can retry.
   */
  private class OverlayShowTask implements Runnable {
    @Override
    public void run() {
      if (overlayRoot != null) {
        updateOverlayOnMain();
        return;
      }
      try {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (windowManager == null) {
          return;
        }
        overlayRoot = buildOverlayView();
        // TYPE_APPLICATION_OVERLAY is the only overlay type allowed from Android O on; older
        // releases use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_PHONE;
        overlayParams = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT);
        overlayParams.gravity = Gravity.TOP | Gravity.START;
        overlayParams.x = dp(12);
        overlayParams.y = dp(96);
        overlayParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        windowManager.addView(overlayRoot, overlayParams);
        overlayVisible = true;
        setOverlayExpanded(false, false);
        updateOverlayOnMain();
        sendCurrentStatus();
      } catch (Exception ignored) {
        overlayRoot = null;
        overlayParams = null;
        overlayVisible = false;
      }
    }
  }

  /**
   * Builds a vertical root with a 42dp bubble (member count plus a hidden red unread dot in the
   * top-right corner) and a hidden chat panel with header, status line, weighted scroll list and
   * input row. The bubble and header both get the drag listener, so tapping either switches mode.
   */
  private LinearLayout buildOverlayView() {
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER);
    root.setPadding(0, 0, 0, 0);
    root.setHapticFeedbackEnabled(true);
    root.setBackground(overlayBackground(false));

    overlayCompactContainer = new FrameLayout(this);
    overlayCompactContainer.setClipChildren(false);
    overlayCompactContainer.setClipToPadding(false);
    overlayCompactText = new TextView(this);
    overlayCompactText.setTextColor(Color.WHITE);
    overlayCompactText.setTextSize(15);
    overlayCompactText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    overlayCompactText.setGravity(Gravity.CENTER);
    overlayCompactText.setPadding(0, 0, 0, 0);
    overlayCompactContainer.addView(
        overlayCompactText,
        new FrameLayout.LayoutParams(dp(42), dp(42), Gravity.CENTER));

    overlayUnreadDot = new View(this);
    GradientDrawable dotBackground = new GradientDrawable();
    dotBackground.setShape(GradientDrawable.OVAL);
    dotBackground.setColor(0xFFFF4F61);
    overlayUnreadDot.setBackground(dotBackground);
    overlayUnreadDot.setVisibility(View.GONE);
    FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams(
        dp(9), dp(9), Gravity.TOP | Gravity.RIGHT);
    dotParams.topMargin = dp(2);
    dotParams.rightMargin = dp(2);
    overlayCompactContainer.addView(overlayUnreadDot, dotParams);
    root.addView(overlayCompactContainer, new LinearLayout.LayoutParams(dp(42), dp(42)));
    overlayCompactContainer.setOnTouchListener(createOverlayDragListener());

    overlayExpandedPanel = new LinearLayout(this);
    overlayExpandedPanel.setOrientation(LinearLayout.VERTICAL);
    overlayExpandedPanel.setVisibility(View.GONE);

    overlayHeader = new TextView(this);
    overlayHeader.setText("房间聊天 · 点击收起");
    overlayHeader.setTextColor(Color.WHITE);
    overlayHeader.setTextSize(16);
    overlayHeader.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    overlayHeader.setGravity(Gravity.CENTER_VERTICAL);
    overlayHeader.setPadding(dp(8), dp(5), dp(8), dp(5));
    overlayHeader.setOnTouchListener(createOverlayDragListener());
    overlayExpandedPanel.addView(overlayHeader, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        dp(42)));

    overlayStatusText = new TextView(this);
    overlayStatusText.setTextColor(0xFFCCD0DC);
    overlayStatusText.setTextSize(12);
    overlayStatusText.setPadding(dp(8), 0, dp(8), dp(6));
    overlayExpandedPanel.addView(overlayStatusText, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));

    overlayChatScroll = new ScrollView(this);
    overlayChatScroll.setFillViewport(true);
    overlayChatList = new LinearLayout(this);
    overlayChatList.setOrientation(LinearLayout.VERTICAL);
    overlayChatList.setPadding(dp(6), dp(4), dp(6), dp(4));
    overlayChatScroll.addView(overlayChatList, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT));
    overlayExpandedPanel.addView(overlayChatScroll, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        0,
        1));

    LinearLayout inputRow = new LinearLayout(this);
    inputRow.setGravity(Gravity.CENTER_VERTICAL);
    inputRow.setPadding(dp(5), dp(6), dp(5), dp(2));
    overlayInput = new EditText(this);
    overlayInput.setSingleLine(true);
    overlayInput.setHint("输入房间消息");
    overlayInput.setHintTextColor(0xFF858B99);
    overlayInput.setTextColor(Color.WHITE);
    overlayInput.setTextSize(14);
    overlayInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    overlayInput.setPadding(dp(10), 0, dp(10), 0);
    GradientDrawable inputBg = new GradientDrawable();
    inputBg.setColor(0xFF252936);
    inputBg.setCornerRadius(dp(15));
    overlayInput.setBackground(inputBg);
    inputRow.addView(overlayInput, new LinearLayout.LayoutParams(0, dp(44), 1));
    TextView sendButton = new TextView(this);
    sendButton.setText("发送");
    sendButton.setTextColor(Color.WHITE);
    sendButton.setTextSize(14);
    sendButton.setGravity(Gravity.CENTER);
    GradientDrawable sendBg = new GradientDrawable();
    sendBg.setColor(0xFF6F57E8);
    sendBg.setCornerRadius(dp(15));
    sendButton.setBackground(sendBg);
    LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(dp(64), dp(44));
    sendParams.leftMargin = dp(7);
    inputRow.addView(sendButton, sendParams);
    sendButton.setOnClickListener(new SendClickListener());
    UiUtil.liquidPress(sendButton);
    overlayExpandedPanel.addView(inputRow, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        dp(54)));

    root.addView(overlayExpandedPanel, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        0,
        1));
    return root;
  }

  private GradientDrawable overlayBackground(boolean expanded) {
    GradientDrawable background = new GradientDrawable();
    background.setColor(expanded ? 0xF21A1D27 : 0xF0262936);
    background.setCornerRadius(dp(expanded ? 16 : 21));
    return background;
  }

  private class SendClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      if (overlayInput != null) {
        sendChatMessageAsync(overlayInput.getText().toString());
      }
    }
  }

  private View.OnTouchListener createOverlayDragListener() {
    return new OverlayTouchListener();
  }

  /**
   * Tells a tap from a drag: moving more than 6dp on either axis turns the gesture into a drag,
   * while a release without a drag in under 520 ms toggles the mode; a longer still press does
   * nothing.
   */
  private class OverlayTouchListener implements View.OnTouchListener {
    private int startX;
    private int startY;
    private float downX;
    private float downY;
    private long downAt;
    private boolean moved;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
      if (overlayParams == null || windowManager == null) {
        return false;
      }
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        startX = overlayParams.x;
        startY = overlayParams.y;
        downX = event.getRawX();
        downY = event.getRawY();
        downAt = System.currentTimeMillis();
        moved = false;
        setOverlayPressed(true);
        return true;
      }
      if (event.getAction() == MotionEvent.ACTION_MOVE) {
        int deltaX = (int) (event.getRawX() - downX);
        int deltaY = (int) (event.getRawY() - downY);
        if (Math.abs(deltaX) > dp(6) || Math.abs(deltaY) > dp(6)) {
          moved = true;
        }
        if (moved) {
          setOverlayPressed(false);
          // The window follows the finger from its position at touch-down and is clamped on every
          // move so it cannot be dragged off screen.
          overlayParams.x = startX + deltaX;
          overlayParams.y = startY + deltaY;
          clampOverlayPosition();
          try {
            windowManager.updateViewLayout(overlayRoot, overlayParams);
          } catch (Exception ignored) {}
        }
        return true;
      }
      if (event.getAction() == MotionEvent.ACTION_UP) {
        setOverlayPressed(false);
        long duration = System.currentTimeMillis() - downAt;
        if (!moved && duration < 520) {
          toggleOverlayMode();
        }
        return true;
      }
      if (event.getAction() == MotionEvent.ACTION_CANCEL) {
        setOverlayPressed(false);
        return true;
      }
      return false;
    }
  }

  private void setOverlayPressed(boolean pressed) {
    if (overlayRoot == null) {
      return;
    }
    overlayRoot.animate().cancel();
    overlayRoot.animate()
        .alpha(pressed ? 0.82f : 1f)
        .scaleX(pressed ? 0.97f : 1f)
        .scaleY(pressed ? 0.97f : 1f)
        .setDuration(pressed ? 70 : 110)
        .start();
  }

  /**
   * Fades and shrinks for 110 ms, then OverlayExpandTask switches layout and animates back to full
   * size over 150 ms, which hides the size jump.
   */
  private void toggleOverlayMode() {
    if (overlayRoot == null) {
      return;
    }
    boolean nextState = !overlayExpanded;
    overlayRoot.animate().cancel();
    overlayRoot.animate()
        .alpha(0.25f)
        .scaleX(0.94f)
        .scaleY(0.94f)
        .setDuration(110)
        .withEndAction(new OverlayExpandTask(nextState))
        .start();
  }

  private class OverlayExpandTask implements Runnable {
    private final boolean expanding;
    OverlayExpandTask(boolean expanding) {
      this.expanding = expanding;
    }
    @Override
    public void run() {
      // The hide task may have run during the fade-out animation, in which case there is nothing
      // left to switch.
      if (overlayRoot == null) {
        return;
      }
      setOverlayExpanded(expanding, true);
      if (overlayRoot == null) {
        return;
      }
      if (expanding) {
        overlayRoot.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
      }
      overlayRoot.setAlpha(0.25f);
      overlayRoot.setScaleX(0.94f);
      overlayRoot.setScaleY(0.94f);
      overlayRoot.animate()
          .alpha(1f)
          .scaleX(1f)
          .scaleY(1f)
          .setDuration(150)
          .start();
    }
  }

  /**
   * Expanding clears the unread count and removes FLAG_NOT_FOCUSABLE so the input box can get the
   * keyboard; collapsing restores the flag and hides the keyboard. updateWindow=false skips
   * pushing the changed params to the window manager.
   */
  private void setOverlayExpanded(boolean expand, boolean updateWindow) {
    overlayExpanded = expand;
    if (expand) {
      overlayUnreadCount = 0;
      updateOverlayUnreadDot();
    }
    if (overlayCompactContainer != null) {
      overlayCompactContainer.setVisibility(expand ? View.GONE : View.VISIBLE);
    } else if (overlayCompactText != null) {
      overlayCompactText.setVisibility(expand ? View.GONE : View.VISIBLE);
    }
    if (overlayExpandedPanel != null) {
      overlayExpandedPanel.setVisibility(expand ? View.VISIBLE : View.GONE);
    }
    if (overlayRoot != null) {
      overlayRoot.setGravity(expand ? Gravity.NO_GRAVITY : Gravity.CENTER);
      overlayRoot.setPadding(expand ? dp(7) : 0, expand ? dp(6) : 0, expand ? dp(7) : 0, expand ? dp(6) : 0);
      overlayRoot.setBackground(overlayBackground(expand));
    }
    if (overlayParams != null && windowManager != null && overlayRoot != null) {
      overlayParams.flags = expand
          ? (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
              | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
          : (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
              | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
              | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
      if (expand) {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // The width is the screen width minus 32dp, held between 230dp and 310dp: a 360dp screen
        // gives 310dp, and a 250dp screen gives 230dp.
        overlayParams.width = Math.min(dp(310), Math.max(dp(230), screenWidth - dp(32)));
        overlayParams.height = dp(330);
        renderOverlayMessages();
      } else {
        overlayParams.width = dp(42);
        overlayParams.height = dp(42);
        try {
          InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
          if (manager != null) {
            manager.hideSoftInputFromWindow(overlayRoot.getWindowToken(), 0);
          }
        } catch (Exception ignored) {}
      }
      clampOverlayPosition();
      if (updateWindow) {
        try {
          windowManager.updateViewLayout(overlayRoot, overlayParams);
        } catch (Exception ignored) {}
      }
      updateOverlayOnMain();
    }
  }

  /**
   * Keeps the window inside the screen with a 24dp bottom margin; a non-positive size such as
   * WRAP_CONTENT counts as 42dp. For a 1080×2340 screen at density 3, a 126px bubble is limited to
   * x≤954 and y≤2142.
   */
  private void clampOverlayPosition() {
    if (overlayParams == null) {
      return;
    }
    int screenWidth = getResources().getDisplayMetrics().widthPixels;
    int screenHeight = getResources().getDisplayMetrics().heightPixels;
    int width = overlayParams.width > 0 ? overlayParams.width : dp(42);
    int height = overlayParams.height > 0 ? overlayParams.height : dp(42);
    int maxX = Math.max(0, screenWidth - width);
    int maxY = Math.max(0, screenHeight - height - dp(24));
    overlayParams.x = Math.max(0, Math.min(overlayParams.x, maxX));
    overlayParams.y = Math.max(0, Math.min(overlayParams.y, maxY));
  }

  /**
   * Senders are cut to 20 characters, with a default name when empty, text to 200, and empty text
   * is dropped; the append is posted so the list is touched only on the main thread.
   */
  private void appendOverlayChat(String sender, String message) {
    String senderName = clean(sender, 20);
    if (senderName.length() == 0) senderName = "用户";
    String text = clean(message, 200);
    if (text.length() == 0) return;
    mainHandler.post(new ChatAppendTask(senderName, text));
  }

  private class ChatAppendTask implements Runnable {
    private final String sender;
    private final String message;
    ChatAppendTask(String sender, String message) {
      this.sender = sender;
      this.message = message;
    }
    /**
     * Keeps only the newest 40 lines by dropping from the front.
     */
    @Override
    public void run() {
      synchronized (overlayChatLines) {
        overlayChatLines.add(sender + "：" + message);
        while (overlayChatLines.size() > 40) overlayChatLines.remove(0);
      }
      renderOverlayMessages();
    }
  }

  /**
   * Rebuilds the whole list each time from a snapshot taken under the lock; the scroll to the
   * bottom is posted so it runs after the new rows are laid out.
   */
  private void renderOverlayMessages() {
    if (overlayChatList == null) return;
    overlayChatList.removeAllViews();
    ArrayList<String> snapshot;
    synchronized (overlayChatLines) {
      snapshot = new ArrayList<String>(overlayChatLines);
    }
    if (snapshot.size() == 0) {
      TextView empty = new TextView(this);
      empty.setText("还没有消息，和房间成员打个招呼吧");
      empty.setTextColor(0xFF969CAA);
      empty.setTextSize(13);
      empty.setPadding(dp(8), dp(16), dp(8), dp(8));
      overlayChatList.addView(empty);
    } else {
      for (String item : snapshot) {
        TextView view = new TextView(this);
        view.setText(item);
        view.setTextColor(Color.WHITE);
        view.setTextSize(13);
        view.setLineSpacing(0, 1.12f);
        view.setPadding(dp(8), dp(5), dp(8), dp(5));
        overlayChatList.addView(view, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
      }
    }
    if (overlayChatScroll != null) {
      overlayChatScroll.post(new ChatScrollTask());
    }
  }

  private class ChatScrollTask implements Runnable {
    @Override
    public void run() {
      try {
        overlayChatScroll.fullScroll(View.FOCUS_DOWN);
      } catch (Exception ignored) {}
    }
  }

  private void markOverlayUnread() {
    mainHandler.post(new UnreadIncrementTask());
  }

  /**
   * Counts only while collapsed and stops at 99; the dot only shows whether the count is above
   * zero.
   */
  private class UnreadIncrementTask implements Runnable {
    @Override
    public void run() {
      if (!overlayExpanded) {
        overlayUnreadCount = Math.min(99, overlayUnreadCount + 1);
        updateOverlayUnreadDot();
      }
    }
  }

  private void updateOverlayUnreadDot() {
    if (overlayUnreadDot != null) {
      overlayUnreadDot.setVisibility(overlayUnreadCount > 0 && !overlayExpanded ? View.VISIBLE : View.GONE);
    }
  }

  private void updateOverlay() {
    mainHandler.post(new OverlayRefreshTask());
  }

  private class OverlayRefreshTask implements Runnable {
    @Override
    public void run() {
      updateOverlayOnMain();
    }
  }

  /**
   * The member count is shown as at least 1, counting ourselves, so a count of 0 displays as 1.
   */
  private void updateOverlayOnMain() {
    if (overlayRoot == null) {
      return;
    }
    String latencyText = latencyMs >= 0 ? latencyMs + " ms" : "-- ms";
    String statusText = "人数 " + Math.max(1, members) + "/" + currentRoomLimit + " · 延迟 " + latencyText;
    if (overlayCompactText != null) {
      overlayCompactText.setText(String.valueOf(Math.max(1, members)));
    }
    if (overlayHeader != null) {
      overlayHeader.setText("房间聊天 · 点击收起");
    }
    if (overlayStatusText != null) {
      overlayStatusText.setText(
          currentConnectionPath
              + " · " + statusText
              + (acceptedRoom.length() > 0 ? " · " + acceptedRoom : ""));
    }
    updateOverlayUnreadDot();
  }

  /**
   * Removal is posted to the main thread; clearing every view reference makes later posted tasks
   * return early, and a null windowManager disables the touch listener.
   */
  private void hideOverlay() {
    mainHandler.post(new OverlayHideTask());
  }

  private class OverlayHideTask implements Runnable {
    @Override
    public void run() {
      try {
        if (windowManager != null && overlayRoot != null) {
          windowManager.removeView(overlayRoot);
        }
      } catch (Exception ignored) {
        // 忽略移除异常。
      }
      overlayRoot = null;
      overlayCompactContainer = null;
      overlayCompactText = null;
      overlayUnreadDot = null;
      overlayExpandedPanel = null;
      overlayHeader = null;
      overlayStatusText = null;
      overlayChatScroll = null;
      overlayChatList = null;
      overlayInput = null;
      overlayParams = null;
      windowManager = null;
      overlayExpanded = false;
      overlayVisible = false;
    }
  }

  /**
   * Byte length as sent by writeString; it falls back to the character count only if UTF-8
   * encoding throws.
   */
  private static int utf8Length(String value) {
    try {
      return value == null ? 0 : value.getBytes("UTF-8").length;
    } catch (Exception ignored) {
      return value == null ? 0 : value.length();
    }
  }

  /**
   * Rounds to the nearest pixel: 42dp at density 2.75 is 115.5 + 0.5, which gives 116px.
   */
  private int dp(int value) {
    return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
  }

  /**
   * Low importance keeps the ongoing notification silent; creating a channel that already exists
   * with the same id creates no duplicate.
   */
  private void ensureChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (manager != null) {
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "远程联机",
            NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("保持虚拟局域网连接");
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
      }
    }
  }

  /**
   * The target activity is looked up by name at run time, and a missing class becomes an Error;
   * FLAG_IMMUTABLE is set from Android M on, where newer releases require the mutability to be
   * stated.
   */
  private Notification buildNotification(String message) {
    Intent open;
    try {
      open = new Intent(this, Class.forName("com.ixronor.app.RemoteLanActivity"));
    } catch (ClassNotFoundException error) {
      throw new NoClassDefFoundError(error.getMessage());
    }
    open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pending = PendingIntent.getActivity(
        this,
        NOTIFICATION_ID,
        open,
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            : PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(this, CHANNEL_ID)
        : new Notification.Builder(this);
    builder
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle("帖信社区远程联机")
        .setContentText(message)
        .setContentIntent(pending)
        .setOngoing(true)
        .setCategory(Notification.CATEGORY_SERVICE)
        .setOnlyAlertOnce(true);
    return builder.build();
  }

  /**
   * Reposting under NOTIFICATION_ID replaces the foreground entry, and setOnlyAlertOnce keeps the
   * updates silent.
   */
  private void updateNotification(String message) {
    try {
      NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (manager != null) {
        manager.notify(NOTIFICATION_ID, buildNotification(message));
      }
    } catch (Exception ignored) {
      // 通知更新失败不影响联机。
    }
  }

  /**
   * Uses the trimmed exception message when it has text, and otherwise the simple class name of
   * the exception.
   */
  private static String errorText(Throwable error) {
    if (error == null) return "未知错误";
    String message = error.getMessage();
    if (message != null && message.trim().length() > 0) {
      return message.trim();
    }
    String type = error.getClass().getSimpleName();
    return type == null || type.length() == 0 ? "未知异常" : type;
  }

  /**
   * Strips an http or https scheme, anything from the first slash on, and the square brackets
   * around an IPv6 literal; a port suffix written after the host is left in place.
   */
  private static String cleanHost(String value) {
    String trimmed = clean(value, 253);
    if (trimmed.startsWith("http://")) trimmed = trimmed.substring(7);
    if (trimmed.startsWith("https://")) trimmed = trimmed.substring(8);
    int slash = trimmed.indexOf('/');
    if (slash >= 0) trimmed = trimmed.substring(0, slash);
    if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
      trimmed = trimmed.substring(1, trimmed.length() - 1);
    }
    return trimmed.trim();
  }

  /**
   * Turns null into an empty string, replaces line breaks with spaces, trims, and cuts to
   * maxLength UTF-16 units, so a supplementary character can be split at the boundary.
   */
  private static String clean(String value, int maxLength) {
    if (value == null) return "";
    String cleaned = value.replace("\n", " ").replace("\r", " ").trim();
    return cleaned.length() > maxLength ? cleaned.substring(0, maxLength) : cleaned;
  }

  private static String safeNickname(String value) {
    String nickname = clean(value, 20);
    return nickname.length() == 0 ? "用户" : nickname;
  }

  private static void sleepQuietly(long milliseconds) {
    try {
      Thread.sleep(milliseconds);
    } catch (InterruptedException ignored) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Frames a string as an int byte count plus its UTF-8 bytes; text over 1024 bytes throws before
   * anything is written, so the stream stays aligned.
   */
  private static void writeString(DataOutputStream output, String value) throws Exception {
    byte[] data = (value == null ? "" : value).getBytes("UTF-8");
    if (data.length > 1024) {
      throw new Exception("文本过长");
    }
    output.writeInt(data.length);
    output.write(data);
  }

  /**
   * Rejects a negative length or one above maxLength before allocating the buffer; readFully
   * blocks until every byte arrives or the stream ends with an exception.
   */
  private static String readString(DataInputStream input, int maxLength) throws Exception {
    int length = input.readInt();
    if (length < 0 || length > maxLength) {
      throw new Exception("文本长度异常");
    }
    byte[] data = new byte[length];
    input.readFully(data);
    return new String(data, "UTF-8");
  }
}
