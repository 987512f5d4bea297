/*
 * Runs a one-tap firmware upgrade. A click asks the server for the latest firmware URL and MD5,
 * downloads the file to a fixed app-storage path and checks it. It then scans over BLE for a
 * device named DFU_NAME and, two seconds after a match, hands the file and address to the Nordic
 * DFU service. Each stage writes one status TextView. DFU events come back through a listener
 * registered between onResume and onPause, which uses macAddress and retryCount to restart a
 * failed upgrade on the same device.
 */
package com.caltenex.ymupgrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.ScanResult;
import com.clj.fastble.scan.ListScanCallback;
import com.caltenex.ymupgrade.dfu.DfuService;
import com.caltenex.ymupgrade.retrofit.ApiStores;
import com.caltenex.ymupgrade.retrofit.FirmwareVersionInfo;
import com.caltenex.ymupgrade.retrofit.RetrofitClient;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * 搜索周期 30s
     */
    private static final long SCAN_PERIOD = 30000;
    /**
     * 升级模式下的设备名
     */
    private static final String DFU_NAME = "DfuTarg";

    /**
     * 升级重试次数
     */
    private static final int UPGRADE_RETRY_COUNT = 5;

    /**
     * Created in onCreate from the application context; serves the support and enabled checks, the
     * scan and its cancellation.
     */
    private BleManager bleManager;

    private Button btnUpgrade;
    private TextView tvUpgradeStatus;

    /**
     * Address of the device matched by the scan, kept so the error callback can restart the
     * upgrade on it without rescanning.
     */
    private String macAddress;

    /**
     * Handle from the latest DFU start; null until startUpgrade first runs, and aborted in
     * onDestroy so a transfer does not outlive the screen.
     */
    private DfuServiceController dfuServiceController;

    /**
     * Counts every DFU start, first attempt included, and is never reset, so the limit applies
     * across the activity's whole life.
     */
    private int retryCount = 0;

    private NdrDfuProgressListener dfuProgressListener = new NdrDfuProgressListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        btnUpgrade = findViewById(R.id.btn_upgrade);
        tvUpgradeStatus = findViewById(R.id.tv_upgrade_status);

        btnUpgrade.setOnClickListener(this);

        bleManager = new BleManager(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();

        //是否支持蓝牙
        if (!bleManager.isSupportBle()) {
            Toast.makeText(this, getString(R.string.not_support_ble), Toast.LENGTH_LONG).show();
            finish();
        }

        // 蓝牙未打开，打开蓝牙
        if (!bleManager.isBlueEnable()) {
            // Only launches the system prompt; this method carries on without waiting for the
            // user's answer.
            openBluetooth();
        }

        // 注册升级进度监听
        DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with the registration in onResume, so DFU events are delivered to this listener
        // only while the activity is in the foreground.
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        stopScan();
        if (dfuServiceController != null) {
            // Stops an upgrade still running in the DFU service when the activity is destroyed.
            dfuServiceController.abort();
        }
    }

    @Override
    public void onClick(View view) {
        // The query runs on an IO thread and its result arrives on the main thread; subscribe
        // returns at once, so the lines after this chain run before any response.
        RetrofitClient.getRetrofit().create(ApiStores.class)
                .checkDeviceFirmwareVersion(ApiStores.TOKEN, ApiStores.VERSION)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<FirmwareVersionInfo>() {
                    @Override
                    public void accept(FirmwareVersionInfo firmwareVersionInfo) throws Exception {

                        String md5 = firmwareVersionInfo.getMd5();
                        String url = firmwareVersionInfo.getUrl();

                        downloadUpgradeFile(url, md5);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Any request failure ends here with a download-failed status; the button
                        // stays hidden, so there is no retry from this screen.
                        updateUpgradeStatus(getString(R.string.dfu_status_download_fail));
                    }
                });

        // Hiding the button right after subscribing keeps a second click from starting a parallel
        // request and download.
        btnUpgrade.setVisibility(View.GONE);
        updateUpgradeStatus(getString(R.string.dfu_status_initializing));
    }


    private void downloadUpgradeFile(String url, final String md5) {

        final String path = getUpgradeFilePath();

        File file = new File(path);
        // Removes the file from any earlier run so the new download and MD5 check work on fresh
        // data only.
        if (file != null && file.exists()) {
            file.delete();
        }

        FileDownloader.getImpl().create(url)
                .setPath(path)
                .setListener(new FileDownloadListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int
                            totalBytes) {
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int
                            totalBytes) {
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        // The downloaded file's MD5 must match the server's value; only then does
                        // the BLE scan start, otherwise the flow stops with a download-failed
                        // status.
                        if (Md5Utils.checkFirmwareFileMd5(md5, path)) {
                            updateUpgradeStatus(getString(R.string.dfu_status_connecting));
                            scanDevice();
                        } else {
                            updateUpgradeStatus(getString(R.string.dfu_status_download_fail));
                        }

                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int
                            totalBytes) {
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        e.printStackTrace();
                        updateUpgradeStatus(getString(R.string.dfu_status_download_fail));
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                    }
                }).start();
    }

    private void scanDevice() {
        // The scan runs for at most SCAN_PERIOD, 30000 ms, unless a match stops it earlier.
        bleManager.scanDevice(new ListScanCallback(SCAN_PERIOD) {

            @Override
            public void onScanning(ScanResult result) {
                // TextUtils.equals treats null safely, so devices that advertise no name are
                // skipped instead of throwing.
                if (TextUtils.equals(result.getDevice().getName(), DFU_NAME)) {
                    stopScan();

                    final String address = result.getDevice().getAddress();
                    macAddress = address;

                    // The 2000 ms timer fires on a background scheduler; observeOn moves
                    // startUpgrade to the main thread because it updates the status view.
                    Observable.timer(2000, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<Long>() {
                                @Override
                                public void accept(Long aLong) throws Exception {
                                    startUpgrade(address);
                                }
                            });

                }
            }

            // Nothing happens when the period ends without a match, so the status stays on the
            // connecting message.
            @Override
            public void onScanComplete(ScanResult[] results) {
            }
        });
    }

    /**
     * Posts cancelScan to the main thread, so the scan is cancelled on a later main-loop pass, not
     * before this method returns, whichever thread calls it.
     */
    private void stopScan() {
        Observable.just(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        bleManager.cancelScan();
                    }
                });
    }

    /**
     * A null or empty address ends in the error status without starting DFU or counting a retry.
     */
    private void startUpgrade(String macAddr) {
        if (TextUtils.isEmpty(macAddr)) {
            updateUpgradeStatus(getString(R.string.dfu_status_error));
            return;
        }

        updateUpgradeStatus(getString(R.string.dfu_status_starting));
        // 开始升级
        String path = getUpgradeFilePath();
        // Targets the matched address under the DFU device name and keeps existing bond
        // information across the update.
        final DfuServiceInitiator starter = new DfuServiceInitiator(macAddr)
                .setDeviceName(DFU_NAME)
                .setKeepBond(true);
        // With no uri, the DFU library reads the zip from the file path.
        starter.setZip(null, path);
        // With notifications disabled the DFU service shows no progress notification of its own;
        // progress reaches the user only through the listener.
        starter.setDisableNotification(true);

        dfuServiceController = starter.start(getApplicationContext(), DfuService.class);
        retryCount++;
    }

    @NonNull
    private String getUpgradeFilePath() {
        // Resolves to a file named upgrade in the app's internal files directory, shared by the
        // download and the DFU start.
        return getFilesDir().getPath() + File.separator + "upgrade";
    }

    private void showDialog() {
        Dialog dialog = new AlertDialog.Builder(MainActivity.this)
                .setMessage(getString(R.string.dfu_status_completed_msg))
                .setPositiveButton(getString(R.string.dfu_status_completed), new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                }).create();
        dialog.show();
    }

    private void openBluetooth() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    /**
     * Static, so it holds no implicit activity reference; it reaches the activity only through the
     * weak reference.
     */
    private static class NdrDfuProgressListener extends DfuProgressListenerAdapter {
        private WeakReference<Activity> weakReference;

        public NdrDfuProgressListener(Activity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void onDeviceConnecting(String deviceAddress) {
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            super.onDfuCompleted(deviceAddress);

            MainActivity activity = (MainActivity) weakReference.get();
            activity.showDialog();
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float
                avgSpeed, int currentPart, int partsTotal) {
            super.onProgressChanged(deviceAddress, percent, speed, avgSpeed, currentPart,
                    partsTotal);

            MainActivity activity = (MainActivity) weakReference.get();
            // Every progress event sets the same uploading text; percent and speed are not shown.
            activity.updateUpgradeStatus(activity.getString(R.string.dfu_status_uploading));
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            super.onError(deviceAddress, error, errorType, message);

            MainActivity activity = (MainActivity) weakReference.get();
            // With the limit 5: the first start makes retryCount 1, errors restart DFU while it is
            // 1 to 4, and the error after the fifth start shows the error status.
            if (activity.retryCount < UPGRADE_RETRY_COUNT) {
                activity.startUpgrade(activity.macAddress);
            } else {
                activity.updateUpgradeStatus(activity.getString(R.string.dfu_status_error));
            }
        }
    }

    private void updateUpgradeStatus(String text) {
        tvUpgradeStatus.setText(text);
    }
}
