package com.belsanor.backup.scan;

import android.os.Handler;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs a HostProbe for every host and port pair to find the accessible hosts.
 * Up to 32 probes run in parallel.
 */
public final class HostScanner implements Runnable {

    private final String hosts[];
    private final int ports[];
    private final Handler handler;
    private volatile ExecutorService executor = null;
    private volatile boolean stopped = false;

    /**
     * @param hosts  array of IP addreses to scan
     * @param ports  array of ports to scan
     * @param handler Handler get notified for each probe about. Can be null.
     */
    public HostScanner(
            String hosts[],
            int ports[],
            Handler handler
    ) {
        this.hosts = hosts;
        this.ports = ports;
        this.handler = handler;
    }

    @Override
    public final void run() {
        // A null or empty host list reports status 4 and returns before any pool is made. An empty
        // ports array is not checked; it just queues nothing.
        if (hosts == null || hosts.length == 0) {
            sendStatus(4, "Invalid IP address. Use 1.2.3.4 format.");
            return;
        }
        // Stops a pool still held from an earlier run on this instance before it is replaced.
        if (null != executor) {
            try {
                executor.shutdownNow();
            } catch (Exception e) {
                // ignore any exceptions in the shutdown
            }
            executor = null;
        }
        executor = Executors.newFixedThreadPool(32);
        for (String host : hosts) {
            for (int port : ports) {
                synchronized (this) {
                    if (stopped) {
                        break;
                    }
                    // One probe per host and port pair, each with a 500 ms connect timeout. For
                    // example, 254 hosts and 2 ports queue 508 tasks, with at most 32 running at once.
                    executor.execute(new HostProbe(host, port, 500/*milliseconds*/, handler));
                }
            }
        }
        // Disable new tasks from being submitted
        executor.shutdown();
        try {
            // Wait a very long time for executions to complete
            executor.awaitTermination(65535L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e("com.belsanor.backup", e.getMessage(), e);
        }
        // Status 1 is sent once the wait returns, including after an interrupt, so probes may
        // still be reporting after it. A stopped scan does not send it.
        if (!stopped) {
            sendStatus(1, "");
        }
        executor = null;
    }

    /** Stops the scan: queued probes are dropped and the finish status is not sent. */
    public final void stop() {
        stopped = true;
        synchronized (this) {
            if (null != executor) {
                executor.shutdownNow();
            }
        }
    }

    private void sendStatus(int status, String message) {
        if (null != handler) {
            handler.sendMessage(handler.obtainMessage(status, message));
        }
    }
}
