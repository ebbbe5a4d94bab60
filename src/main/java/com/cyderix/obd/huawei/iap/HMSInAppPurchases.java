/*
 * Each public method builds an HMS request with the non-consumable price type, runs it as a task
 * and reports to the IapCallbackContext passed in. Success sends a JSON object built from the
 * task's result, and every failure goes through one listener that sends the status code and
 * message to error. A purchase takes two steps: createPurchaseIntent opens the payment screen and
 * keeps its callback in a field. The hosting activity must then forward its activity results to
 * onActivityResult, which hands the parsed payment outcome to that pending callback. Only one
 * purchase can be pending, since a later intent that has a resolution replaces the stored
 * callback.
 */
package com.cyderix.obd.huawei.iap;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;

/**
 * Wraps the HMS in-app purchases client and hands its results to IapCallbackContext as JSON.
 * The plugins are non-consumable: each is bought once.
 */
public class HMSInAppPurchases {
    /**
     * Log tag for the shared failure listener.
     */
    private static final String TAG = "HMSInAppPurchases";

    // The purchase flow's messages, separated by "/"; MotordataELM reads index 4 (not signed in)
    // and index 7 (country or region not supported).
    public static final String IAB_MESSAGES = "Purchase successful"
            + "/Purchase cancelled"
            + "/Purchase failed"
            + "/The product is already owned"
            + "/You are not signed in with a HUAWEI ID"
            + "/The network is not available"
            + "/The product does not exist"
            + "/In-app purchases are not supported in your country or region";

    // Differs from MotordataELM's request codes (0 to 57 for the plugins, 101, 102 and 200).
    static final int PURCHASE_INTENT_REQUEST = 4001;

    /**
     * Starts the payment screen, so this activity receives its result and must pass it on to
     * onActivityResult.
     */
    private final Activity activity;
    /**
     * Bound to the activity once; every request in this class goes through it.
     */
    private final IapClient iapClient;
    /**
     * Callback of the purchase whose payment screen is open. It is set just before that screen
     * starts and cleared when its result is handled, so a stray or repeated result finds nothing
     * pending.
     */
    private IapCallbackContext purchaseCallback;

    public HMSInAppPurchases(Activity activity) {
        this.activity = activity;
        this.iapClient = Iap.getIapClient(activity);
    }

    /**
     * Success carries an empty object; nothing from the ready result is passed on.
     */
    public void isEnvReady(final IapCallbackContext callbackContext) {
        iapClient.isEnvReady().addOnSuccessListener(new OnSuccessListener<IsEnvReadyResult>() {
            @Override
            public void onSuccess(IsEnvReadyResult result) {
                callbackContext.success(new JSONObject());
            }
        }).addOnFailureListener(failure(callbackContext));
    }

    /**
     * Returns the client's three lists unchanged, each as a JSON array under its own key.
     */
    public void obtainOwnedPurchases(final IapCallbackContext callbackContext) {
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        req.setPriceType(IapClient.PriceType.IN_APP_NONCONSUMABLE);
        iapClient.obtainOwnedPurchases(req).addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
            @Override
            public void onSuccess(OwnedPurchasesResult result) {
                JSONObject json = new JSONObject();
                try {
                    json.put("inAppPurchaseDataList", new JSONArray(result.getInAppPurchaseDataList()));
                    json.put("inAppSignature", new JSONArray(result.getInAppSignature()));
                    json.put("itemList", new JSONArray(result.getItemList()));
                } catch (JSONException e) {
                    // A failed put is only printed; success still runs with the keys added before
                    // it.
                    e.printStackTrace();
                }
                callbackContext.success(json);
            }
        }).addOnFailureListener(failure(callbackContext));
    }

    /**
     * Only a failed task is reported here; a started payment is answered later through
     * onActivityResult.
     */
    public void createPurchaseIntent(String productId, String developerPayload, final IapCallbackContext callbackContext) {
        PurchaseIntentReq req = new PurchaseIntentReq();
        req.setProductId(productId);
        req.setPriceType(IapClient.PriceType.IN_APP_NONCONSUMABLE);
        req.setDeveloperPayload(developerPayload);
        iapClient.createPurchaseIntent(req).addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
            @Override
            public void onSuccess(PurchaseIntentResult result) {
                if (result.getStatus().hasResolution()) {
                    // The payment screen answers in onActivityResult.
                    purchaseCallback = callbackContext;
                    // The result comes back with PURCHASE_INTENT_REQUEST, the code
                    // onActivityResult filters on.
                    result.getStatus().startResolutionForResult(activity, PURCHASE_INTENT_REQUEST);
                }
            }
        }).addOnFailureListener(failure(callbackContext));
    }

    /**
     * Call this from the activity for every result. It acts only on the payment request code while
     * a purchase is pending, so results of other screens pass through untouched.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_INTENT_REQUEST || purchaseCallback == null) {
            return;
        }
        IapCallbackContext callbackContext = purchaseCallback;
        // Cleared before parsing, so a second delivery of the same result is ignored.
        purchaseCallback = null;
        // The purchase data and signature are passed on as received strings, without verification
        // here.
        PurchaseResultInfo info = iapClient.parsePurchaseResultInfoFromIntent(data);
        JSONObject json = new JSONObject();
        try {
            json.put("returnCode", info.getReturnCode());
            json.put("inAppPurchaseData", info.getInAppPurchaseData());
            json.put("inAppDataSignature", info.getInAppDataSignature());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Every outcome, including a cancelled or failed payment, goes to success; the caller
        // tells them apart by returnCode.
        callbackContext.success(json);
    }

    /**
     * Asks for one product id. Each entry the client returns is reduced to its id and price
     * string.
     */
    public void obtainProductInfo(String productId, final IapCallbackContext callbackContext) {
        ProductInfoReq req = new ProductInfoReq();
        req.setPriceType(IapClient.PriceType.IN_APP_NONCONSUMABLE);
        req.setProductIds(Collections.singletonList(productId));
        iapClient.obtainProductInfo(req).addOnSuccessListener(new OnSuccessListener<ProductInfoResult>() {
            @Override
            public void onSuccess(ProductInfoResult result) {
                JSONArray list = new JSONArray();
                try {
                    for (ProductInfo info : result.getProductInfoList()) {
                        JSONObject item = new JSONObject();
                        item.put("productId", info.getProductId());
                        item.put("price", info.getPrice());
                        list.put(item);
                    }
                    // Sent once, after the whole list has been built.
                    callbackContext.success(new JSONObject().put("productInfoList", list));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).addOnFailureListener(failure(callbackContext));
    }

    // An error of the client's call goes to the callback with its return code.
    private OnFailureListener failure(final IapCallbackContext callbackContext) {
        // A new listener is made for each call, so each failure reaches the callback of the
        // request that failed.
        return new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "IAP call failed", e);
                JSONObject json = new JSONObject();
                try {
                    // An ApiException gives the client's status code; any other exception is
                    // reported as -1.
                    json.put("returnCode", e instanceof ApiException ? ((ApiException) e).getStatusCode() : -1);
                    json.put("errMsg", e.getMessage());
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                callbackContext.error(json);
            }
        };
    }
}
