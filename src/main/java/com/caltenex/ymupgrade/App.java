/*
 * Initializes FileDownloader with the application context when the process starts, before any
 * download is created.
 */
package com.caltenex.ymupgrade;

import android.app.Application;

import com.liulishuo.filedownloader.FileDownloader;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        FileDownloader.setup(getApplicationContext());
    }
}
