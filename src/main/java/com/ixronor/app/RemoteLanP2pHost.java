/*
 * updateCredentials stores the registration values and, on its first successful call, opens the
 * socket and starts the receive thread. Later calls only change values that the loop reads at the
 * next 2 s registration. Each member has a Session keyed by session id that holds its token, its
 * observed address, its room number and when it was last heard. The relay calls sendTo for
 * outgoing packets, and handle passes incoming ones to relay.deliver. stop nulls the socket, which
 * ends the thread, so a later updateCredentials can start afresh.
 */
package com.ixronor.app;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * The host end of the direct (P2P) path. One UDP socket keeps this phone's address known to the
 * public server; for each remote member the server announces (prepareSession, then setPeer) it
 * punches towards that member, and packets that then arrive directly go into the local room, while
 * the local room sends that member's packets back the same way.
 *
 * Datagrams: "TIXP2P-HOST:hostId:token" to the server, "TIXP2P-PUNCH:token" from a member (answered
 * with "TIXP2P-OK"), and "TIXD" followed by one IPv4 packet in both directions.
 */
public final class RemoteLanP2pHost {

    /**
     * Shared with the guest so both ends encode text and the data prefix the same way.
     */
    static final Charset UTF8 = Charset.forName("UTF-8");
    static final byte[] DATA = "TIXD".getBytes(UTF8);
    /**
     * Interval between registrations with the server.
     */
    private static final long REGISTER_MS = 2000L;
    /**
     * A member not heard from for this long is no longer used by sendTo.
     */
    private static final long PEER_TIMEOUT_MS = 10000L;

    private final RemoteLanLocalRelay relay;
    /**
     * Guarded by synchronizing on the map itself. Session fields are volatile so they can be read
     * and changed outside that lock.
     */
    private final HashMap<String, Session> sessions = new HashMap<String, Session>();
    private volatile String publicHost = "";
    private volatile int publicPort;
    private volatile String hostId = "";
    private volatile String token = "";
    /**
     * Null until the first successful updateCredentials and again after stop.
     */
    private DatagramSocket socket;
    private volatile boolean running;

    public RemoteLanP2pHost(RemoteLanLocalRelay relay) {
        this.relay = relay;
        // Registers this object with the relay as its direct path.
        relay.setDirectPath(this);
    }

