// Stands in for the FastBle library's scan callback: what BleManager.scanDevice reports to, for a
// period in milliseconds.
package com.clj.fastble.scan;

import com.clj.fastble.data.ScanResult;

public abstract class ListScanCallback {

    private final long scanTimeout;

    public ListScanCallback(long scanTimeout) {
        this.scanTimeout = scanTimeout;
    }

    public long getScanTimeout() {
        return scanTimeout;
    }

    public abstract void onScanning(ScanResult result);

    public abstract void onScanComplete(ScanResult[] results);
}
