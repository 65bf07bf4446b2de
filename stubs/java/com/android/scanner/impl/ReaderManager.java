// Stand-in for the terminal's scanner SDK (a device); see the class comment.
package com.android.scanner.impl;

/**
 * Stand-in for the terminal's scanner SDK (the reader is part of the device): keeps the reader
 * settings the scan screens read, force and put back. Scanned codes reach the screens as the
 * broadcast "com.android.server.scannerservice.broadcast" with the extra "scannerdata".
 */
public class ReaderManager {
    private static ReaderManager instance;

    private boolean active;
    private boolean enableScankey;
    private int outPutMode;
    private int endCharMode;

    private ReaderManager() {
    }

    public static synchronized ReaderManager getInstance() {
        if (instance == null) {
            instance = new ReaderManager();
        }
        return instance;
    }

    public synchronized boolean GetActive() {
        return active;
    }

    public synchronized void SetActive(boolean active) {
        this.active = active;
    }

    public synchronized boolean isEnableScankey() {
        return enableScankey;
    }

    public synchronized void setEnableScankey(boolean enableScankey) {
        this.enableScankey = enableScankey;
    }

    public synchronized int getOutPutMode() {
        return outPutMode;
    }

    public synchronized void setOutPutMode(int outPutMode) {
        this.outPutMode = outPutMode;
    }

    public synchronized int getEndCharMode() {
        return endCharMode;
    }

    public synchronized void setEndCharMode(int endCharMode) {
        this.endCharMode = endCharMode;
    }
}
