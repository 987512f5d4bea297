/*
 * Exercises MainActivity end to end through Phone. It covers the launch checks, the version query,
 * the firmware download and MD5 check, the BLE scan for DfuTarg, and the flash outcomes that
 * UpgradeModeDevice produces. Each test reaches its end state by stepping the phone until the
 * status line, a dialog or the scan state shows it.
 */
package com.caltenex.ymupgrade;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.liulishuo.filedownloader.util.FileDownloadHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Eight plain bytes, not a zip: enough for the download and MD5 tests, but UpgradeModeDevice
     * answers a flash of them with an error.
     */
    private static final byte[] FIRMWARE = "firmware".getBytes();

    @Rule
    public final Phone phone = new Phone();

    /**
     * Polls for up to 10 s of real time, so a status that never appears fails the assertion
     * instead of hanging the test.
     */
    private boolean endsOn(int status) throws Exception {
        return phone.runUntil(() -> phone.app.getString(status).equals(phone.status()));
    }

    /**
     * BleManager.scanDevice registers its callback with the shadow adapter and cancelScan removes
     * it, so a non-empty list means a scan is running.
     */
    private boolean scanning() {
        return !shadowOf(phone.adapter).getLeScanCallbacks().isEmpty();
    }

    @Test
    public void launchShowsUpgradeButtonAndStatusLine() {
        MainActivity activity = phone.launch();

        // Launch must already have handed the application context to FileDownloader before any
        // download starts.
        assertSame(activity.getApplication(), FileDownloadHelper.getAppContext());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_upgrade).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_upgrade_status).getVisibility());
    }

    @Test
    public void resumeWithoutBleTellsAndFinishes() {
        // Overrides the constructor's BLE-on default, and must come before launch because the
        // checks run when the activity resumes.
        phone.bluetooth(false, false);

        assertTrue(phone.launch().isFinishing());
        assertEquals(phone.app.getString(R.string.not_support_ble), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resumeWithBluetoothOffAsksToTurnItOn() {
        phone.bluetooth(true, false);

        // BLE exists but is off, so the activity asks the system to enable it rather than
        // finishing.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(phone.launch()).getNextStartedActivity().getAction());
    }

    @Test
    public void upgradeAsksTheServerThenDownloadsAndChecksTheFirmware() throws Exception {
        // The firmware is served with its true MD5. The button is hidden and the status set at
        // once, before any step.
        MainActivity activity = phone.upgrade(FIRMWARE);
        assertEquals(View.GONE, activity.findViewById(R.id.btn_upgrade).getVisibility());
        assertEquals(activity.getString(R.string.dfu_status_initializing), phone.status());
        // Connecting appears only after the download and the MD5 check have passed. With no device
        // in range, the test stops there.
        assertTrue(endsOn(R.string.dfu_status_connecting));

        // The first request the server saw is the version query, carrying the fixed token and
        // version.
        assertEquals("/iot/upgrade?token=111111&version=YAM-NC1-1.0", phone.server.takeRequest().getPath());
        // The download lands byte for byte in filesDir/upgrade, the same path later handed to
        // DfuService.
        assertArrayEquals(FIRMWARE, Files.readAllBytes(new File(activity.getFilesDir(), "upgrade").toPath()));
    }

    @Test
    public void wrongMd5FailsTheDownload() throws Exception {
        // Any 32 hex digits other than the firmware's own MD5 make the check fail.
        phone.upgrade("0123456789abcdef0123456789abcdef", FIRMWARE);
        assertTrue(endsOn(R.string.dfu_status_download_fail));
    }

    @Test
    public void missingFileFailsTheDownload() throws Exception {
        // With the empty file's MD5, even a zero-byte file left by the 404 would pass, so the
        // failure must come from the failed download itself.
        phone.upgrade("d41d8cd98f00b204e9800998ecf8427e", null); // an empty file's MD5
        assertTrue(endsOn(R.string.dfu_status_download_fail));
    }

    @Test
    public void unreachableServerFailsTheDownload() throws Exception {
        // No server is started here, so the version query cannot connect and the upgrade fails
        // without a download.
        phone.launch().findViewById(R.id.btn_upgrade).performClick();
        assertTrue(endsOn(R.string.dfu_status_download_fail));
    }

    @Test
    public void onlyDfuTargStopsTheScanAndStartsTheUpgrade() throws Exception {
        phone.upgrade(FIRMWARE);
        // Neither another name nor a null name may stop the scan; twenty steps later it must still
        // be running.
        phone.device("C0:FF:EE:00:00:02", "Other");
        phone.device("C0:FF:EE:00:00:03", null);
        assertTrue(phone.runUntil(this::scanning));
        for (int i = 0; i < 20; i++) {
            phone.step();
        }
        assertTrue(scanning());

        // Only the DfuTarg name ends the scan. DFU starts about 2 s later, and 1900 ms leaves
        // slack because found is read a little after the scan really stopped.
        phone.device(Phone.DFU_MAC, "DfuTarg");
        assertTrue(phone.runUntil(() -> !scanning()));
        long found = System.currentTimeMillis();
        assertTrue(phone.runUntil(() -> !phone.dfuStarts.isEmpty()));
        assertTrue(System.currentTimeMillis() - found >= 1900);
        Intent start = phone.dfuStarts.get(0);
        assertEquals(Phone.DFU_MAC, start.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // The start intent must name the device's address and the downloaded file.
        assertEquals(new File(phone.app.getFilesDir(), "upgrade").getPath(), start.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        assertEquals(phone.app.getString(R.string.dfu_status_starting), phone.status());
    }

    @Test
    public void scanWithoutDfuTargEndsAfterItsPeriod() throws Exception {
        phone.upgrade(FIRMWARE);
        assertTrue(phone.runUntil(this::scanning));
        // idleFor moves only the looper clock, so this checks a 30 s scan period without waiting
        // for it: still scanning at 29 s, stopped at 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(scanning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(scanning());
    }

    @Test
    public void flashShowsProgressThenTheDialogWhoseButtonCloses() throws Exception {
        // A zip with one empty entry, which UpgradeModeDevice flashes as 100% progress followed by
        // completion.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("app.bin"));
        }
        phone.device(Phone.DFU_MAC, "DfuTarg");
        MainActivity activity = phone.upgrade(zip.toByteArray());

        assertTrue(phone.runUntil(() -> ShadowDialog.getLatestDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The status stays on uploading while the completion dialog is shown.
        assertEquals(activity.getString(R.string.dfu_status_uploading), phone.status());
        assertEquals(activity.getString(R.string.dfu_status_completed_msg), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // One step runs what the click posted, after which the activity is finishing.
        phone.step();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedFlashIsStartedFiveTimesThenShowsErrorAndDestroyAborts() throws Exception {
        phone.device(Phone.DFU_MAC, "DfuTarg");
        // The file is not a zip, so every flash reports an error. The activity starts DFU five
        // times in all before it shows the error status.
        phone.upgrade("not a zip".getBytes());
        assertTrue(endsOn(R.string.dfu_status_error));
        assertEquals(5, phone.dfuStarts.size());

        List<Integer> actions = new ArrayList<>();
        // Registered only after the failure, so it records just what leaving the screen sends.
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getIntExtra(DfuBaseService.EXTRA_ACTION, -1));
            }
        }, new IntentFilter(DfuBaseService.BROADCAST_ACTION));
        // Destroying the activity sends ACTION_ABORT to the DFU service. LocalBroadcastManager
        // delivers it on a later looper pass, hence the wait.
        phone.activity.pause().stop().destroy();
        assertTrue(phone.runUntil(() -> !actions.isEmpty()));
        assertEquals(DfuBaseService.ACTION_ABORT, (int) actions.get(0));
    }
}
