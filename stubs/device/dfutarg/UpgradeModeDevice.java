// Stands in for the BLE device in upgrade mode, under Robolectric: it advertises to running LE scans
// and answers a DfuService start for its address with the DFU library's broadcasts. No GATT device.
package dfutarg;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipFile;

import no.nordicsemi.android.dfu.DfuBaseService;

import static org.robolectric.Shadows.shadowOf;

public class UpgradeModeDevice {

    private final String address;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;

    public UpgradeModeDevice(Context context, String address, String name) {
        this.address = address;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
    }

    public void advertise() {
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            scan.onLeScan(device, -50, new byte[0]);
        }
    }

    /** A readable zip gives progress over its entries, then completion; any other file an error. */
    public void flash(Context context, Intent start) {
        if (!address.equals(start.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS))) {
            return;
        }
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        try (ZipFile zip = new ZipFile(start.getStringExtra(DfuBaseService.EXTRA_FILE_PATH))) {
            for (int entry = 1; entry <= zip.size(); entry++) {
                broadcasts.sendBroadcast(report(DfuBaseService.BROADCAST_PROGRESS, entry * 100 / zip.size()));
            }
            broadcasts.sendBroadcast(report(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_COMPLETED));
        } catch (IOException e) {
            broadcasts.sendBroadcast(report(DfuBaseService.BROADCAST_ERROR, DfuBaseService.ERROR_FILE_INVALID)
                    .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER));
        }
    }

    private Intent report(String action, int data) {
        return new Intent(action).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address)
                .putExtra(DfuBaseService.EXTRA_DATA, data);
    }
}
