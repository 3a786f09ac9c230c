/*
 * Stand-in for the OpenVPN library's OpenVpnApi (the tunnel itself is a device's work): checks the
 * config's remote line and has OpenVPNService started with its host.
 */
package de.blinkt.openvpn;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import de.blinkt.openvpn.core.OpenVPNService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenVpnApi {
    private static final Pattern REMOTE = Pattern.compile("(?m)^\\s*remote\\s+(\\S+)\\s+(\\d+)");

    public static void startVpn(Context context, String inlineConfig, String userName, String pw) throws RemoteException {
        Matcher remote = REMOTE.matcher(inlineConfig);
        if (!remote.find())
            throw new RemoteException("config has no remote <host> <port> line");
        context.startService(new Intent(context, OpenVPNService.class)
                .putExtra(OpenVPNService.EXTRA_HOST, remote.group(1))
                .putExtra(OpenVPNService.EXTRA_PORT, Integer.parseInt(remote.group(2))));
    }
}
