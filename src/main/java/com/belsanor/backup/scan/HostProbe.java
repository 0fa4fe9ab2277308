package com.belsanor.backup.scan;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Checks is host at the IP address responds to the connect to the given port
 */
public final class HostProbe implements Runnable {

    private final String host;
    private final int port;
    private final int timeout;
    private final Handler handler;

    /**
     * @param host    IP-address, e.g. 1.2.3.4
     * @param port    host-port, e.g. 445
     * @param timeout number of milliseconds before connect considered timed out. See {@link Socket connect()}
     * @param handler Handler get notified about every ip, checked. Can be null.
     */
    public HostProbe(String host, int port, int timeout, Handler handler) {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
        this.handler = handler;
    }

    @Override
    public final void run() {
        // Status 2 with the host goes out before connecting, so the handler hears of every address
        // tried, reachable or not.
        sendStatus(2, host);
        Socket socket = new Socket();
        try {
            InetSocketAddress address = new InetSocketAddress(host, port);
            socket.connect(address, timeout);
            if (socket.isConnected()) {
                try {
                    // Status 5 carries the host name, which may need a reverse lookup when the
                    // address was given as an IP.
                    sendStatus(5, address.getHostName());
                } catch (Exception e) {
                    Log.e("com.belsanor.backup", e.getMessage(), e);
                    socket.close();
                }
            }
        } catch (ConnectException e) {
            // Nothing to log. Normally this happens, when no host at the given IP shown up
        } catch (SocketTimeoutException e) {
            // Nothing to log because of the absense of host or slow response
        } catch (Exception e) {
            // Anything other than a refusal or a timeout ends up here and is logged, and the probe
            // sends no result status. One example is a port outside 0..65535, which
            // InetSocketAddress rejects.
            Log.e("com.belsanor.backup", e.getMessage(), e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // Nothing to do: the probe is over
            }
        }
    }

    private void sendStatus(int status, String message) {
        if (null != handler) {
            handler.sendMessage(handler.obtainMessage(status, message));
        }
    }
}
