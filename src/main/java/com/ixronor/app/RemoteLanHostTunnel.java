/*
 * Registers a locally hosted room with a public server over a TCP control connection and bridges
 * remote members to a local port. One control thread polls the RoomProvider, opens a session that
 * sends a host handshake, reads back a host id and token, then alternates heartbeats with reading
 * server frames until the room disappears or is renamed. An open-tunnel frame starts a thread that
 * dials both the local port and the server, performs a tunnel handshake, and copies bytes both
 * ways on two threads, while P2P frames are passed to the optional RemoteLanP2pHost. State reaches
 * the Listener through setState, and stop closes the control socket and interrupts the thread.
 */
package com.ixronor.app;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public final class RemoteLanHostTunnel {

    /**
     * Every handshake on either connection starts with MAGIC, PROTOCOL_VERSION and then KIND_HOST
     * or KIND_TUNNEL, and the server's reply must start with REPLY_MAGIC.
     */
    private static final int MAGIC = 0x54495831;
    private static final int REPLY_MAGIC = 0x54495852;
    private static final int PROTOCOL_VERSION = 8;
    private static final int KIND_HOST = 3;
    private static final int KIND_TUNNEL = 4;
    /**
     * Negative opcodes mark control frames: the host sends heartbeat and close, and the control
     * loop accepts only the other three from the server.
     */
    private static final int QUIC_HEARTBEAT = -20;
    private static final int QUIC_CLOSE = -21;
    private static final int QUIC_OPEN_TUNNEL = -22;
    private static final int QUIC_PREPARE_P2P = -24;
    private static final int QUIC_PEER_INFO = -25;
    /**
     * The read timeout is shorter than the heartbeat interval, so a blocked read returns in time;
     * heartbeats go out between 2000 ms and roughly 3200 ms apart.
     */
    private static final int HEARTBEAT_MS = 2000;
    private static final int SOCKET_TIMEOUT_MS = 1200;

    public interface Listener {
        void onPublicStateChanged(boolean online, String message);
    }

    public interface RoomProvider {
        RemoteLanLocalRelay.PublishedRoomSnapshot currentRoom();
    }

    /**
     * Guards the configuration fields and the identity of controlThread; the volatile flags are
     * read without it.
     */
    private final Object stateLock = new Object();
    private volatile boolean running;
    private volatile boolean publicOnline;
    private volatile String detail = "公网登记未启动";
    private String publicHost;
    private int publicPort;
    private int localPort;
    private String clientId;
    private RoomProvider provider;
    private Listener listener;
    private Thread controlThread;
    private Socket controlSocket;
    private RemoteLanP2pHost p2pHost;

    public boolean isRunning() { return running; }

    public boolean isPublicOnline() { return publicOnline; }

    public String detail() { return detail; }

    public void start(String publicHost,
                      int publicPort,
                      int localPort,
                      String clientId,
                      RoomProvider provider,
                      RemoteLanP2pHost p2pHost,
                      Listener listener) {
        // Settings are replaced on every call, but a call while already running returns here
        // without starting a second control thread.
        synchronized (stateLock) {
            this.publicHost = publicHost;
            this.publicPort = publicPort;
            this.localPort = localPort;
            this.clientId = clientId == null ? "" : clientId;
            this.provider = provider;
            this.p2pHost = p2pHost;
            this.listener = listener;
            if (running) return;
            running = true;
            controlThread = new Thread(new ControlLoopRunnable(), "TieXinHostTunnel-control");
            controlThread.start();
        }
    }

    public void stop() {
        Thread t;
        synchronized (stateLock) {
            // Clearing controlThread makes the old thread's identity check fail, and closing the
            // socket unblocks any pending read.
            running = false;
            publicOnline = false;
            closeQuietly(controlSocket);
            controlSocket = null;
            t = controlThread;
            controlThread = null;
        }
        // The interrupt wakes a control thread that is sleeping between retries.
        if (t != null) t.interrupt();
        setState(false, "公网登记已停止");
    }

    /**
     * The identity check lets a replaced thread exit even if a later start set running to true
     * again.
     */
    private boolean isCurrentControlThread() {
        synchronized (stateLock) {
            return controlThread == Thread.currentThread();
        }
    }

    private void controlLoop() {
        while (running && isCurrentControlThread()) {
            RemoteLanLocalRelay.PublishedRoomSnapshot room = provider == null ? null : provider.currentRoom();
            // With no room published, the loop retries every 800 ms without connecting.
            if (room == null) {
                setState(false, "等待创建本机房间");
                sleepQuietly(800L);
                continue;
            }
            try {
                runControlSession(room);
            } catch (Exception e) {
                // Errors raised after stop are not reported, so the stopped message is not
                // overwritten.
                if (running) {
                    setState(false, "公网登记断开，正在重连：" + safe(e));
                }
            } finally {
                // Runs whether the session ended normally or by exception, so every retry starts
                // with no socket and the online flag cleared.
                closeQuietly(controlSocket);
                controlSocket = null;
                publicOnline = false;
            }
            // Waits 1500 ms before reconnecting after any session ends.
            if (running) sleepQuietly(1500L);
        }
    }

    private void runControlSession(RemoteLanLocalRelay.PublishedRoomSnapshot room) throws Exception {
        Socket socket = new Socket();
        socket.setTcpNoDelay(true);
        socket.setKeepAlive(true);
        socket.connect(new InetSocketAddress(publicHost, publicPort), 7000);
        socket.setSoTimeout(SOCKET_TIMEOUT_MS);
        controlSocket = socket;

        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 16 * 1024));
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 16 * 1024));
        // Handshake order: magic, version, kind, name, owner, note, client id, password flag,
        // member count, limit.
        out.writeInt(MAGIC);
        out.writeInt(PROTOCOL_VERSION);
        out.writeInt(KIND_HOST);
        writeString(out, room.name);
        writeString(out, room.owner);
        writeString(out, room.note);
        writeString(out, clientId);
        out.writeInt(room.hasPassword ? 1 : 0);
        out.writeInt(room.members);
        out.writeInt(room.limit);
        out.flush();

        // The reply is magic plus a status int; any status other than 1 carries an error text of
        // at most 512 bytes used as the exception message.
        int reply = in.readInt();
        if (reply != REPLY_MAGIC) throw new IOException("公网服务协议不兼容");
        if (in.readInt() != 1) {
            String error = readString(in, 512);
            throw new IOException(error);
        }
        // On success the server sends host id, token and notice, with limits of 128, 256 and 512
        // bytes.
        String hostId = readString(in, 128);
        String token = readString(in, 256);
        String notice = readString(in, 512);
        // Credentials reach the P2P host before the room is reported online.
        if (p2pHost != null) p2pHost.updateCredentials(publicHost, publicPort, hostId, token);
        publicOnline = true;
        // An empty notice is replaced by the default online message.
        setState(true, notice.length() == 0 ? "手机房间已显示在公网列表" : notice);

        long lastHeartbeat = 0L;
        while (running && !socket.isClosed() && isCurrentControlThread()) {
            RemoteLanLocalRelay.PublishedRoomSnapshot current = provider == null ? null : provider.currentRoom();
            // Names are compared ignoring case, so "Room" to "room" keeps the session, while any
            // other rename sends close and the outer loop registers the new name after its pause.
            if (current == null || !room.name.equalsIgnoreCase(current.name)) {
                sendClose(out);
                break;
            }
            long now = System.currentTimeMillis();
            if (now - lastHeartbeat >= HEARTBEAT_MS) {
                sendHeartbeat(out, current);
                lastHeartbeat = now;
            }
            try {
                // Blocks for at most 1200 ms; the timeout is caught below so the loop can check
                // the room and heartbeat again.
                int op = in.readInt();
                if (op == QUIC_OPEN_TUNNEL) {
                    String tunnelId = readString(in, 128);
                    // Each tunnel runs on its own thread, so a slow tunnel setup never delays
                    // control reads.
                    new Thread(new OpenTunnelRunnable(hostId, token, tunnelId), "TieXinHostTunnel-data").start();
                } else if (op == QUIC_PREPARE_P2P) {
                    String sessionId = readString(in, 128);
                    String peerHostId = readString(in, 256);
                    String peerToken = readString(in, 256);
                    if (p2pHost != null) p2pHost.prepareSession(sessionId, peerHostId, peerToken);
                } else if (op == QUIC_PEER_INFO) {
                    String sessionId = readString(in, 128);
                    String peerIp = readString(in, 256);
                    int peerPort = in.readInt();
                    if (p2pHost != null) p2pHost.setPeer(sessionId, peerIp, peerPort);
                } else {
                    // An unknown opcode ends the session, and the outer loop reconnects.
                    throw new IOException("收到未知公网控制帧：" + op);
                }
            } catch (SocketTimeoutException ignored) {
                // 读取超时后继续循环，以便按时发送心跳。
            }
        }
    }

    /**
     * Field order differs from the handshake (members, limit, password flag, note, owner), and the
     * name is not resent.
     */
    private void sendHeartbeat(DataOutputStream out, RemoteLanLocalRelay.PublishedRoomSnapshot room) throws IOException {
        out.writeInt(QUIC_HEARTBEAT);
        out.writeInt(room.members);
        out.writeInt(room.limit);
        out.writeInt(room.hasPassword ? 1 : 0);
        writeString(out, room.note);
        writeString(out, room.owner);
        out.flush();
    }

    /**
     * Best effort only: the session ends right after, so write errors are ignored.
     */
    private void sendClose(DataOutputStream out) {
        try {
            out.writeInt(QUIC_CLOSE);
            out.flush();
        } catch (Exception ignored) {
        }
    }

    private void openTunnel(String hostId, String token, String tunnelId) {
        Socket local = null;
        Socket server = null;
        try {
            local = new Socket();
            local.setTcpNoDelay(true);
            local.setKeepAlive(true);
            // The local port is dialled first, so if nothing is listening there no server
            // connection is made.
            local.connect(new InetSocketAddress("127.0.0.1", localPort), 5000);

            server = new Socket();
            server.setTcpNoDelay(true);
            server.setKeepAlive(true);
            server.connect(new InetSocketAddress(publicHost, publicPort), 7000);
            // The 8 s timeout covers only the handshake; it is cleared below so an idle tunnel is
            // not dropped.
            server.setSoTimeout(8000);
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(server.getOutputStream(), 16 * 1024));
            DataInputStream in = new DataInputStream(new BufferedInputStream(server.getInputStream(), 16 * 1024));
            out.writeInt(MAGIC);
            out.writeInt(PROTOCOL_VERSION);
            out.writeInt(KIND_TUNNEL);
            writeString(out, hostId);
            writeString(out, token);
            writeString(out, tunnelId);
            out.flush();
            int reply = in.readInt();
            if (reply != REPLY_MAGIC) throw new IOException("公网通道协议错误");
            boolean ok = in.readInt() == 1;
            // Unlike the control reply, the tunnel reply always carries an error text, even on
            // success.
            String error = readString(in, 512);
            if (!ok) throw new IOException(error);
            server.setSoTimeout(0);
            // Local-to-server copying runs on a new thread while this thread copies
            // server-to-local; when either side ends, both sockets close and the other copy stops.
            new Thread(new TunnelCopyRunnable(local, out, server), "TieXinHostTunnel-up").start();
            copy(in, local.getOutputStream());
        } catch (EOFException ignored) {
        } catch (Exception e) {
            // Failures are reported only while running and while the server socket is still open,
            // and the current online flag is kept.
            if (running && (server == null || !server.isClosed())) setState(publicOnline, "远程成员通道建立失败：" + safe(e));
        } finally {
            closeQuietly(local);
            closeQuietly(server);
        }
    }

    /**
     * Copies up to 32 KB per read and flushes after each chunk, because the output may be a
     * buffered stream; it stops on end of stream.
     */
    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[32 * 1024];
        while (true) {
            int n = input.read(buffer);
            if (n < 0) break;
            if (n == 0) continue;
            output.write(buffer, 0, n);
            output.flush();
        }
    }

    /**
     * A null message becomes empty, and the Listener is called only when the flag or text changes;
     * it runs on whichever thread calls this.
     */
    private void setState(boolean online, String message) {
        message = message == null ? "" : message;
        boolean changed = publicOnline != online || !message.equals(detail);
        publicOnline = online;
        detail = message;
        if (changed) {
            Listener current = listener;
            if (current != null) {
                try {
                    current.onPublicStateChanged(online, detail);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Writes a 4-byte big-endian byte count and then the UTF-8 bytes, with null sent as an empty
     * string; for example "ab" becomes 00 00 00 02 61 62.
     */
    public static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = (value == null ? "" : value).getBytes("UTF-8");
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /**
     * The limit counts bytes, not characters: 128 bytes hold 42 three-byte CJK characters. A
     * negative or oversized length throws before any buffer is allocated.
     */
    public static String readString(DataInputStream in, int maxLength) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > maxLength) {
            throw new IOException("文本长度异常");
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, "UTF-8");
    }

    /**
     * Uses the trimmed message, or the simple class name when the message is blank, for example
     * "SocketTimeoutException".
     */
    private static String safe(Throwable error) {
        if (error == null) return "未知错误";
        String message = error.getMessage();
        return message == null || message.trim().length() == 0 ? error.getClass().getSimpleName() : message.trim();
    }

    private static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
            // Sets the interrupt flag again, so a later sleep on the same thread returns at once.
            Thread.currentThread().interrupt();
        }
    }

    private class ControlLoopRunnable implements Runnable {
        public void run() { controlLoop(); }
    }

    private class OpenTunnelRunnable implements Runnable {
        private final String hostId;
        private final String token;
        private final String tunnelId;

        OpenTunnelRunnable(String hostId, String token, String tunnelId) {
            this.hostId = hostId;
            this.token = token;
            this.tunnelId = tunnelId;
        }

        public void run() { openTunnel(hostId, token, tunnelId); }
    }

    /**
     * Carries the upstream half of a tunnel, writing into the already-handshaken server stream.
     */
    private class TunnelCopyRunnable implements Runnable {
        private final Socket local;
        private final DataOutputStream out;
        private final Socket server;

        TunnelCopyRunnable(Socket local, DataOutputStream out, Socket server) {
            this.local = local;
            this.out = out;
            this.server = server;
        }

        public void run() {
            try {
                copy(local.getInputStream(), out);
            } catch (Exception ignored) {
            } finally {
                // Closing both sockets here also ends the downstream copy in openTunnel.
                closeQuietly(local);
                closeQuietly(server);
            }
        }
    }
}
