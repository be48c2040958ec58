/*
 * Runs a TCP room server: an accept thread gives each connection its own thread, which reads a
 * handshake head and then either answers with the room list or joins the member to a named room
 * and relays its frames until it leaves. Rooms and their member lists live in one list guarded by
 * a shared lock, while frames to each member are written under that member's own monitor so that
 * frames sent from different threads never interleave. IPv4 packets from members are routed by
 * destination address within 10.88.0.x, through the direct path when it takes them and otherwise
 * over the member's connection. start opens the listener, and stop closes it along with every
 * member socket.
 */
package com.ixronor.app;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The room server a phone runs for its own room. It listens on a local TCP port and speaks the
 * server side of the protocol RemoteLanVpnService speaks: the member connection (kind 1) and the
 * room list (kind 2). LAN guests reach it directly, remote members through the tunnels that
 * RemoteLanHostTunnel opens, and the tunnel publishes its room from {@link #currentRoom()}.
 */
public class RemoteLanLocalRelay {

    /**
     * The first int of every handshake; serve ends the connection on any other value.
     */
    static final int MAGIC = 0x54495831;
    /**
     * Leads every reply head that join and writeRoomList write.
     */
    static final int REPLY_MAGIC = 0x54495852;
    static final int KIND_MEMBER = 1;
    static final int KIND_LIST = 2;
    /**
     * join refuses new members once a room holds this many, and clients are told this number as
     * the limit.
     */
    static final int ROOM_LIMIT = 4;

    /** What the public list shows of a room. */
    public static final class PublishedRoomSnapshot {
        public final String name;
        public final String owner;
        public final String note;
        public final boolean hasPassword;
        public final int members;
        public final int limit;

        public PublishedRoomSnapshot(String name, String owner, String note, boolean hasPassword, int members, int limit) {
            // Null strings become empty, so writeRoomList never has to write a null.
            this.name = name == null ? "" : name;
            this.owner = owner == null ? "" : owner;
            this.note = note == null ? "" : note;
            this.hasPassword = hasPassword;
            this.members = members;
            this.limit = limit;
        }
    }

    /**
     * Guards the room list and each room's members, note and password; the code never holds it
     * while writing to a socket.
     */
    private final Object lock = new Object();
    /**
     * Order matters: index 0 is taken as the phone's own room by currentRoom and deliver.
     */
    private final ArrayList<Room> rooms = new ArrayList<Room>();
    private volatile ServerSocket server;
    /**
     * When set, forward offers each packet to it before falling back to the member's TCP stream.
     */
    private volatile RemoteLanP2pHost directPath;

    /** Listens on every interface, so phones on the same Wi-Fi can join. Port 0 takes a free port. */
    public int start(int port) throws IOException {
        // Bound before returning, so start(0) reports the port the system actually picked.
        ServerSocket socket = new ServerSocket(port);
        server = socket;
        // The accept loop keeps running until this socket is closed.
        new Thread(new AcceptRunnable(socket), "TieXinLocalRelay-accept").start();
        return socket.getLocalPort();
    }

    public void stop() {
        ServerSocket socket = server;
        server = null;
        closeQuietly(socket);
        // Member sockets are gathered under the lock but closed after it is released. Each close
        // makes that member's blocking read fail, which ends its join loop.
        ArrayList<Member> all = new ArrayList<Member>();
        synchronized (lock) {
            for (Room room : rooms) all.addAll(room.members);
            rooms.clear();
        }
        for (Member member : all) closeQuietly(member.socket);
    }

    void setDirectPath(RemoteLanP2pHost host) {
        directPath = host;
    }

    /** The phone's own room (the first one opened here), or null while there is none. */
    public PublishedRoomSnapshot currentRoom() {
        synchronized (lock) {
            // Returns a fresh snapshot, so later changes to the room don't show through it.
            return rooms.isEmpty() ? null : rooms.get(0).snapshot();
        }
    }

    public ArrayList<PublishedRoomSnapshot> rooms() {
        ArrayList<PublishedRoomSnapshot> list = new ArrayList<PublishedRoomSnapshot>();
        synchronized (lock) {
            for (Room room : rooms) list.add(room.snapshot());
        }
        return list;
    }

    /** Reads the handshake head of one connection and serves it until it ends. */
    public void serve(Socket socket) {
        try {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 16 * 1024));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 16 * 1024));
            // A mismatch throws; the catch below swallows it and the finally closes the socket.
            if (in.readInt() != MAGIC) throw new IOException("协议不兼容");
            // The second head int is read and ignored.
            in.readInt();
            int kind = in.readInt();
            // A list request gets one reply and then the connection closes; a kind other than 1 or
            // 2 is closed without any reply.
            if (kind == KIND_LIST) {
                writeRoomList(out, rooms());
            } else if (kind == KIND_MEMBER) {
                // Fields are read in the order the client's hello sends them: room, nickname,
                // note, client id, password, each with its own length limit.
                String room = RemoteLanHostTunnel.readString(in, 128);
                String nickname = RemoteLanHostTunnel.readString(in, 128);
                String note = RemoteLanHostTunnel.readString(in, 256);
                String clientId = RemoteLanHostTunnel.readString(in, 128);
                String password = RemoteLanHostTunnel.readString(in, 256);
                join(socket, in, out, room, nickname, note, clientId, password);
            }
        } catch (Exception ignored) {
        } finally {
            // Also runs after join returns, so every connection served here ends closed.
            closeQuietly(socket);
        }
    }

    /**
     * Answers a member's hello and serves its frames on the calling thread. The named room is joined,
     * or created with this member as owner when it does not exist yet.
     */
    public void join(Socket socket, DataInputStream in, DataOutputStream out, String roomName, String nickname,
                     String note, String clientId, String password) throws IOException {
        // The nickname is trimmed, and a blank one gets a default name.
        Member me = new Member(socket, out, nickname.trim().length() == 0 ? "用户" : nickname.trim(), clientId);
        Room room;
        String error = null;
        synchronized (lock) {
            // Lookup compares the trimmed name ignoring case, so "Games" and " games" reach the
            // same room.
            room = find(roomName);
            if (roomName.trim().length() == 0) {
                error = "房间名称为空";
            } else if (room == null) {
                // The creator becomes owner by client id; the room keeps the trimmed name and
                // takes its note and password from this hello.
                room = new Room(roomName.trim(), clientId, me.name, note, password);
                rooms.add(room);
            } else if (room.password.length() > 0 && !room.password.equals(password)) {
                error = "房间密码错误";
            } else if (room.members.size() >= ROOM_LIMIT) {
                error = "房间已满（最多 " + ROOM_LIMIT + " 人）";
            }
            if (error == null) {
                // A number is picked under the lock, so two members joining at once cannot get the
                // same one.
                me.number = room.freeNumber();
                room.members.add(me);
            }
        }
        try {
            // Written under the member's monitor, so a state or packet frame from another thread
            // cannot split this reply.
            synchronized (me) {
                out.writeInt(REPLY_MAGIC);
                out.writeInt(error == null ? 1 : 0);
                out.writeInt(error == null ? me.number : 0);
                // A refused join still reports the existing room's member count; a blank name
                // leaves room null and sends 0.
                out.writeInt(room == null ? 0 : room.members.size());
                out.writeInt(ROOM_LIMIT);
                RemoteLanHostTunnel.writeString(out, room == null ? roomName : room.name);
                RemoteLanHostTunnel.writeString(out, error == null ? room.note : "");
                RemoteLanHostTunnel.writeString(out, error == null ? "已进入房间 " + room.name : error);
                out.flush();
            }
            // A refused member gets only the reply, and the finally skips removal because error is
            // set.
            if (error != null) return;
            // Every member, the newcomer included, receives the updated member list.
            sendRoomState(room);
            // Members send a heartbeat every 3 s, so a silent minute means the member is gone.
            socket.setSoTimeout(60000);
            // kick sets this flag and closes the socket, so the loop ends either here or when the
            // next read fails.
            while (!me.kicked) {
                // A positive code is a packet length, zero is a heartbeat, and a negative code is
                // a command.
                int code = in.readInt();
                if (code == 0) continue;
                if (code > 0) {
                    // For example, a code of 1500 reads a 1500-byte packet, while anything above
                    // 65535 ends the session.
                    if (code > 65535) throw new IOException("数据包过大");
                    byte[] packet = new byte[code];
                    in.readFully(packet);
                    forward(room, me.number, packet, code);
                } else if (code == -4) {
                    break;
                } else if (code == -5) {
                    String value = RemoteLanHostTunnel.readString(in, 256);
                    // The value is read before the owner check so the stream stays aligned even
                    // when the request is refused.
                    if (!isOwner(room, me)) {
                        me.sendResult(false, "只有房主可以修改房间备注");
                        continue;
                    }
                    synchronized (lock) { room.note = value; }
                    sendRoomState(room);
                    me.sendResult(true, "房间备注已更新");
                } else if (code == -10) {
                    String value = RemoteLanHostTunnel.readString(in, 256);
                    if (!isOwner(room, me)) {
                        me.sendResult(false, "只有房主可以设置房间密码");
                        continue;
                    }
                    synchronized (lock) { room.password = value; }
                    sendRoomState(room);
                    me.sendResult(true, value.length() == 0 ? "房间密码已取消" : "房间密码已更新");
                } else if (code == -8) {
                    kick(room, me, in.readInt());
                } else if (code == -11) {
                    String text = RemoteLanHostTunnel.readString(in, 1024);
                    long now = System.currentTimeMillis();
                    // The chat goes to every member, the sender included, stamped with this
                    // phone's clock.
                    for (Member member : members(room)) member.sendChat(me.name, text, now);
                } else {
                    // An unknown code ends the session, since the length of its payload cannot be
                    // known.
                    throw new IOException("未知帧：" + code);
                }
            }
        } finally {
            boolean removed = false;
            synchronized (lock) {
                if (error == null) {
                    removed = room.members.remove(me);
                    // When the last member leaves, the room is deleted, so anyone can later create
                    // the same name again and own it.
                    if (room.members.isEmpty()) rooms.remove(room);
                }
            }
            closeQuietly(socket);
            // Runs only if this thread did the removal; a kicked member was already removed by
            // kick, which sent its own state update.
            if (removed) sendRoomState(room);
        }
    }

    private void kick(Room room, Member owner, int number) {
        if (!isOwner(room, owner)) {
            owner.sendResult(false, "只有房主可以移出成员");
            return;
        }
        Member target = null;
        synchronized (lock) {
            // The owner never matches itself here, so it cannot kick itself.
            for (Member member : room.members) if (member.number == number && member != owner) target = member;
            if (target != null) room.members.remove(target);
        }
        if (target == null) {
            owner.sendResult(false, "没有找到该成员");
            return;
        }
        // The flag is set before the socket is closed, so the target's loop stops when its read
        // fails.
        target.kicked = true;
        target.sendKicked("你已被房主移出房间");
        closeQuietly(target.socket);
        owner.sendResult(true, "已移出成员 " + target.name);
        sendRoomState(room);
    }

    /** Packets go by their IPv4 destination: one member, or every other member for broadcasts. */
    private void forward(Room room, int from, byte[] packet, int length) {
        // Anything shorter than an IPv4 header is dropped.
        if (length < 20) return;
        // Bytes 16 to 19 of an IPv4 header are the destination address.
        int a = packet[16] & 0xff, b = packet[17] & 0xff, c = packet[18] & 0xff, d = packet[19] & 0xff;
        boolean broadcast = (a == 255 && b == 255 && c == 255 && d == 255) || (a >= 224 && a <= 239) || (a == 10 && b == 88 && c == 0 && d == 255);
        if (!broadcast && !(a == 10 && b == 88 && c == 0)) return;
        RemoteLanP2pHost direct = directPath;
        for (Member member : members(room)) {
            // A packet is never echoed back to its sender.
            if (member.number == from || (!broadcast && member.number != d)) continue;
            // When the direct path accepts the packet, no copy goes over TCP.
            if (direct != null && direct.sendTo(member.number, packet, length)) continue;
            member.sendPacket(packet, length);
        }
    }

    /** A packet that reached this phone on a direct path, sent by the member its source address names. */
    void deliver(byte[] packet, int length) {
        Room room;
        synchronized (lock) {
            // Packets arriving on the direct path are always routed within the first room.
            room = rooms.isEmpty() ? null : rooms.get(0);
        }
        if (room != null && length >= 20) forward(room, packet[15] & 0xff, packet, length);
    }

    private void sendRoomState(Room room) {
        // Works on a copy, so sending happens outside the lock.
        List<Member> list = members(room);
        int count = list.size();
        int[] ids = new int[count];
        String[] names = new String[count];
        int[] flags = new int[count];
        for (int i = 0; i < count; i++) {
            ids[i] = list.get(i).number;
            names[i] = list.get(i).name;
            flags[i] = isOwner(room, list.get(i)) ? 1 : 0;
        }
        // Every member gets the same list, with its own owner flag.
        for (Member member : list) member.sendState(room.note, room.ownerName, isOwner(room, member), ids, names, flags);
    }

    private boolean isOwner(Room room, Member member) {
        // An empty client id never matches, so a member without one is never treated as owner.
        return member.clientId.length() > 0 && member.clientId.equals(room.ownerId);
    }

    private List<Member> members(Room room) {
        synchronized (lock) {
            return new ArrayList<Member>(room.members);
        }
    }

    private Room find(String name) {
        // Callers hold the lock while this walks the room list.
        for (Room room : rooms) if (room.name.equalsIgnoreCase(name.trim())) return room;
        return null;
    }

    /** The room list reply: TIXR, status 1, the count, then name, owner, note, password flag, members, limit per room. */
    public static void writeRoomList(DataOutputStream out, List<PublishedRoomSnapshot> list) throws IOException {
        out.writeInt(REPLY_MAGIC);
        out.writeInt(1);
        out.writeInt(list.size());
        for (PublishedRoomSnapshot room : list) {
            RemoteLanHostTunnel.writeString(out, room.name);
            RemoteLanHostTunnel.writeString(out, room.owner);
            RemoteLanHostTunnel.writeString(out, room.note);
            out.writeInt(room.hasPassword ? 1 : 0);
            out.writeInt(room.members);
            out.writeInt(room.limit);
        }
        out.flush();
    }

    static void closeQuietly(java.io.Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (Exception ignored) {
        }
    }

    private static final class Room {
        final String name;
        final String ownerId;
        final String ownerName;
        String note;
        String password;
        final ArrayList<Member> members = new ArrayList<Member>();

        Room(String name, String ownerId, String ownerName, String note, String password) {
            this.name = name;
            this.ownerId = ownerId;
            this.ownerName = ownerName;
            this.note = note;
            this.password = password;
        }

        /** Addresses 10.88.0.2 and up; the lowest free one is handed out. */
        int freeNumber() {
            // Returns the lowest unused number: with members 2 and 4 present, it returns 3.
            for (int number = 2; ; number++) {
                boolean used = false;
                for (Member member : members) used |= member.number == number;
                if (!used) return number;
            }
        }

        PublishedRoomSnapshot snapshot() {
            // Only whether a password exists is published, never the password itself.
            return new PublishedRoomSnapshot(name, ownerName, note, password.length() > 0, members.size(), ROOM_LIMIT);
        }
    }

    /** One connected member. Frames to it are written whole under its own lock. */
    private static final class Member {
        final Socket socket;
        final DataOutputStream out;
        final String name;
        final String clientId;
        /**
         * Set under the lock before the member is added to a room, and never changed after that.
         */
        int number;
        volatile boolean kicked;

        Member(Socket socket, DataOutputStream out, String name, String clientId) {
            this.socket = socket;
            this.out = out;
            this.name = name;
            this.clientId = clientId == null ? "" : clientId;
        }

        /**
         * A packet frame is the length followed by the bytes. Write errors are ignored; the
         * member's own thread notices a dead connection when its read fails.
         */
        synchronized void sendPacket(byte[] packet, int length) {
            try {
                out.writeInt(length);
                out.write(packet, 0, length);
                out.flush();
            } catch (IOException ignored) {
            }
        }

        synchronized void sendState(String note, String ownerName, boolean owner, int[] ids, String[] names, int[] flags) {
            try {
                // One flush carries three frames: -3 with the note, owner name and owner flag; -7
                // with the member list; and -1 with the member count.
                out.writeInt(-3);
                RemoteLanHostTunnel.writeString(out, note);
                RemoteLanHostTunnel.writeString(out, ownerName);
                out.writeInt(owner ? 1 : 0);
                out.writeInt(-7);
                out.writeInt(ids.length);
                for (int i = 0; i < ids.length; i++) {
                    out.writeInt(ids[i]);
                    RemoteLanHostTunnel.writeString(out, names[i]);
                    out.writeInt(flags[i]);
                }
                out.writeInt(-1);
                out.writeInt(ids.length);
                out.flush();
            } catch (IOException ignored) {
            }
        }

        synchronized void sendResult(boolean ok, String message) {
            try {
                out.writeInt(-6);
                out.writeInt(ok ? 1 : 0);
                RemoteLanHostTunnel.writeString(out, message);
                out.flush();
            } catch (IOException ignored) {
            }
        }

        synchronized void sendKicked(String message) {
            try {
                out.writeInt(-9);
                RemoteLanHostTunnel.writeString(out, message);
                out.flush();
            } catch (IOException ignored) {
            }
        }

        synchronized void sendChat(String sender, String text, long time) {
            try {
                out.writeInt(-12);
                RemoteLanHostTunnel.writeString(out, sender);
                RemoteLanHostTunnel.writeString(out, text);
                out.writeLong(time);
                out.flush();
            } catch (IOException ignored) {
            }
        }
    }

    private class AcceptRunnable implements Runnable {
        private final ServerSocket socket;

        AcceptRunnable(ServerSocket socket) { this.socket = socket; }

        public void run() {
            // Once stop closes the socket, accept throws and this check ends the loop.
            while (!socket.isClosed()) {
                try {
                    new Thread(new ServeRunnable(socket.accept()), "TieXinLocalRelay-member").start();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private class ServeRunnable implements Runnable {
        private final Socket socket;

        ServeRunnable(Socket socket) { this.socket = socket; }

        /**
         * Each connection blocks its own thread inside serve until it ends.
         */
        public void run() { serve(socket); }
    }
}
