/*
 * Connects to a relay on the loopback address as one room member and performs the join handshake
 * in the constructor. When the relay accepts, a thread of its own reads every later frame into a
 * queue. Each queued frame is a list: the Integer frame code followed by its decoded fields, or
 * the single string "closed" once reading fails. Tests take frames with await or awaitPacket,
 * which drop frames that don't match, and write frames with send and sendPacket. The static
 * helpers build and read the small IPv4 packets that packet frames carry.
 */
package com.ixronor.app;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A second phone in a room, speaking the relay protocol (kind 1) directly; frames it receives queue up. */
final class LanMember implements Runnable {
    /**
     * A fresh random id for each member. It is sent in the handshake, and the P2P test also hands
     * it to the tunnel as the owner's id.
     */
    final String clientId = UUID.randomUUID().toString();
    final Socket socket;
    final DataInputStream in;
    final DataOutputStream out;
    /**
     * The constructor starts a reader only when status is 1. number becomes the last part of the
     * member's 10.88.0.x address when ipv4 builds packets.
     */
    final int status, number;
    final String detail;
    /**
     * Filled only by the reader thread and drained by the test thread; LinkedBlockingQueue lets
     * both threads use it without extra locking.
     */
    private final LinkedBlockingQueue<List<Object>> frames = new LinkedBlockingQueue<>();

    LanMember(int port, String room, String nickname, String password) throws IOException {
        socket = new Socket("127.0.0.1", port);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(socket.getOutputStream());
        // The handshake is three ints and then five strings in a fixed order: room, nickname, an
        // empty field, client id, password. Nothing names the fields, so their position is the
        // format.
        out.writeInt(RemoteLanLocalRelay.MAGIC);
        out.writeInt(8);
        out.writeInt(1);
        for (String s : new String[] {room, nickname, "", clientId, password}) RemoteLanHostTunnel.writeString(out, s);
        out.flush();
        // Any other first int means the peer did not answer as a relay, and the constructor
        // throws.
        if (in.readInt() != RemoteLanLocalRelay.REPLY_MAGIC) throw new IOException("not a relay");
        status = in.readInt();
        number = in.readInt();
        // The reply also carries two ints and two strings the tests don't use. They are still read
        // so that detail, and later frames, start at the right byte.
        in.readInt();
        in.readInt();
        RemoteLanHostTunnel.readString(in, 128);
        RemoteLanHostTunnel.readString(in, 256);
        // The relay's message, read with a limit of 512, such as the reason a join was refused.
        detail = RemoteLanHostTunnel.readString(in, 512);
        // A refused member has its socket closed at once and never gets a reader, so its queue
        // stays empty and only status, number and detail mean anything.
        if (status == 1) new Thread(this, "LanMember").start();
        else socket.close();
    }

    public void run() {
        try {
            while (true) {
                int code = in.readInt();
                // The frame starts as a list holding just the code; the branches below append its
                // fields in wire order.
                List<Object> f = new ArrayList<>(Arrays.asList((Object) code));
                // A positive code is the byte length of a raw packet that follows. A 22-byte
                // packet arrives as code 22 and then 22 bytes, the same shape sendPacket writes.
                if (code > 0) {
                    byte[] packet = new byte[code];
                    in.readFully(packet);
                    f.add(packet);
                } else if (code == -1) f.add(in.readInt());
                else if (code == -3) f.addAll(Arrays.asList(str(256), str(128), in.readInt()));
                else if (code == -6) f.addAll(Arrays.asList(in.readInt(), str(512)));
                else if (code == -9) f.add(str(512));
                else if (code == -12) f.addAll(Arrays.asList(str(128), str(1024), in.readLong()));
                else if (code == -23) f.addAll(Arrays.asList(str(128), str(256), in.readInt()));
                else if (code == -7) {
                    // A -7 frame has a count n and then n entries of an int, a name and another
                    // int. Only the names are kept, so the frame becomes [-7, [name, ...]].
                    int n = in.readInt();
                    List<String> names = new ArrayList<>();
                    for (int i = 0; i < n; i++) {
                        in.readInt();
                        names.add(str(128));
                        in.readInt();
                    }
                    f.add(names);
                } else if (code != 0) throw new IOException("unknown frame " + code);
                frames.add(f);
            }
        } catch (IOException e) {
            // Any read failure ends the thread and queues the marker ["closed"]; this includes the
            // relay dropping the connection and close() here. await("closed") waits for it.
            frames.add(Arrays.asList((Object) "closed"));
        }
    }

