/*
 * setUp clears IapClient, creates the data service so that MDCore exists, and starts the main
 * activity as a launcher. It then clears started services and broadcasts so that each test sees
 * only its own. signIn and buy play the screens the activity starts for result, in the order it
 * starts them. toDataService and logged read what reached the data service and the
 * PurchaseActivity log. The tests cover the update check at start, restoring owned purchases,
 * buying a plugin and price lookup.
 */
package com.cyderix.obd.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hms.iap.IapClient;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Update check, restore purchases, buying a plugin and prices through the HMS stand-ins. */
@RunWith(AppTestRunner.class)
public class HmsPurchasesTest {
    private MotordataELM activity;
    private ShadowApplication app;

    @Before
    public void setUp() {
        IapClient.clear();
        DataService.loadCnr = 0;
        Robolectric.buildService(DataService.class).create();
        activity = Host.startMain(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        app = shadowOf(RuntimeEnvironment.getApplication());
        app.clearStartedServices();
        app.clearBroadcastIntents();
    }

    // Plays the sign-in screen started for requestCode; openId null is a failed sign-in.
    private void signIn(int requestCode, String openId) {
        // Takes the next screen started for result, so calls must follow the order in which the
        // activity starts them.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, screen.requestCode);
        // The result is RESULT_OK either way; null data carries no open id and counts as a failed
        // sign-in.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK,
                openId == null ? null : new Intent().putExtra(HuaweiIdAuthManager.EXTRA_OPEN_ID, openId));
    }

    // The message that reached DataService, or null if nothing did.
    private String toDataService() {
        // Each call consumes one started-service intent.
        Intent intent = app.getNextStartedService();
        return intent == null ? null : intent.getStringExtra(DataService.EXTRA_STRING);
    }

    private boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PurchaseActivity")) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void updateCheckRunsOnStart() {
        // Logged while the activity starts, so setUp alone triggers it.
        assertTrue(logged("onUpdateInfo status: 3, rtnCode: -1"));
    }

    @Test
    public void restorePurchases() throws Exception {
        // Both owned items fail signature verification and are logged. The restore still asks the
        // data service for getExtensions and broadcasts the success message.
        IapClient.addOwnedPurchase("toyota.data", "{\"productId\":\"toyota.data\"}", "s1");
        IapClient.addOwnedPurchase("bmw.data", "{\"productId\":\"bmw.data\"}", "s2");
        DataService.MDCore.startQueryingInventory();
        // Sign-in for a restore uses request code 102, and its open id prefixes developer payloads
        // as openId:text.
        signIn(102, "user-1");
        assertEquals("user-1:x", DataService.MDCore.generateDeveloperPayload("x"));
        assertTrue(logged("verification FAILED for sku toyota.data"));
        assertTrue(logged("verification FAILED for sku bmw.data"));
        assertEquals("{\"Name\":\"getExtensions\",\"Params\":{}}", toDataService());
        Intent restored = app.getBroadcastIntents().get(0);
        assertEquals("com.motordatah.service.data", restored.getAction());
        assertEquals(MotordataCore.QUERY_INVENTORY_WAS_SUCCESSFUL, new JSONObject(
                restored.getStringExtra("extra.string")).getJSONObject("Params").getString("Message"));

        app.clearBroadcastIntents();
        // A failed sign-in shows the account toast and sends nothing to the service or as a
        // broadcast.
        DataService.MDCore.startQueryingInventory();
        signIn(102, null);
        assertEquals(MotordataCore.GOOGLE_ACCOUNT_IS_REQUIRED, ShadowToast.getTextOfLatestToast());
        assertNull(toDataService());
        assertTrue(app.getBroadcastIntents().isEmpty());
    }

    // Buys Toyota (core id 0) and plays the payment screen with the given result; the complaint.
    private String buy(Intent result) {
        // Core id 0 leads to the product id checked below. Sign-in here uses request code 0, and
        // the payment screen uses 4001.
        DataService.MDCore.showAuthentificationDialog(0);
        signIn(0, "user-2");
        ShadowActivity.IntentForResult pay = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4001, pay.requestCode);
        assertEquals("toyota.data", pay.intent.getStringExtra("productId"));
        // The payload is the open id and the product id joined by a colon.
        assertEquals("user-2:toyota.data", pay.intent.getStringExtra("developerPayload"));
        shadowOf(activity).receiveResult(pay.intent, Activity.RESULT_OK, result);
        // null only while no alert has been shown in the test, as in the first call.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static Intent code(int returnCode) {
        return new Intent().putExtra(IapClient.EXTRA_RETURN_CODE, returnCode);
    }

    @Test
    public void buyPlugin() {
        // No result data shows no alert, and each return code picks an error message. Code 0 with
        // a forged signature is refused, so nothing is activated or sent to the data service.
        assertNull(buy(null));
        assertEquals("Error: You are not signed in with a HUAWEI ID", buy(code(60003)));
        assertEquals("Error: In-app purchases are not supported in your country or region", buy(code(60051)));
        assertTrue(buy(code(60005)).startsWith("Error: " + MotordataCore.ERROR_PURCHASING));
        assertEquals("Error: " + MotordataCore.VERIFICATION_FAILED, buy(code(0)
                .putExtra(IapClient.EXTRA_PURCHASE_DATA, "{\"productId\":\"toyota.data\"}")
                .putExtra(IapClient.EXTRA_SIGNATURE, "forged")));
        assertNull(toDataService());
        for (Intent broadcast : app.getBroadcastIntents()) {
            assertFalse(String.valueOf(broadcast.getStringExtra("extra.string")).contains("activated"));
        }
    }

    @Test
    public void pricesGoToDataService() throws Exception {
        // The price found is passed on inside Params.prices as a JSON string keyed by product id.
        IapClient.addProduct("bmw.data", "4.99 EUR");
        DataService.MDCore.startQueryingPrices(50);
        JSONObject message = new JSONObject(toDataService());
        assertEquals("refreshPrices", message.getString("Name"));
        assertEquals("4.99 EUR", new JSONObject(message.getJSONObject("Params").getString("prices"))
                .getString("bmw.data"));
    }
}
