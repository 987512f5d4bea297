/*
 * Runs a whole upgrade against a live firmware server and prints what the screen shows instead of
 * asserting. A DfuTarg device is put in range and Upgrade is pressed. The phone is then stepped
 * while each new status line is logged.
 */
package com.caltenex.ymupgrade;

import android.app.AlertDialog;
import android.widget.Button;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app with the device in range: mvn test -Dtest=AppStart -Dcrp.base.url=http://127.0.0.1:PORT/ */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Rule
    public final Phone phone = new Phone();

    @Test
    public void start() throws Exception {
        phone.device(Phone.DFU_MAC, "DfuTarg");
        Button upgrade = phone.launch().findViewById(R.id.btn_upgrade);
        System.out.println("Screen: button " + upgrade.getText() + ", status \"" + phone.status() + "\"");
        upgrade.performClick();
        String shown = phone.status();
        // changed starts at 0, so the first pass always prints the status and starts the clock.
        // Every later status change restarts it.
        for (long changed = 0; ; phone.step()) {
            if (!phone.status().equals(shown) || changed == 0) {
                System.out.println("Status: " + (shown = phone.status()));
                changed = System.currentTimeMillis();
            }
            // A dialog is where the run ends, so its message is printed and the test returns.
            if (ShadowDialog.getLatestDialog() != null) {
                System.out.println("Dialog: " + shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
                return;
            }
            // The limit counts real time, not the looper's clock, so an upgrade that stalls ends
            // the run after 40 s instead of looping forever.
            if (System.currentTimeMillis() - changed > 40000) {
                System.out.println("Nothing changed for 40 s");
                return;
            }
        }
    }
}
