/*
 * Broadcast receiver that does nothing: onReceive returns at once for any intent it is given.
 */
package com.cyderix.obd.huawei;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CoreReceiver extends BroadcastReceiver {
    private final String TAG = "CoreReceiver";
    public CoreReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
