// Stand-in for the HMS app update client (the app store's update service, not rebuilt here): no
// update is known, so the callback gets a no-update status and no ApkUpgradeInfo.
package com.huawei.hms.jos;

import android.content.Context;
import android.content.Intent;

import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

public class AppUpdateClient {
    /** The update status that says no newer version is known. */
    public static final int NO_UPGRADE_INFO = 3;

    public void checkAppUpdate(Context context, CheckUpdateCallBack callback) {
        Intent info = new Intent();
        info.putExtra("status", NO_UPGRADE_INFO);
        callback.onUpdateInfo(info);
    }
}
