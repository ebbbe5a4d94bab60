package com.cyderix.obd.huawei.iap;

import android.util.Log;

import org.json.JSONObject;

/**
 * Receives the JSON result of one HMSInAppPurchases call. An error that the caller does not
 * handle is logged.
 */
public abstract class IapCallbackContext {
    private static final String TAG = "IapCallbackContext";

    public abstract void success(JSONObject result);

    public void error(JSONObject error) {
        Log.e(TAG, "IAP error: " + error);
    }
}
