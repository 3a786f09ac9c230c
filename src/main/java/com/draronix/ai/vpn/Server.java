/*
 * A serializable holder for one VPN server's text fields, filled through setters. The id, active
 * flag and background are only written, while the name, address, flag file name and OpenVPN file
 * are read back. Serializable lets it travel through Java serialization, for example as an Intent
 * extra.
 */
package com.draronix.ai.vpn;

import java.io.Serializable;

public class Server implements Serializable {
    private String id, serverName, serverIP, isActive, flag, bg, openVPNFile;

    public void setId(String id) {
        this.id = id;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerIP() {
        return serverIP;
    }

    public void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }

    public void setIsActive(String isActive) {
        this.isActive = isActive;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setBg(String bg) {
        this.bg = bg;
    }

    public String getOpenVPNFile() {
        return openVPNFile;
    }

    public void setOpenVPNFile(String openVPNFile) {
        this.openVPNFile = openVPNFile;
    }
}
