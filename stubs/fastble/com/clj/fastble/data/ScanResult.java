// Stands in for the FastBle library's ScanResult: a device that a BleManager scan found.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class ScanResult {

    private final BluetoothDevice device;

    public ScanResult(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
