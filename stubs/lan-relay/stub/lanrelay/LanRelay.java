/*
 * Serves each TCP connection on its own thread after checking the magic number and skipping one
 * int, then dispatches on the kind. A phone room stays in the host list only while its register
 * loop keeps reading heartbeats within 10 seconds. A member of such a room parks a Tunnel under a
 * random id, asks the phone for a connection with -22 and waits up to 8 seconds. The phone's kind
 * 4 connection hands over its streams through the ready latch and holds its socket open until the
 * member's copy releases done.
 */
package stub.lanrelay;

import com.ixronor.app.RemoteLanHostTunnel;
import com.ixronor.app.RemoteLanLocalRelay;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the public remote-LAN relay server (203.0.113.10:61207 in the app), which cannot be
 * had. It listens on 127.0.0.1, TCP and UDP on one port, and speaks the protocol as the app speaks it:
 * kind 1 members (rooms of at most four, passwords, owner note/password/kick, chat, packet forwarding:
 * the room logic is the app's own RemoteLanLocalRelay, the same a phone runs), kind 2 the room list,
 * kind 3 phone rooms registered by RemoteLanHostTunnel (listed while their heartbeats arrive), kind 4
 * the tunnels that carry a member of such a room to the phone, and over UDP the meeting point of the
 * direct path (-23 to the member, -24/-25 to the phone). main(port) runs it alone.
 */
public final class LanRelay {
    private static final int MAGIC = 0x54495831;
    private static final int REPLY_MAGIC = 0x54495852;

    private final RemoteLanLocalRelay rooms = new RemoteLanLocalRelay();
    private final ServerSocket server;
    private final DatagramSocket udp;
    private final ArrayList<Host> hosts = new ArrayList<Host>();
    private final HashMap<String, Tunnel> tunnels = new HashMap<String, Tunnel>();
    private final HashMap<String, Session> sessions = new HashMap<String, Session>();

    public LanRelay(int port) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server = new ServerSocket(port, 50, loopback);
        udp = new DatagramSocket(new InetSocketAddress(loopback, server.getLocalPort()));
        new Thread(this::acceptLoop, "LanRelay-accept").start();
        new Thread(this::udpLoop, "LanRelay-udp").start();
    }

    public static void main(String[] args) throws IOException {
        LanRelay relay = new LanRelay(args.length > 0 ? Integer.parseInt(args[0]) : 61207);
        System.out.println("lan relay on 127.0.0.1:" + relay.port());
    }

    public int port() { return server.getLocalPort(); }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> serve(socket), "LanRelay-conn").start();
            } catch (IOException ignored) { }
        }
    }

    private void serve(Socket socket) {
        try {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            if (in.readInt() != MAGIC) return;
            in.readInt();
            int kind = in.readInt();
            if (kind == 1) {
                String room = read(in, 128), nickname = read(in, 128), note = read(in, 256), clientId = read(in, 128), password = read(in, 256);
                Host host = host(room);
                if (host == null) rooms.join(socket, in, out, room, nickname, note, clientId, password);
                else tunnel(host, in, out, room, nickname, note, clientId, password);
            } else if (kind == 2) {
                ArrayList<RemoteLanLocalRelay.PublishedRoomSnapshot> list = rooms.rooms();
                synchronized (hosts) { for (Host host : hosts) list.add(host.room); }
                RemoteLanLocalRelay.writeRoomList(out, list);
            } else if (kind == 3) {
                register(socket, in, out);
            } else if (kind == 4) {
                String hostId = read(in, 128), token = read(in, 256), tunnelId = read(in, 128);
                Tunnel tunnel;
                synchronized (tunnels) { tunnel = tunnels.remove(tunnelId); }
                boolean ok = tunnel != null && tunnel.host.id.equals(hostId) && tunnel.host.token.equals(token);
                out.writeInt(REPLY_MAGIC);
                out.writeInt(ok ? 1 : 0);
                write(out, ok ? "" : "通道无效");
                out.flush();
                if (!ok) return;
                tunnel.in = in;
                tunnel.out = out;
                tunnel.ready.countDown();
                tunnel.done.await();
            }
        } catch (Exception ignored) {
        } finally {
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    /** A phone room: listed while its control connection sends heartbeats, gone on -21 or silence. */
    private void register(Socket socket, DataInputStream in, DataOutputStream out) throws IOException {
        String name = read(in, 128), owner = read(in, 128), note = read(in, 256);
        read(in, 128);
        boolean hasPassword = in.readInt() == 1;
        int members = in.readInt(), limit = in.readInt();
        Host host = new Host(out, new RemoteLanLocalRelay.PublishedRoomSnapshot(name, owner, note, hasPassword, members, limit));
        synchronized (out) {
            boolean taken;
            synchronized (hosts) {
                taken = host(name) != null;
                for (RemoteLanLocalRelay.PublishedRoomSnapshot room : rooms.rooms()) taken |= room.name.equalsIgnoreCase(name.trim());
                if (!taken) hosts.add(host);
            }
            out.writeInt(REPLY_MAGIC);
            out.writeInt(taken ? 0 : 1);
            if (taken) write(out, "房间名已被占用，请换一个名称");
            else { write(out, host.id); write(out, host.token); write(out, "手机房间已显示在公网列表"); }
            out.flush();
            if (taken) return;
        }
        try {
            socket.setSoTimeout(10000);
            while (in.readInt() == -20) {
                members = in.readInt();
                limit = in.readInt();
                hasPassword = in.readInt() == 1;
                note = read(in, 256);
                owner = read(in, 128);
                host.room = new RemoteLanLocalRelay.PublishedRoomSnapshot(name, owner, note, hasPassword, members, limit);
            }
        } finally {
            synchronized (hosts) { hosts.remove(host); }
        }
    }

    /** Carries a member of a phone room through a tunnel the phone opens, and offers the direct path. */
    private void tunnel(Host host, DataInputStream in, DataOutputStream out, String room, String nickname, String note, String clientId, String password) throws Exception {
        Tunnel tunnel = new Tunnel(host);
        String tunnelId = UUID.randomUUID().toString();
        synchronized (tunnels) { tunnels.put(tunnelId, tunnel); }
        host.send(-22, tunnelId);
        if (!tunnel.ready.await(8, TimeUnit.SECONDS)) {
            synchronized (tunnels) { tunnels.remove(tunnelId); }
            out.writeInt(REPLY_MAGIC);
            out.writeInt(0); out.writeInt(0); out.writeInt(0); out.writeInt(4);
            write(out, room); write(out, ""); write(out, "房主手机没有响应");
            out.flush();
            return;
        }
        try {
            tunnel.out.writeInt(MAGIC); tunnel.out.writeInt(8); tunnel.out.writeInt(1);
            write(tunnel.out, room); write(tunnel.out, nickname); write(tunnel.out, note); write(tunnel.out, clientId); write(tunnel.out, password);
            tunnel.out.flush();
            // The phone's reply goes to the member as it is, followed by the offer of the direct path.
            out.writeInt(tunnel.in.readInt());
            int status = tunnel.in.readInt();
            out.writeInt(status);
            out.writeInt(tunnel.in.readInt()); out.writeInt(tunnel.in.readInt()); out.writeInt(tunnel.in.readInt());
            write(out, read(tunnel.in, 128)); write(out, read(tunnel.in, 256)); write(out, read(tunnel.in, 512));
            if (status == 1) {
                Session session = new Session(host);
                synchronized (sessions) { sessions.put(session.token, session); }
                host.send(-24, session.id, clientId, session.token);
                out.writeInt(-23);
                write(out, host.id);
                write(out, session.token);
                out.writeInt(port());
            }
            out.flush();
            new Thread(() -> copy(tunnel.in, out), "LanRelay-down").start();
            copy(in, tunnel.out);
        } finally {
            tunnel.done.countDown();
        }
    }

    private void udpLoop() {
        byte[] buffer = new byte[2048];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (text.startsWith("TIXP2P-HOST:")) {
                    String[] parts = text.substring(12).split(":", 2);
                    synchronized (hosts) { for (Host host : hosts) if (host.id.equals(parts[0]) && parts.length == 2 && host.token.equals(parts[1])) host.udp = from; }
                } else if (text.startsWith("TIXP2P-GUEST:")) {
                    String[] parts = text.substring(13).split(":", 2);
                    Session session;
                    synchronized (sessions) { session = parts.length == 2 ? sessions.get(parts[1]) : null; }
                    if (session == null || !session.host.id.equals(parts[0])) continue;
                    if (!from.equals(session.guest)) {
                        session.guest = from;
                        session.host.send(-25, session.id, from.getAddress().getHostAddress(), from.getPort());
                    }
                    InetSocketAddress hostAddress = session.host.udp;
                    if (hostAddress == null) continue;
                    byte[] reply = ("TIXP2P-PEER:" + hostAddress.getAddress().getHostAddress() + ":" + hostAddress.getPort()).getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(reply, reply.length, from));
                }
            } catch (Exception ignored) { }
        }
    }

    private Host host(String name) {
        synchronized (hosts) {
            for (Host host : hosts) if (host.room.name.equalsIgnoreCase(name.trim())) return host;
        }
        return null;
    }

    private static void copy(InputStream in, OutputStream out) {
        byte[] buffer = new byte[32 * 1024];
        try {
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            try { in.close(); } catch (IOException ignored) { }
            try { out.close(); } catch (IOException ignored) { }
        }
    }

    private static String read(DataInputStream in, int max) throws IOException { return RemoteLanHostTunnel.readString(in, max); }

    private static void write(DataOutputStream out, String value) throws IOException { RemoteLanHostTunnel.writeString(out, value); }

    private static final class Host {
        final String id = UUID.randomUUID().toString();
        final String token = UUID.randomUUID().toString();
        final DataOutputStream out;
        volatile RemoteLanLocalRelay.PublishedRoomSnapshot room;
        volatile InetSocketAddress udp;

        Host(DataOutputStream out, RemoteLanLocalRelay.PublishedRoomSnapshot room) { this.out = out; this.room = room; }

        /** One control frame: the op, then its strings and ints in order. */
        void send(int op, Object... fields) {
            synchronized (out) {
                try {
                    out.writeInt(op);
                    for (Object field : fields) {
                        if (field instanceof Integer) out.writeInt((Integer) field);
                        else write(out, (String) field);
                    }
                    out.flush();
                } catch (IOException ignored) { }
            }
        }
    }

    private static final class Tunnel {
        final Host host;
        final CountDownLatch ready = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(1);
        volatile DataInputStream in;
        volatile DataOutputStream out;

        Tunnel(Host host) { this.host = host; }
    }

    private static final class Session {
        final String id = UUID.randomUUID().toString();
        final String token = UUID.randomUUID().toString();
        final Host host;
        volatile InetSocketAddress guest;

        Session(Host host) { this.host = host; }
    }
}
