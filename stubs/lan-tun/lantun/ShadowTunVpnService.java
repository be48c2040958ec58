package lantun;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stands in for the device routing behind VpnService.protect(DatagramSocket), which needs Android's
 * own DatagramSocket internals that the JVM's lack; Robolectric already answers protect(Socket). On
 * this host no traffic goes through the VPN, so every socket counts as protected.
 */
@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
