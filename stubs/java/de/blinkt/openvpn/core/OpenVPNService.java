/*
 * Stand-in for the OpenVPN library's OpenVPNService (the tunnel itself is a device's work): a started
 * tunnel comes up when its remote host resolves, and its management stops it.
 */
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.draronix.ai.vpn.Server;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Extends plain Service, not VpnService like the library's OpenVPNService, so no tunnel interface
 * is ever built.
 */
public class OpenVPNService extends Service {
    public static final String EXTRA_HOST = "de.blinkt.openvpn.HOST";
    public static final String EXTRA_PORT = "de.blinkt.openvpn.PORT";

    private final IBinder binder = new LocalBinder();
    private volatile Management management;
    private Server myProfile;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    public class Management {
        public boolean stopVPN(boolean replaceConnection) {
            management = null;
            VpnStatus.updateState("NOPROCESS", "tunnel stopped", VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
            return true;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String host = intent.getStringExtra(EXTRA_HOST);
        if (host == null)
            return START_NOT_STICKY; // started without a config: no tunnel
        final int port = intent.getIntExtra(EXTRA_PORT, 0);
        VpnStatus.updateState("WAIT", "connecting to " + host + ":" + port, VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A resolved host name alone counts as connected here; the library reports
                    // CONNECTED only after the server handshake.
                    InetAddress address = InetAddress.getByName(host);
                    management = new Management();
                    VpnStatus.updateState("CONNECTED", address.getHostAddress() + ":" + port, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
                } catch (UnknownHostException e) {
                    VpnStatus.updateState("NOPROCESS", "cannot resolve " + host, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
                }
            }
        }).start();
        return START_NOT_STICKY;
    }

    public Management getManagement() {
        return management;
    }

    public Server getMyProfile() {
        return myProfile;
    }

    public void setMyProfile(Server myProfile) {
        this.myProfile = myProfile;
    }
}