    /**
     * Synchronized so that two calls cannot both see running false and open two sockets. If
     * creating the socket fails, running stays false and the next call tries again.
     */
    public synchronized void updateCredentials(String publicHost, int publicPort, String hostId, String token) {
        this.publicHost = publicHost;
        this.publicPort = publicPort;
        this.hostId = hostId;
        this.token = token;
        if (running) return;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(500);
            running = true;
            new Thread(new ReceiveRunnable(socket), "TieXinP2pHost").start();
        } catch (Exception ignored) {
            // Without a UDP socket every member simply stays on the relay path.
        }
    }

    /**
     * Replaces any session with the same id. The new session has no peer, so sendTo skips it until
     * setPeer or a punch supplies one.
     */
    public void prepareSession(String sessionId, String peerHostId, String peerToken) {
        synchronized (sessions) {
            sessions.put(sessionId, new Session(peerToken));
        }
    }

    public void setPeer(String sessionId, String peerIp, int peerPort) {
        Session session;
        synchronized (sessions) {
            session = sessions.get(sessionId);
        }
        if (session == null) return;
        // Unknown session ids are ignored.
        session.peer = new InetSocketAddress(peerIp, peerPort);
        // The first datagram towards the member opens this side's NAT mapping for its punches.
        send(("TIXP2P-PUNCH:" + session.token).getBytes(UTF8), session.peer);
    }

    public synchronized void stop() {
        running = false;
        // Closing the socket ends the receive loop; clearing the sessions drops every member's
        // direct path at once.
        RemoteLanLocalRelay.closeQuietly(socket);
        socket = null;
        synchronized (sessions) {
            sessions.clear();
        }
    }

    /** Sends a room packet to the member with this number when it is reachable directly. */
    boolean sendTo(int number, byte[] packet, int length) {
        Session target = null;
        long now = System.currentTimeMillis();
        synchronized (sessions) {
            for (Session session : sessions.values()) {
                if (session.number == number && session.peer != null && now - session.lastSeen < PEER_TIMEOUT_MS) target = session;
            }
        }
        if (target == null) return false;
        byte[] data = new byte[DATA.length + length];
        System.arraycopy(DATA, 0, data, 0, DATA.length);
        System.arraycopy(packet, 0, data, DATA.length, length);
        return send(data, target.peer);
    }

    private boolean send(byte[] data, InetSocketAddress target) {
        // Snapshot so a concurrent stop cannot null the socket mid-send.
        DatagramSocket current = socket;
        if (current == null || target == null) return false;
        try {
            current.send(new DatagramPacket(data, data.length, target));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * own is the socket this thread was started with. Once the field no longer refers to it, this
     * thread stops even if running is true again.
     */
    private void receiveLoop(DatagramSocket own) {
        byte[] buffer = new byte[65535];
        long lastRegister = 0L;
        while (running && socket == own) {
            long now = System.currentTimeMillis();
            if (now - lastRegister >= REGISTER_MS) {
                try {
                    // The try also covers the InetSocketAddress constructor, which throws for a
                    // port out of range.
                    send(("TIXP2P-HOST:" + hostId + ":" + token).getBytes(UTF8), new InetSocketAddress(publicHost, publicPort));
                } catch (Exception ignored) {
                }
                lastRegister = now;
            }
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                own.receive(packet);
                handle(packet);
            } catch (SocketTimeoutException ignored) {
            } catch (Exception e) {
                if (own.isClosed()) return;
            }
        }
    }

    private void handle(DatagramPacket packet) {
        InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
        int length = packet.getLength();
        byte[] data = packet.getData();
        // Data is accepted only from an address already bound to a session by a punch.
        if (startsWith(data, length, DATA)) {
            Session session = byPeer(from);
            // 20 bytes is the minimum IPv4 header, so index 15 exists.
            if (session == null || length < DATA.length + 20) return;
            byte[] ip = new byte[length - DATA.length];
            System.arraycopy(data, DATA.length, ip, 0, ip.length);
            // Byte 15 is the last octet of the IPv4 source address; it is refreshed on every
            // packet.
            session.number = ip[15] & 0xff;
            session.lastSeen = System.currentTimeMillis();
            relay.deliver(ip, ip.length);
            return;
        }
        String text = new String(data, 0, length, UTF8);
        if (!text.startsWith("TIXP2P-PUNCH:")) return;
        // Strips the 13-character "TIXP2P-PUNCH:" prefix, leaving the token.
        String peerToken = text.substring(13);
        Session session = null;
        synchronized (sessions) {
            for (Session candidate : sessions.values()) if (candidate.token.equals(peerToken)) session = candidate;
        }
        if (session == null) return;
        // Binds the address the punch actually came from, which after NAT can differ from the one
        // given to setPeer.
        session.peer = from;
        session.lastSeen = System.currentTimeMillis();
        // The reply gives the member a datagram from this address, which the guest counts as
        // hearing the host.
        send("TIXP2P-OK".getBytes(UTF8), from);
    }

    private Session byPeer(InetSocketAddress from) {
        synchronized (sessions) {
            for (Session session : sessions.values()) if (from.equals(session.peer)) return session;
        }
        return null;
    }

    /**
     * Compares only the first prefix.length bytes, and only when length covers them; the guest
     * uses it too.
     */
    static boolean startsWith(byte[] data, int length, byte[] prefix) {
        if (length < prefix.length) return false;
        for (int i = 0; i < prefix.length; i++) if (data[i] != prefix[i]) return false;
        return true;
    }

    private static final class Session {
        final String token;
        volatile InetSocketAddress peer;
        volatile int number;
        volatile long lastSeen;

        Session(String token) {
            this.token = token;
        }
    }

    /**
     * Holds the socket it was created for, so receiveLoop can tell when that socket has been
     * replaced.
     */
    private class ReceiveRunnable implements Runnable {
        private final DatagramSocket own;

        ReceiveRunnable(DatagramSocket own) { this.own = own; }

        public void run() { receiveLoop(own); }
    }
}
