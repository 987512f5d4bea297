// Stands in for the FastBle library, which no registry serves: a small working replacement on the
// platform's BluetoothAdapter LE scan, with only the members ymupgrade calls.
package com.clj.fastble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.data.ScanResult;
import com.clj.fastble.scan.ListScanCallback;

import java.util.LinkedHashMap;
import java.util.Map;

public class BleManager {

    private final Context context;
    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter.LeScanCallback scan;
    private Runnable scanEnd;

    public BleManager(Context context) {
        this.context = context;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public boolean isSupportBle() {
        return adapter != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        return adapter != null && adapter.isEnabled();
    }

    /** Reports each device found once; after the callback's period, stops and reports them all. */
    public boolean scanDevice(final ListScanCallback callback) {
        cancelScan();
        final Map<String, ScanResult> found = new LinkedHashMap<>();
        scan = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                if (!found.containsKey(device.getAddress())) {
                    found.put(device.getAddress(), new ScanResult(device));
                    callback.onScanning(found.get(device.getAddress()));
                }
            }
        };
        scanEnd = new Runnable() {
            @Override
            public void run() {
                cancelScan();
                callback.onScanComplete(found.values().toArray(new ScanResult[0]));
            }
        };
        handler.postDelayed(scanEnd, callback.getScanTimeout());
        return adapter.startLeScan(scan);
    }

    /** Stops the running scan. */
    public void cancelScan() {
        if (scan != null) {
            adapter.stopLeScan(scan);
            handler.removeCallbacks(scanEnd);
            scan = null;
        }
    }
}
