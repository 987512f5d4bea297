/*
 * Hooks the Nordic DFU library's upload service into the app, naming MainActivity as the screen
 * its notification opens.
 */
package com.caltenex.ymupgrade.dfu;

import android.app.Activity;

import com.caltenex.ymupgrade.MainActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return MainActivity.class;
    }
}
