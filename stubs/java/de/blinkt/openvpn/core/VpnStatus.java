/*
 * Stand-in for the OpenVPN library's VpnStatus: the current tunnel state, told to state listeners
 * and appended to a log in the cache folder.
 */
package de.blinkt.openvpn.core;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    public enum ConnectionStatus {
        /**
         * Only three levels exist here, while the library's enum also has levels such as
         * LEVEL_NONETWORK and LEVEL_AUTH_FAILED.
         */
        LEVEL_CONNECTED, LEVEL_CONNECTING_NO_SERVER_REPLY_YET, LEVEL_NOTCONNECTED
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static File logFile;
    private static String lastState = "NOPROCESS";
    private static String lastMessage = "";
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    public static synchronized void initLogCache(File cacheDir) {
        logFile = new File(cacheDir, "vpnstatus.log");
    }

    public static synchronized void addStateListener(StateListener listener) {
        stateListeners.add(listener);
        listener.updateState(lastState, lastMessage, 0, lastLevel);
    }

    public static synchronized void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    static synchronized void updateState(String state, String message, ConnectionStatus level) {
        lastState = state;
        lastMessage = message;
        lastLevel = level;
        if (logFile != null) {
            try (FileWriter log = new FileWriter(logFile, true)) {
                log.write(level + " " + state + " " + message + "\n");
            } catch (IOException ignored) {
            }
        }
        for (StateListener listener : stateListeners)
            listener.updateState(state, message, 0, level);
    }
}