    private String str(int max) throws IOException { return RemoteLanHostTunnel.readString(in, max); }

    /** The next frame with this code (others are skipped), or fails after 10 s. */
    List<Object> await(Object code) throws InterruptedException {
        // The deadline is in real time. Each poll waits at most 100 ms, so a matching frame is
        // returned soon after it arrives.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            List<Object> f = frames.poll(100, TimeUnit.MILLISECONDS);
            // Frames with another code are taken off the queue and lost. An int argument is boxed
            // to Integer and matches Integer codes; the string "closed" matches only the end
            // marker.
            if (f != null && f.get(0).equals(code)) return f;
        }
        throw new AssertionError("no frame " + code);
    }

    /** The body of the next packet frame. */
    String awaitPacket() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            List<Object> f = frames.poll(100, TimeUnit.MILLISECONDS);
            // The end marker's first element is a String, so the instanceof check passes over it
            // rather than failing the cast. The packet bytes are decoded by body.
            if (f != null && f.get(0) instanceof Integer && (Integer) f.get(0) > 0) return body((byte[]) f.get(1));
        }
        throw new AssertionError("no packet");
    }

    /** Sends one frame: the code, then each int or string. */
    void send(int code, Object... fields) throws IOException {
        // Fields carry no type tags, so callers must pass them in the order and types that the
        // code needs. Anything that is neither Integer nor byte[] is cast to String.
        out.writeInt(code);
        for (Object field : fields) {
            if (field instanceof Integer) out.writeInt((Integer) field);
            else if (field instanceof byte[]) out.write((byte[]) field);
            else RemoteLanHostTunnel.writeString(out, (String) field);
        }
        out.flush();
    }

    /**
     * The packet length doubles as the frame code, the same rule run uses to read packets.
     */
    void sendPacket(byte[] packet) throws IOException { send(packet.length, packet); }

    void close() throws IOException { socket.close(); }

    /** A minimal IPv4 packet from 10.88.0.src to a.b.c.d carrying the text. */
    static byte[] ipv4(int src, int a, int b, int c, int d, String text) {
        byte[] body = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        byte[] p = new byte[20 + body.length];
        // 0x45 is IPv4 with a header of five 32-bit words, which is 20 bytes; that is why the text
        // starts at offset 20.
        p[0] = 0x45;
        // Bytes 2 and 3 hold the total length, high byte first. Two ASCII bytes of text give 22,
        // written as 0 and 22.
        p[2] = (byte) (p.length >> 8);
        p[3] = (byte) p.length;
        // Time to live 64, and protocol 17, which is UDP.
        p[8] = 64;
        p[9] = 17;
        // Source 10.88.0.src, keeping only the low byte of src, so src 3 gives 10.88.0.3.
        p[12] = 10; p[13] = 88; p[14] = 0; p[15] = (byte) src;
        p[16] = (byte) a; p[17] = (byte) b; p[18] = (byte) c; p[19] = (byte) d;
        System.arraycopy(body, 0, p, 20, body.length);
        return p;
    }

    /**
     * Expects a 20-byte header like the one ipv4 builds and decodes the rest as UTF-8. With fewer
     * than 20 bytes the length is negative and the String constructor throws.
     */
    static String body(byte[] packet) {
        return new String(packet, 20, packet.length - 20, java.nio.charset.StandardCharsets.UTF_8);
    }
}
