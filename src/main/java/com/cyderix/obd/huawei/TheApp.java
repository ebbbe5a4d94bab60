/*
 * Application subclass that adds nothing to the framework's onCreate.
 */
package com.cyderix.obd.huawei;

import android.app.Application;

public class TheApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
