/*
 * A JUnit rule that plays the phone and user around MainActivity. It toggles BLE, keeps the
 * devices in range, serves the version answer and firmware from a MockWebServer, and launches the
 * activity. Robolectric only records started services and does not advance time by itself, so
 * tests call step or runUntil. Each step drains started services, lets devices advertise and moves
 * both clocks. The activity and server are torn down after each test.
 */
package com.caltenex.ymupgrade;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.caltenex.ymupgrade.dfu.DfuService;
import com.caltenex.ymupgrade.retrofit.ApiStores;
import com.liulishuo.filedownloader.services.FileDownloadService.SharedMainProcessService;

import dfutarg.UpgradeModeDevice;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** Plays the phone (BLE present and on) and the user around MainActivity, as Android would. */
class Phone extends ExternalResource {

    /**
     * The address tests give the DfuTarg device, and the one they expect in the DFU start intent.
     */
    static final String DFU_MAC = "C0:FF:EE:00:00:01";

    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    /**
     * On every step, each of these advertises to running scans and is offered each DfuService
     * start. flash ignores starts meant for other addresses.
     */
    final List<UpgradeModeDevice> devicesInRange = new ArrayList<>();
    /**
     * Every DfuService start that step has seen, in order; the retry test counts them.
     */
    final List<Intent> dfuStarts = new ArrayList<>();
    final MockWebServer server = new MockWebServer();
    /**
     * Null until launch, so status() may only be called after it.
     */
    ActivityController<MainActivity> activity;

    Phone() {
        bluetooth(true, true);
    }

    void bluetooth(boolean ble, boolean on) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
        shadowOf(adapter).setEnabled(on);
    }

    void device(String address, String name) {
        devicesInRange.add(new UpgradeModeDevice(app, address, name));
    }

    MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        return activity.get();
    }

    String status() {
        return ((TextView) activity.get().findViewById(R.id.tv_upgrade_status)).getText().toString();
    }

    /** Serves md5, then firmware (404 for null) on crp.base.url, launches MainActivity and presses Upgrade. */
    MainActivity upgrade(String md5, byte[] firmware) throws IOException {
        // Both answers sit under the app's fixed base URL, so one server on that port serves both
        // the query and the file.
        String url = ApiStores.CRP_BASE_URL + "firmware";
        MockResponse answer = new MockResponse().setBody("{\"md5\":\"" + md5 + "\",\"url\":\"" + url + "\"}");
        MockResponse file = firmware == null ? new MockResponse().setResponseCode(404)
                : new MockResponse().setBody(new Buffer().write(firmware));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every path except the version query gets the firmware answer, including repeated
                // downloads.
                return request.getPath().startsWith("/iot/upgrade") ? answer : file;
            }
        });
        // Starting on the base URL's own port is what makes the app's requests reach this server.
        server.start(HttpUrl.get(url).port());
        launch().findViewById(R.id.btn_upgrade).performClick();
        return activity.get();
    }

    MainActivity upgrade(byte[] firmware) throws IOException {
        // The MD5 is computed from the same bytes, so the check passes; firmware must not be null
        // here.
        return upgrade(ByteString.of(firmware).md5().hex(), firmware);
    }

    /** Lets 10 ms pass on the main looper and in real time, and runs what the app started. */
    void step() throws InterruptedException {
        // Advancing the looper runs posted work that is now due, such as BleManager's scan-period
        // timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // Robolectric only records started services, so the queue is drained here.
        // FileDownloader's service is created and started so the download runs. Each DfuService
        // start is logged and offered to every device in range.
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            if (start.getComponent().getClassName().equals(SharedMainProcessService.class.getName())) {
                Robolectric.buildService(SharedMainProcessService.class, start).create().startCommand(0, 1);
            } else if (start.getComponent().getClassName().equals(DfuService.class.getName())) {
                dfuStarts.add(start);
                for (UpgradeModeDevice device : devicesInRange) {
                    device.flash(app, start);
                }
            }
        }
        // Advertising comes after the looper has run, so a scan started during this step already
        // hears the devices.
        for (UpgradeModeDevice device : devicesInRange) {
            device.advertise();
        }
        // The real sleep lets the download and network threads move on, and lets the tests'
        // real-time waits, such as the 2 s before DFU, pass.
        Thread.sleep(10);
    }

    /** Steps until done is true, for 10 s at most; tells whether it came true. */
    boolean runUntil(Callable<Boolean> done) throws Exception {
        // done is checked before the first step. The 10 s budget is real time, and each step
        // sleeps 10 ms, so this gives at most about 1000 steps.
        for (long end = System.currentTimeMillis() + 10000; !done.call(); step()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void after() {
        // A test may end with the activity alive, so it is destroyed here to run its teardown. The
        // retry test has already destroyed it, so it must not be destroyed twice.
        if (activity != null && !activity.get().isDestroyed()) {
            activity.pause().stop().destroy();
        }
        try {
            server.shutdown();
        } catch (IOException e) {
            // after() cannot throw a checked exception, so a shutdown failure fails the test as an
            // AssertionError.
            throw new AssertionError(e);
        }
    }
}
