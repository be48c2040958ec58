package stub.lantun;

import android.net.VpnService;

import java.net.DatagramSocket;
import java.net.Socket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stands in for the device routing behind VpnService.protect(DatagramSocket), which needs Android's
 * own DatagramSocket internals that the JVM's lack (Robolectric answers only protect(Socket), which
 * this shadow takes over with it). On this host no traffic goes through the VPN, so every socket
 * counts as protected.
 */
@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService {
    @Implementation
    @Override
    protected boolean protect(Socket socket) {
        return true;
    }

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
