/*
 * Runs one background loop on a single VPN-protected UDP socket that both sends and receives.
 * While the host's address is unknown the loop asks the server once a second. The reply sets peer
 * and triggers a punch, and the first datagram from exactly that address turns direct on and
 * notifies the listener. sendPacket runs on the caller's thread and only reads the volatile peer
 * and direct fields. After 8 s of silence both are cleared and the loop goes back to asking the
 * server.
 */
package com.ixronor.app;

import android.net.VpnService;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/**
 * The member end of the direct (P2P) path to a phone-hosted room. Its UDP socket is kept out of the
 * VPN; it asks the public server (serverHost:udpPort) for the host's address with the room host id
 * and the token from frame -23, punches towards the host, and while the host answers it carries this
 * member's packets directly. Datagrams are those of RemoteLanP2pHost, plus "TIXP2P-GUEST:hostId:token"
 * to the server, which answers "TIXP2P-PEER:ip:port".
 */
public final class RemoteLanP2pGuest {

    /**
     * Both callbacks run on the loop thread. onDirectStateChanged fires once per transition of the
     * direct flag.
     */
    public interface Listener {
        void onPacket(byte[] packet);

        void onDirectStateChanged(boolean directActive, String status);
    }

    /**
     * Interval for server queries and punches while no direct path is up.
     */
    private static final long PUNCH_MS = 1000L;
    /**
     * Slower punch interval once direct, which keeps the path and the host's liveness check fed.
     */
    private static final long KEEPALIVE_MS = 2000L;
    /**
     * Longest gap without any datagram from the peer before falling back to the relay.
     */
    private static final long SILENCE_MS = 8000L;

    private final DatagramSocket socket;
    private final InetSocketAddress server;
    private final String roomHostId;
    private final String token;
    private final Listener listener;
    /**
     * Null means unknown. It is set only from a server reply and cleared on silence.
     */
    private volatile InetSocketAddress peer;
    private volatile boolean direct;
    private volatile boolean running;
    /**
     * Read and written only on the loop thread, since handle is called from loop.
     */
    private long lastHeard;

    public RemoteLanP2pGuest(VpnService service, String serverHost, int udpPort, String roomHostId, String token, Listener listener) throws IOException {
        this.server = new InetSocketAddress(serverHost, udpPort);
        this.roomHostId = roomHostId;
        this.token = token;
        this.listener = listener;
        socket = new DatagramSocket();
        // protect keeps this socket's traffic out of the tunnel. Without it, datagrams would loop
        // back into the VPN; on failure the socket is closed before throwing.
        if (!service.protect(socket)) {
            socket.close();
            throw new IOException("系统未能排除 P2P 连接");
        }
        // The receive timeout wakes the loop at least every 300 ms, so sends and the silence check
        // keep running when nothing arrives.
        socket.setSoTimeout(300);
    }

    public void start() {
        // Each call starts another thread on the same socket, so call it once.
        running = true;
        new Thread(new PunchRunnable(), "TieXinP2pGuest").start();
    }

    public void stop() {
        running = false;
        // Closing makes a blocked receive throw; the loop then sees isClosed and returns.
        socket.close();
    }

    /** Sends one packet straight to the host; false while the direct path is not up. */
    public boolean sendPacket(byte[] packet, int length) {
        // Read once so a concurrent clear by the loop cannot null the target between the check and
        // the send.
        InetSocketAddress target = peer;
        if (!direct || target == null) return false;
        // A 60-byte IP packet becomes a 64-byte datagram: the 4-byte prefix, then the packet.
        byte[] data = new byte[RemoteLanP2pHost.DATA.length + length];
        System.arraycopy(RemoteLanP2pHost.DATA, 0, data, 0, RemoteLanP2pHost.DATA.length);
        System.arraycopy(packet, 0, data, RemoteLanP2pHost.DATA.length, length);
        try {
            socket.send(new DatagramPacket(data, data.length, target));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Send failures are dropped; the loop simply tries again at the next interval.
     */
    private void send(String text, InetSocketAddress target) {
        try {
            byte[] data = text.getBytes(RemoteLanP2pHost.UTF8);
            socket.send(new DatagramPacket(data, data.length, target));
        } catch (Exception ignored) {
        }
    }

    private void loop() {
        byte[] buffer = new byte[65535];
        // Starting at zero makes the first iteration send at once.
        long lastSent = 0L;
        while (running) {
            long now = System.currentTimeMillis();
            if (now - lastSent >= (direct ? KEEPALIVE_MS : PUNCH_MS)) {
                if (peer == null) send("TIXP2P-GUEST:" + roomHostId + ":" + token, server);
                else send("TIXP2P-PUNCH:" + token, peer);
                lastSent = now;
            }
            if (direct && now - lastHeard > SILENCE_MS) {
                direct = false;
                peer = null;
                listener.onDirectStateChanged(false, "P2P 直连中断，已切回公网中转");
            }
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                handle(packet);
            } catch (SocketTimeoutException ignored) {
            } catch (Exception e) {
                if (socket.isClosed()) return;
            }
        }
    }

    private void handle(DatagramPacket packet) {
        int length = packet.getLength();
        byte[] data = packet.getData();
        if (server.equals(packet.getSocketAddress())) {
            String text = new String(data, 0, length, RemoteLanP2pHost.UTF8);
            if (!text.startsWith("TIXP2P-PEER:")) return;
            int colon = text.lastIndexOf(':');
            peer = new InetSocketAddress(text.substring(12, colon), Integer.parseInt(text.substring(colon + 1)));
            // Punches at once instead of waiting up to a second for the next interval.
            send("TIXP2P-PUNCH:" + token, peer);
            return;
        }
        // Any datagram from the peer counts as a sign of life, including plain replies, not just
        // prefixed data.
        if (peer == null || !peer.equals(packet.getSocketAddress())) return;
        lastHeard = System.currentTimeMillis();
        if (!direct) {
            direct = true;
            listener.onDirectStateChanged(true, "P2P 直连已建立");
        }
        if (RemoteLanP2pHost.startsWith(data, length, RemoteLanP2pHost.DATA)) {
            byte[] ip = new byte[length - RemoteLanP2pHost.DATA.length];
            System.arraycopy(data, RemoteLanP2pHost.DATA.length, ip, 0, ip.length);
            listener.onPacket(ip);
        }
    }

    private class PunchRunnable implements Runnable {
        public void run() { loop(); }
    }
}
