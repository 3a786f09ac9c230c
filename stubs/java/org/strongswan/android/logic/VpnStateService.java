/*
 * Stand-in for strongSwan's VpnStateService (the IKEv2 daemon is a device's work): a connection to a
 * stored profile comes up when its gateway resolves; listeners hear each change on the main thread.
 */
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.logic.imc.ImcState;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class VpnStateService extends Service {
    private final List<VpnStateListener> mListeners = new ArrayList<>();
    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mConnectionID;
    private VpnProfile mProfile;
    private State mState = State.DISABLED;
    private ErrorState mError = ErrorState.NO_ERROR;

    public enum State {
        DISABLED, CONNECTING, CONNECTED, DISCONNECTING
    }

    public enum ErrorState {
        NO_ERROR, AUTH_FAILED, PEER_AUTH_FAILED, LOOKUP_FAILED, UNREACHABLE, GENERIC_ERROR
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void registerListener(VpnStateListener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        mListeners.remove(listener);
    }

    public long getConnectionID() {
        return mConnectionID;
    }

    public VpnProfile getProfile() {
        return mProfile;
    }

    public State getState() {
        return mState;
    }

    public ErrorState getErrorState() {
        return mError;
    }

    /**
     * This stub always reports UNKNOWN, while strongSwan's service reports the assessment state it
     * last received.
     */
    public ImcState getImcState() {
        return ImcState.UNKNOWN;
    }

    /**
     * Connects the stored profile named by the bundle's UUID with the bundle's user name and password.
     */
    public void connect(Bundle profileInfo, boolean fromScratch) {
        VpnProfileDataSource dataSource = new VpnProfileDataSource(this).open();
        VpnProfile profile = dataSource.getVpnProfile(profileInfo.getString(VpnProfileDataSource.KEY_UUID));
        dataSource.close();
        profile.setUsername(profileInfo.getString(VpnProfileDataSource.KEY_USERNAME));
        profile.setPassword(profileInfo.getString(VpnProfileDataSource.KEY_PASSWORD));
        mProfile = profile;
        final long connectionID = ++mConnectionID;
        final String gateway = profile.getGateway();
        setState(State.CONNECTING, ErrorState.NO_ERROR);
        // No tunnel is built here: the connection counts as up once the gateway name resolves,
        // while strongSwan's service starts its VPN service to negotiate IKEv2.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean resolved;
                try {
                    InetAddress.getByName(gateway);
                    resolved = true;
                } catch (UnknownHostException e) {
                    resolved = false;
                }
                final boolean up = resolved;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (connectionID == mConnectionID && mState == State.CONNECTING) {
                            if (up)
                                setState(State.CONNECTED, ErrorState.NO_ERROR);
                            else
                                setState(State.CONNECTING, ErrorState.LOOKUP_FAILED);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Only the reported state changes here, while strongSwan's service also has its VPN service
     * tear the connection down.
     */
    public void disconnect() {
        setState(State.DISABLED, ErrorState.NO_ERROR);
    }

    private void setState(State state, ErrorState error) {
        mState = state;
        mError = error;
        for (VpnStateListener listener : new ArrayList<>(mListeners))
            listener.stateChanged();
    }
}
