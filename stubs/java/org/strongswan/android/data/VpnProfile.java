/*
 * Stand-in for strongSwan's VpnProfile: one stored VPN profile; its id comes from VpnProfileDataSource.
 */
package org.strongswan.android.data;

import java.util.UUID;

/**
 * Holds only name, gateway, type, credentials and a flag; the strongSwan class also keeps
 * certificates, MTU, port and more.
 */
public class VpnProfile {
    private long id = -1;
    private UUID uuid;
    private String name, gateway, username, password, mFlag;
    private VpnType vpnType;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public VpnType getVpnType() {
        return vpnType;
    }

    public void setVpnType(VpnType vpnType) {
        this.vpnType = vpnType;
    }

    public String getmFlag() {
        return mFlag;
    }

    public void setmFlag(String mFlag) {
        this.mFlag = mFlag;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VpnProfile && ((VpnProfile) o).id == id;
    }

    @Override
    public int hashCode() {
        return (int) id;
    }
}
