/*
 * A process-wide singleton that scans a /24 subnet. Callers set the address, call initRange to
 * build the 256 host strings, set ports and a Handler, then call run, normally on a worker thread.
 * run hands the current hosts, ports and handler to a new HostScanner and blocks until it returns.
 * The scanner field holds the active scan, so isRunning and stop can see it from other threads.
 */
package com.belsanor.backup.scan;

import android.os.Handler;

/**
 * The shared scanner of the SMB settings screens: scans the 256 addresses of the device's subnet
 * on the given ports with a {@link HostScanner}. The handler gets the HostScanner messages
 * (2 one probe, 5 host found, 1 finished).
 */
public final class SubnetScanner implements Runnable {

    /**
     * Created eagerly, so every caller shares one address, one host list and one running scan.
     */
    private static final SubnetScanner instance = new SubnetScanner();

    private final int[] address = new int[4];
    private String[] hosts;
    private int[] ports;
    private Handler handler;
    private HostScanner scanner;

    private SubnetScanner() {
    }

    public static SubnetScanner getInstance() {
        return instance;
    }

    public synchronized void setAddress(int octet1, int octet2, int octet3, int octet4) {
        address[0] = octet1;
        address[1] = octet2;
        address[2] = octet3;
        address[3] = octet4;
    }

    /** Builds the host list of the subnet, .0 through .255, from the address. */
    public synchronized void initRange() {
        final String prefix = address[0] + "." + address[1] + "." + address[2] + ".";
        hosts = new String[256];
        for (int i = 0; i < hosts.length; i++) {
            hosts[i] = prefix + i;
        }
    }

    public synchronized void setPorts(int[] ports) {
        this.ports = ports;
    }

    public synchronized void setCallback(Handler handler) {
        this.handler = handler;
    }

    public synchronized boolean isRunning() {
        return scanner != null;
    }

    /** Runs one scan; a scan still running is stopped first. */
    @Override
    public void run() {
        final HostScanner current;
        // Creating and publishing the scanner under the lock means a concurrent stop or isRunning
        // sees this scan straight away.
        synchronized (this) {
            if (scanner != null) {
                scanner.stop();
            }
            // hosts is passed as it is, so initRange must run first; null ports become an empty
            // array.
            current = new HostScanner(hosts, ports == null ? new int[0] : ports, handler);
            scanner = current;
        }
        try {
            // Runs outside the lock, so stop and isRunning are not blocked for the whole scan.
            current.run();
        } finally {
            synchronized (this) {
                // Clears the field only if no newer run replaced it, so a later scan stays visible
                // to isRunning and stop.
                if (scanner == current) {
                    scanner = null;
                }
            }
        }
    }

    public synchronized void stop() {
        if (scanner != null) {
            scanner.stop();
            scanner = null;
        }
    }
}
