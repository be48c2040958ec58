package stub.lantun;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stands in for the VPN interface (the TUN device), which Robolectric does not give: there
 * VpnService.Builder.establish() returns null. Here establish() hands the service one end of a
 * loopback socket pair as the interface's file descriptor; the other end is the system side
 * ({@link #device()}), where a test reads the IPv4 packets the app sends into the virtual LAN and
 * writes the packets the app receives. Closing the interface closes the system side too, which ends
 * a read still pending on it, as closing a real interface does.
 *
 * On a phone the interface's routes (10.88.0.0/24, broadcast, multicast) take the app's own sockets
 * to those addresses into the VPN; this host has no such route, so once an interface is up such
 * sends are refused (SecurityException) instead of leaving the machine. The address and routes come
 * as text, which the real builder parses with Android's own InetAddress; here the routes are kept.
 * Taking the socket's descriptor needs the JVM option --add-opens java.base/sun.nio.ch=ALL-UNNAMED,
 * closing it java.base/java.io; installing the guard on a JDK newer than 17 -Djava.security.manager=allow.
 */
@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    private static volatile Device device;
    private static final List<long[]> routes = new CopyOnWriteArrayList<long[]>();
    @RealObject private VpnService.Builder builder;

    /** The system side of the interface established last. */
    public static Device device() { return device; }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) { return builder; }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        long mask = prefixLength == 0 ? 0 : (0xffffffffL << (32 - prefixLength)) & 0xffffffffL;
        routes.add(new long[] {ipv4(address) & mask, mask});
        return builder;
    }

    /** The address as a number, or -1 when it is not a dotted IPv4 address. */
    static long ipv4(String address) {
        String[] parts = address.split("\\.");
        if (parts.length != 4) return -1;
        long value = 0;
        try {
            for (String part : parts) value = value << 8 | Integer.parseInt(part);
        } catch (NumberFormatException e) {
            return -1;
        }
        return value;
    }

    @SuppressWarnings("removal")
    static final class RouteGuard extends SecurityManager {
        @Override public void checkPermission(Permission permission) { }
        @Override public void checkPermission(Permission permission, Object context) { }
        @Override public void checkConnect(String host, int port) {
            long address = ipv4(host);
            for (long[] route : routes) {
                if (port >= 0 && address >= 0 && (address & route[1]) == route[0]) throw new SecurityException("VPN route, not on this host: " + host);
            }
        }
        /** A send to a multicast group is checked here, not in checkConnect. */
        @Override public void checkMulticast(InetAddress group) { checkConnect(group.getHostAddress(), 0); }
        @Override public void checkMulticast(InetAddress group, byte ttl) { checkMulticast(group); }
    }

    @SuppressWarnings("removal")
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (!(System.getSecurityManager() instanceof RouteGuard)) System.setSecurityManager(new RouteGuard());
        ServerSocketChannel server = ServerSocketChannel.open();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        SocketChannel app = SocketChannel.open(server.getLocalAddress());
        SocketChannel system = server.accept();
        server.close();
        Device current = new Device(system);
        device = current;
        try {
            Field fd = app.getClass().getDeclaredField("fd");
            fd.setAccessible(true);
            return new Interface((FileDescriptor) fd.get(app), current);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    static final class Interface extends ParcelFileDescriptor {
        private final Device device;

        Interface(FileDescriptor fd, Device device) {
            super(fd);
            this.device = device;
        }

        @Override public void close() throws IOException {
            device.close();
            super.close();
        }
    }

    /** The system side: packets written by the app queue up here whole, split by their IPv4 length. */
    public static final class Device implements Runnable {
        private final SocketChannel system;
        private final LinkedBlockingQueue<byte[]> sent = new LinkedBlockingQueue<byte[]>();

        Device(SocketChannel system) {
            this.system = system;
            Thread reader = new Thread(this, "TunDevice");
            reader.setDaemon(true);
            reader.start();
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(Channels.newInputStream(system));
                while (true) {
                    byte[] packet = new byte[4];
                    in.readFully(packet);
                    int length = ((packet[2] & 0xff) << 8) | (packet[3] & 0xff);
                    byte[] whole = new byte[Math.max(4, length)];
                    System.arraycopy(packet, 0, whole, 0, 4);
                    in.readFully(whole, 4, whole.length - 4);
                    sent.add(whole);
                }
            } catch (IOException ignored) {
            }
        }

        /** The next packet the app sent, or null when none came within the time. */
        public byte[] take(long timeoutMs) throws InterruptedException {
            return sent.poll(timeoutMs, TimeUnit.MILLISECONDS);
        }

        /** Hands the app one packet, as the system would when something on the device sends it. */
        public void write(byte[] packet) throws IOException {
            system.write(ByteBuffer.wrap(packet));
        }

        public void close() {
            try {
                system.close();
            } catch (IOException ignored) {
            }
        }
    }
}
