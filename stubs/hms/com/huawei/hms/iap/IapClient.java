// Stand-in for the HMS in-app purchases client (a billing service, not rebuilt here). It answers
// unpaid: the environment is ready, but nothing is owned and no product is on sale unless a test's
// own call adds it (addOwnedPurchase, addProduct). A purchase result is read from the intent that
// the payment screen hands back: none gives the cancelled code.
package com.huawei.hms.iap;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IapClient {
    public interface PriceType {
        int IN_APP_NONCONSUMABLE = 1;
    }

    public static final String ACTION_PAY = "com.huawei.hms.iap.PAY";
    public static final String EXTRA_RETURN_CODE = "returnCode";
    public static final String EXTRA_PURCHASE_DATA = "inAppPurchaseData";
    public static final String EXTRA_SIGNATURE = "inAppDataSignature";
    public static final int ORDER_STATE_CANCEL = 60000;

    private static final List<String[]> owned = new ArrayList<>();
    private static final Map<String, String> prices = new LinkedHashMap<>();

    public static void addOwnedPurchase(String productId, String purchaseData, String signature) {
        owned.add(new String[] {productId, purchaseData, signature});
    }

    public static void addProduct(String productId, String price) {
        prices.put(productId, price);
    }

    public static void clear() {
        owned.clear();
        prices.clear();
    }

    /**
     * The environment is always ready here, whereas HMS itself fails this task when, for example,
     * no HUAWEI ID is signed in.
     */
    public Task<IsEnvReadyResult> isEnvReady() {
        return new Task<>(new IsEnvReadyResult());
    }

    /**
     * The request's price type is never read, so every added purchase comes back, whereas HMS
     * answers only for the requested type.
     */
    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        OwnedPurchasesResult result = new OwnedPurchasesResult();
        for (String[] purchase : owned) {
            result.getItemList().add(purchase[0]);
            result.getInAppPurchaseDataList().add(purchase[1]);
            result.getInAppSignature().add(purchase[2]);
        }
        return new Task<>(result);
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        Intent pay = new Intent(ACTION_PAY);
        pay.putExtra("productId", req.getProductId());
        pay.putExtra("developerPayload", req.getDeveloperPayload());
        return new Task<>(new PurchaseIntentResult(new Status(0, pay)));
    }

    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_RETURN_CODE)) {
            return new PurchaseResultInfo(ORDER_STATE_CANCEL, null, null);
        }
        return new PurchaseResultInfo(data.getIntExtra(EXTRA_RETURN_CODE, ORDER_STATE_CANCEL),
                data.getStringExtra(EXTRA_PURCHASE_DATA), data.getStringExtra(EXTRA_SIGNATURE));
    }

    /**
     * Here too the price type is never read, and an id is listed only if addProduct gave it a
     * price.
     */
    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        ProductInfoResult result = new ProductInfoResult();
        for (String productId : req.getProductIds()) {
            if (prices.containsKey(productId)) {
                result.getProductInfoList().add(new ProductInfo(productId, prices.get(productId)));
            }
        }
        return new Task<>(result);
    }
}
