/*
 * Hosts the app's Cordova WebView and connects it to HMS services: account sign-in, in-app
 * purchases, app update checks and Wi-Fi Direct setup, plus a separate mode that exports the
 * device log by email and closes. On a normal launch, onCreate loads the page, publishes this
 * activity and the Wi-Fi managers through static fields of MotordataCore, starts an update check
 * and creates the purchase helper. A purchase or inventory refresh starts with showAccountPicker,
 * whose sign-in result comes back to onActivityResult under a request code; that code is matched
 * against INVENTORY_REQUEST or an SKUConstants coreId, and the flow continues in
 * startRefreshInventory or startPayment. Results reach the web side as JSON messages shaped
 * {"Name": ..., "Params": {...}}, sent either to DataService as a service intent or as a
 * broadcast.
 */
package com.cyderix.obd.huawei;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.jos.JosApps;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;
import com.cyderix.obd.huawei.iap.HMSInAppPurchases;
import com.cyderix.obd.huawei.iap.IapCallbackContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MotordataELM extends CordovaActivity {
    /**
     * Log tag for every log line in this class, including those written by the nested
     * UpdateCallBack.
     */
    static final String TAG = "PurchaseActivity";
    /**
     * Set only on the normal onCreate path, so it stays null when the activity was started just to
     * export the log.
     */
    public static String PACKAGE_NAME;

    //объявление объекта
    private HMSInAppPurchases mHMSInAppPurchases = null;


    /**
     * These request codes must differ from every SKUConstants coreId (0 to 57): onActivityResult
     * handles INVENTORY_REQUEST and ENABLE_BT_REQUEST_CODE as switch cases first and treats any
     * other code as a possible SKU sign-in, so an SKU whose coreId equalled one of them could
     * never reach the purchase path.
     */
    static final int PURCHASE_REQUEST = 101;
    // (arbitrary) request code for the purchase flow, that must be unique
    static final int INVENTORY_REQUEST = 102;
    // (arbitrary) request code for query Inventory flow, that must be unique

    static final int ENABLE_BT_REQUEST_CODE = 200;

    String Msg;

    /**
     * Path of the app-private "Motordata" directory, assigned in onCreate.
     */
    public static String debugDir;

    /**
     * Assigned in onCreate; clearLogcat and sendLogcatLog compute their own local copy under the
     * same name, so they work even when this static has not been set yet.
     */
    public static String filesDirInternal;

    /**
     * The exported log is written to <filesDir>/Debug/logcat.txt, and the same file name ends the
     * content URI that sendLogcatLog attaches.
     */
    static final String logcatFileName = "logcat.txt";

    static final String logsDir = "Debug";

    TextView txtPluginInfo;

    String base64EncodedPublicKey = "CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE";

    /**
     * Streams src into dst in 1 KB chunks until read reports end of stream; the nested try/finally
     * closes the output before the input, and still closes the input if opening dst throws.
     */
    private static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Runs on every normal start and removes a previous log export; it does nothing when the Debug
     * directory or the file is missing, and it ignores the result of delete.
     */
    private void clearLogcat() {
        final String filesDirInternal = this.getFilesDir().getPath();
        String logsDirName = filesDirInternal + "/" + logsDir;

        File directory = new File(logsDirName);
        if (directory.exists()) {
            String logcatLogFileName = logsDirName + "/" + logcatFileName;

            File logFile = new File(logcatLogFileName);
            if (logFile.exists()) {
                logFile.delete();
            }
        }
    }

    /**
     * Dumps the log to Debug/logcat.txt, then opens a chooser for an ACTION_SEND_MULTIPLE mail
     * intent whose subject carries the app version, whose body is device info as JSON, and whose
     * attachment is the dump as a content URI. finishAffinity at the end closes the task in every
     * case, including after an IOException, so this mode never shows the WebView.
     */
    private void sendLogcatLog() {
        try {
            final String filesDirInternal = this.getFilesDir().getPath();
            String logsDirName = filesDirInternal + "/" + logsDir;

            File directory = new File(logsDirName);
            // mkdir creates only the last level; the files directory returned by getFilesDir
            // already exists.
            if (!directory.exists()) {
                directory.mkdir();
            }

            String logcatLogFileName = logsDirName + "/" + logcatFileName;

            File logFile = new File(logcatLogFileName);
            // Removes the previous dump before the new one is written.
            if (logFile.exists()) {
                logFile.delete();
            }

            // logcat's -d option dumps the current buffer and exits instead of streaming, so the
            // process ends by itself.
            java.lang.Process process = java.lang.Runtime.getRuntime().exec("logcat -d -f" + logsDirName + "/" + logcatFileName);
            // Process.waitFor with a timeout exists only from API 26, so on older systems the
            // chooser opens without waiting for the dump; on newer ones the wait is capped at 3
            // seconds.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                process.waitFor(3, TimeUnit.SECONDS);
            }

            final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("text/html");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "logs@vendor.example"});
            // Stays empty if the package lookup fails; with versionName V the subject becomes
            // "Logcat V HGA", and without a version it is "Logcat HGA".
            String version = "";
            try {
                PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                version = " " + packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            intent.putExtra(Intent.EXTRA_SUBJECT, "Logcat" + version + " HGA");
            // The body looks like {"DEVICE":..., "MODEL":..., "PRODUCT":...}; if building it
            // throws, the mail is sent with no body text.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("DEVICE", android.os.Build.DEVICE);
                jsonObject.put("MODEL", android.os.Build.MODEL);
                jsonObject.put("PRODUCT", android.os.Build.PRODUCT);
                intent.putExtra(Intent.EXTRA_TEXT, jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ArrayList<Uri> uris = new ArrayList<Uri>();
            // The attachment is addressed through the app's file provider authority with the path
            // logs/logcat.txt rather than as a file path, so the receiving mail app reads it
            // through that provider.
            uris.add(Uri.parse("content://com.cyderix.obd.huawei.fileprovider"
                    + "/logs"
                    + "/" + logcatFileName));
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(Intent.createChooser(intent, "Send Email"));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        finishAffinity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An intent with this action runs only the log export; the WebView is not loaded and the
        // MotordataCore fields are left untouched.
        if ("com.cyderix.obd.huawei.intent.action.sendLogcat".equals(getIntent().getAction())) {
            sendLogcatLog();
        } else {
            clearLogcat();

            PACKAGE_NAME = getApplicationContext().getPackageName();

            Log.d("Create","onCreate");

            // getDir creates the directory if it does not exist yet.
            File folder = this.getDir("Motordata", MODE_PRIVATE);
            debugDir = folder.getPath();
            Log.d(TAG, "...\u041f\u0443\u0442\u044c \u043a \u0432\u043d\u0443\u0442\u0440\u0435\u043d\u043d\u0435\u043c\u0443 \u0445\u0440\u0430\u043d\u0438\u043b\u0438\u0449\u0443: "+debugDir+"...");
            // The static is filled here for other code; the log-file methods in this class compute
            // the path themselves.
            filesDirInternal = this.getFilesDir().getPath();
            Log.d(TAG, "...log files: "+filesDirInternal+"...");

            // Включение аппаратного ускорения

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Acceleration is controlled by marker files in the app's data directory: if
                // hardware_accelerated_manual exists, the window is accelerated only when
                // hardware_accelerated_on also exists; otherwise acceleration is switched on for
                // API 16 and above.
                PackageManager pm = this.getPackageManager();
                String name = this.getPackageName();
                try {
                    PackageInfo p = pm.getPackageInfo(name, 0);
                    String appFile = p.applicationInfo.dataDir;
                    Log.d("hardwareaccel", appFile);

                    File checkFile = new File(appFile + "/hardware_accelerated_manual"); // Ручное включение
                    if (checkFile.isFile()) {
                        Log.d("hardwareaccel", "manual");
                        checkFile = new File(appFile + "/hardware_accelerated_on"); // Явное включение
                        if (checkFile.isFile()) {
                            Log.d("hardwareaccel", "manual_on");
                            this.getWindow().setFlags(
                                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED); // Включение
                        }
                    } else {
                        Log.d("hardwareaccel", "auto");
                        // Automatic mode: below API 16 the window flag is left unset even though
                        // the outer check allows API 11 and above.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            Log.d("hardwareaccel", "auto_on");
                            this.getWindow().setFlags(
                                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED); // Включение
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // A failed package lookup only logs a warning and leaves the window
                    // unaccelerated; start-up continues.
                    Log.w("hardwareaccel", "Error Package name not found ",
                            e);
                }
            }

                    // Sends {"Name":"showPage","Params":{"sysname":"Plugins"}} on the
                    // com.motordatah.service.data broadcast right after loading the page; if
                    // building the JSON fails, the extra is sent as null.
                    if ("purchase".equals(getIntent().getAction())) { // показ окна покупок
            loadUrl(launchUrl);
            String jsonString = null;
            JSONObject json = new JSONObject();
            JSONObject jsonParam = new JSONObject();
            try {
                jsonParam.put("sysname", "Plugins");
                json.put("Name", "showPage");
                json.put("Params", jsonParam);
                jsonString = json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent();
            intent.setAction("com.motordatah.service.data");
            intent.putExtra("extra.string", jsonString);
            this.sendBroadcast(intent);
        }
        else {
            // Инициализация WebView
            loadUrl(launchUrl);
        }

        // Sets the MainActivity property
        MotordataCore.MainActivity = this;
        // Sets the interfaceState property
        MotordataCore.interfaceState = true;

        Log.d(TAG, "Creating IAB helper.");

        // Проверка обновления
        checkUpdate();

        // The helper is created after checkUpdate, so purchase methods called before this point
        // return without doing anything.
        mHMSInAppPurchases = new HMSInAppPurchases(this);

        // Must run on the normal path before any code reads MotordataCore.wifiManager,
        // wifiP2pManager or wifiChannel.
        initializeWiFi();

        Log.d(TAG, "DSmanager 1");
        // Removes the DataService notification when that service has already set up its manager;
        // if not, nothing is cancelled.
        if (DataService.manager != null)
        {
            DataService.manager.cancel(DataService.ID_NOTIFY);
            Log.d(TAG, "DSmanager 2");
        }
        Log.d(TAG, "DSmanager 3");

        }
    }

    /**
     * Stores the Wi-Fi and Wi-Fi Direct managers in MotordataCore statics and opens a Wi-Fi Direct
     * channel on the main looper with no channel listener.
     */
    public void initializeWiFi() {
        MotordataCore.wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        MotordataCore.wifiP2pManager = (WifiP2pManager) getApplicationContext().getSystemService(Context.WIFI_P2P_SERVICE);
        MotordataCore.wifiChannel = MotordataCore.wifiP2pManager.initialize(this, getMainLooper(), null);
    }

    /**
     * Marks the interface as gone before the Cordova teardown, so code that reads
     * MotordataCore.interfaceState sees false from here on.
     */
    @Override
    public void onDestroy() {
        // Sets the interfaceState property
        MotordataCore.interfaceState = false;

        Log.d(TAG, "Destroying helper.");
        super.onDestroy();
    }

    // обновление покупок
    private void startRefreshInventory() {

        // Chains two asynchronous calls, isEnvReady and then obtainOwnedPurchases. isEnvReady's
        // error callback is not overridden here, so this method shows no complaint of its own when
        // the environment is not ready.
        if(mHMSInAppPurchases == null)
            return;

        //проверка готовности платежного робота
        mHMSInAppPurchases.isEnvReady(new IapCallbackContext() {
                @Override
                public void success(JSONObject result) {
                    //получение списка покупок с подписями
                    mHMSInAppPurchases.obtainOwnedPurchases(new IapCallbackContext() {
                        public void success(JSONObject result) {

                            try {
                                // The three arrays are parallel: the item at index i has its
                                // purchase data and signature at the same index. The loop is
                                // bounded by itemList, so a shorter datas or signature array
                                // raises JSONException, which skips the remaining checks but still
                                // lets the refresh below run.
                                JSONArray datas = (JSONArray)result.getJSONArray("inAppPurchaseDataList");
                                JSONArray signature = (JSONArray)result.getJSONArray("inAppSignature");
                                JSONArray itemList = (JSONArray)result.getJSONArray("itemList");

                                for (int i = 0; i < itemList.length(); i++) {
                                    String sku = itemList.getString(i);
                                    String purchaseData = datas.getString(i);
                                    String pSignature = signature.getString(i);

                                    // A failed signature check is only logged; the item is neither
                                    // skipped nor removed from what DataService refreshes.
                                    if (!DataService.MDCore.verifyPurchase(purchaseData, pSignature)) {
                                        Log.e(TAG, "Purchase signature verification FAILED for sku " + sku);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // A null price makes refreshInventoryState send getExtensions with
                            // empty Params.
                            refreshInventoryState(null);

                            Log.d(TAG, "Query inventory was successful.");
                            getUserConfirmation(MotordataCore.QUERY_INVENTORY_WAS_SUCCESSFUL, null, null, null);
                        }
                        // Shows the error to the user before the default error handling in
                        // IapCallbackContext runs.
                        public void error(JSONObject error) {
                            complain(MotordataCore.FAILED_TO_QUERY_INVENTORY + error.toString());
                            super.error(error);
                        }
                    });
                }
            });
    }

    // Initiate purchase process.
    private void startPayment(final String sku, final String payload) {

        // Checks the environment first, then creates a purchase intent for the sku with the
        // developer payload and handles the result by its returnCode.
        if(mHMSInAppPurchases == null)
            return;

        mHMSInAppPurchases.isEnvReady(new IapCallbackContext() {
            @Override
            public void success(JSONObject result) {
                //создание запроса покупки с указанием идентификатора товара и полезной нагрузки
                mHMSInAppPurchases.createPurchaseIntent(sku, payload, new IapCallbackContext() {
                    public void success(JSONObject result) {

                        try {
                            // TODO как-то нужно зажигать крутилку пока не придет ответ от сервера
                            //проверка возвращаемого значения
                            int returnCode = result.getInt("returnCode");
                            // Code 0 verifies the returned data and signature locally, refreshes
                            // the inventory, then looks up the bought productId among SKUConstants
                            // to pick the message. For example, an id starting with "lights."
                            // selects LIGHTS_PLUGIN_ACTIVATED, and "%1" is replaced by the entry's
                            // display name.
                            switch (returnCode) {
                                case 0: //запуск платежного окна всё нормально.
                                    try {
                                        // TODO локально сразу просто не идеально, но для произведенной покупки проверка по списку невозможна
                                        // данный способ работает только для разовых покупок
                                        if(DataService.MDCore.verifyPurchase(
                                                result.getString("inAppPurchaseData"),
                                                result.getString("inAppDataSignature")
                                        )) {
                                            refreshInventoryState(null); // refresh inventories

                                            String purchasedProductId = new JSONObject(
                                                    result.getString("inAppPurchaseData")
                                            ).getString("productId");
                                            // If no entry has the bought productId, the inventory
                                            // is still refreshed but no confirmation is shown.
                                            for (SKUConstants i : SKUConstants.values()) {
                                                // find productId in all SKUConstants
                                                if(purchasedProductId.equals(i.getId())) {
                                                    // If it is OK - inform user
                                                    String message = i.isIndicator() ? MotordataCore.LIGHTS_PLUGIN_ACTIVATED: MotordataCore.PLUGIN_ACTIVATED;
                                                    getUserConfirmation(message.replace("%1", i.getName()), null, null, null);
                                                    break;
                                                }
                                            }
                                        } else
                                            complain(MotordataCore.VERIFICATION_FAILED);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;

                                case 60000: //во время проверки параметров произошла ошибка, которая заключается либо в неправильно уазанном идентификаторе товара или типе товаара
                                    // Code 60000 is dropped without any message to the user.
                                    break;

                                case 60003: //пользователь не вошел в систему недействительным счет
                                    // Shows the fifth '/'-separated segment (index 4) of
                                    // IAB_MESSAGES.
                                    complain(mHMSInAppPurchases.IAB_MESSAGES.split("/")[4]);
                                    break;

                                case 60051: //текущая страна или регион не Поддерживает эту функцию.
                                    // Shows the eighth '/'-separated segment (index 7) of
                                    // IAB_MESSAGES.
                                    complain(mHMSInAppPurchases.IAB_MESSAGES.split("/")[7]);
                                    break;

                                default:
                                    // Any other return code shows the whole result JSON after
                                    // ERROR_PURCHASING.
                                    complain(MotordataCore.ERROR_PURCHASING + result.toString());

                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    public void error(JSONObject error) {
                        complain(MotordataCore.ERROR_PURCHASING + error.toString());
                        super.error(error);
                    }
                });
            }
        });
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An IllegalStateException from any branch, such as reading the result of an unsuccessful
        // task, is turned into a short toast instead of crashing the activity.
        try {
            switch (requestCode) {
                case INVENTORY_REQUEST:

                    // The account's openId is saved through setGoogleAccountName before the
                    // refresh starts, so the inventory query runs with this account.
                    Task<AuthHuaweiId> result = HuaweiIdAuthManager.parseAuthResultFromIntent(data);
                    if (result.isSuccessful()) {
                        // Progress further with loading the user Inventory, passing in the account information
                        DataService.MDCore.setGoogleAccountName(result.getResult().getOpenId());
                        startRefreshInventory();

                    } else {
                        Toast.makeText(this, MotordataCore.GOOGLE_ACCOUNT_IS_REQUIRED, Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "sign in failed : " +
                                ((ApiException) result.getException()).getStatusCode());
                    }
                    break;

                case ENABLE_BT_REQUEST_CODE:
                    // RESULT_OK records that the adapter is on; with autoConnect set, it also
                    // starts DataService with {"Name":"InterfaceEnter","Params":{}}.
                    if (resultCode == RESULT_OK) {
                        MotordataCore.btAdapterState = true;
                        if (MotordataCore.autoConnect) {
                            //Start DataService
                            JSONObject jsonParam = new JSONObject();
                            JSONObject json = new JSONObject();
                            String jsonString = null;
                            try {
                                json.put("Name", "InterfaceEnter");
                                json.put("Params", jsonParam);
                                jsonString = json.toString();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Context contextMainActivityOrigin = getApplicationContext();
                            Intent intent = new Intent(contextMainActivityOrigin, DataService.class);
                            intent.setAction("com.motordatah.interface.data");
                            intent.putExtra("extra.string", jsonString);
                            contextMainActivityOrigin.startService(intent);
                        }
                    }
                    // Result codes other than OK and CANCELED leave btAdapterState as it was.
                    if (resultCode == RESULT_CANCELED) {
                        MotordataCore.btAdapterState = false;
                    }
                    break;
                default:
                    // Every code not handled above is first handed to the purchase helper, then
                    // matched against SKUConstants coreIds. For example, code 37 finds the entry
                    // with coreId 37, signs in, builds a payload for its id and calls
                    // startPayment.
                    if(mHMSInAppPurchases != null) {
                        mHMSInAppPurchases.onActivityResult(requestCode, resultCode, data);
                    }

                    boolean found = false;
                    for (SKUConstants i : SKUConstants.values()) {
                        if(i.getCoreId() == requestCode) {
                            Task<AuthHuaweiId> authHuaweiIdTask =
                                    HuaweiIdAuthManager.parseAuthResultFromIntent(data);
                            if (authHuaweiIdTask.isSuccessful()) {
                                DataService.MDCore.setGoogleAccountName(authHuaweiIdTask.getResult().getOpenId());
                                // begin the purchase of item...
                                String item_sku = i.getId();
                                // The payload is generated from the sku and passed with it, so the
                                // purchase request carries it.
                                String payload = DataService.MDCore.generateDeveloperPayload(item_sku);
                                startPayment(item_sku, payload);
                            } else {
                                Toast.makeText(this, MotordataCore.GOOGLE_ACCOUNT_IS_REQUIRED, Toast.LENGTH_SHORT).show();
                                Log.e(TAG, "sign in failed : " + ((ApiException)authHuaweiIdTask.getException()).getStatusCode());
                            }
                            found = true;
                            break;
                        }
                    }
                    // Only codes that match no coreId reach CordovaActivity; SKU sign-in results
                    // are not passed on.
                    if (!found) // pass it to parent
                        super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
        catch (IllegalStateException e) {
            Toast.makeText(this, MotordataCore.ILLEGAL_STATE_EXCEPTION, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     *
     * @param price - если price == null, то просто ненужно обновить инвентарь, а не цены
     */
    public void refreshInventoryState(JSONObject price) {

        // Builds {"Name":"getExtensions","Params":{"prices":"..."}}, where prices holds the price
        // object serialized as a string rather than a nested object; with a null price, Params is
        // empty. The message goes to DataService as a service intent with action
        // com.motordatah.interface.data.
        JSONObject json = new JSONObject();
        JSONObject jsonParam = new JSONObject();
        try {
            if(price != null)
                jsonParam.put("prices", price.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonString = null;
        try {
            json.put("Name", "getExtensions");
            json.put("Params", jsonParam);
            jsonString = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(this, DataService.class);
        intent.setAction("com.motordatah.interface.data");
        intent.putExtra("extra.string", jsonString);
        startService(intent);

    }

    public void refreshPrice(JSONObject price) {
        // Same message shape and target as refreshInventoryState, but named "refreshPrices"; a
        // null price again leaves Params empty.
        JSONObject json = new JSONObject();
        JSONObject jsonParam = new JSONObject();
        if(price != null)
            try {
                jsonParam.put("prices", price.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        String jsonString = null;
        try {
            json.put("Name", "refreshPrices");
            json.put("Params", jsonParam);
            jsonString = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(this, DataService.class);
        intent.setAction("com.motordatah.interface.data");
        intent.putExtra("extra.string", jsonString);
        super.startService(intent);
    }

    public void getUserConfirmation(String msg, String dType, String functionName, JSONObject functionParams)
    {
        // Only non-null arguments become keys in Params. For example, getUserConfirmation("text",
        // null, null, null) broadcasts {"Name":"Information","Params":{"Message":"text"}}.
        // functionParams is nested as an object under JO_ifYesFunctionParams.
        JSONObject json = new JSONObject();
        JSONObject jsonParam = new JSONObject();
        String jsonString = null;

        try {
            if(msg != null)
                jsonParam.put("Message", msg);
            if(dType != null)
                jsonParam.put("dialogType", dType);
            if(functionName != null)
                jsonParam.put("ifYesFunctionName", functionName);
            if(functionParams != null)
                jsonParam.put("JO_ifYesFunctionParams", functionParams);

            json.put("Name", "Information");
            json.put("Params", jsonParam);
            jsonString = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent("com.motordatah.service.data");
        intent.putExtra("extra.string", jsonString);
        this.sendBroadcast(intent);
    }

    public void showAccountPicker(int REQUEST_CODE) {

        // After the environment check, starts HMS account sign-in that asks for the account ID.
        // The result returns to onActivityResult under REQUEST_CODE, where INVENTORY_REQUEST and
        // SKUConstants coreIds are handled.
        if(mHMSInAppPurchases == null)
            return;

        mHMSInAppPurchases.isEnvReady(new IapCallbackContext() {
            @Override
            public void success(JSONObject result) {
                HuaweiIdAuthParams authParams = new HuaweiIdAuthParamsHelper().setId().createParams();
                HuaweiIdAuthService service = HuaweiIdAuthManager.getService(MotordataELM.this, authParams);
                MotordataELM.this.startActivityForResult(service.getSignInIntent(), REQUEST_CODE);
            }
            // An environment failure shows the inventory-query failure text, whatever the caller's
            // purpose was.
            public void error(JSONObject error) {
                complain(MotordataCore.FAILED_TO_QUERY_INVENTORY + error.toString());
                super.error(error);
            }
        });
    }

    /**
     * Writes the message to the error log between "***" markers and shows it in a dialog prefixed
     * with "Error: ".
     */
    void complain(String message) {
        Log.e(TAG, "*** Error: " + message + " ***");
        alert("Error: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        // The neutral button has no listener, so pressing OK only dismisses the dialog.
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    public void getPricesDev(String sku) throws RemoteException, JSONException {
        ArrayList<String> skuList = new ArrayList<String> ();
        skuList.add(sku);
    }

    public void getPrices(int ID){
        // coreIds are unique, so at most one price query is made; an ID that matches no entry
        // sends nothing.
        if(mHMSInAppPurchases == null)
            return;

        for (SKUConstants i : SKUConstants.values())
            if(i.getCoreId() == ID) {
                // Only success is overridden here, so a failed product query leaves the prices in
                // the WebView unchanged.
                mHMSInAppPurchases.obtainProductInfo(i.getId(), new IapCallbackContext() {
                    @Override
                    public void success(JSONObject result) {
                        Log.i(TAG, "obtainProductInfo success");
                        // Fill in map from SKUs to price
                        JSONObject skuPrice = new JSONObject();
                        try {
                            JSONArray productInfoList = result.getJSONArray("productInfoList");
                            for(int i = 0; i < productInfoList.length(); i++) {
                                JSONObject skuDetail = productInfoList.getJSONObject(i);
                                // Builds a map from product id to display price, such as
                                // {"<productId>":"<price>"}, and passes all of it to refreshPrice
                                // in one message.
                                skuPrice.put(skuDetail.getString("productId"), skuDetail.getString("price"));
                            }
                            // refresh price in WebView
                            refreshPrice(skuPrice);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
    }

    //проверка обновлений
    public  void checkUpdate() {
        // The callback keeps a reference to this activity so that it can show a toast when an
        // update is found.
        UpdateCallBack callback = new UpdateCallBack(this);
        JosApps.getAppUpdateClient(this).checkAppUpdate(this, callback);
    }

    //возврат обратно
    private static class UpdateCallBack implements CheckUpdateCallBack {
        /**
         * Held so that onUpdateInfo can use the activity as the toast's Context.
         */
        private MotordataELM apiActivity;

        private UpdateCallBack(MotordataELM apiActivity) {
            this.apiActivity = apiActivity;
        }

        @Override
        public void onUpdateInfo(Intent intent) {
            if (intent != null) {
                // Missing status and failcause extras read as -1; a toast appears only when the
                // extra holds an ApkUpgradeInfo, and every result is logged.
                int status = intent.getIntExtra("status", -1);
                int rtnCode = intent.getIntExtra("failcause", -1);
                String rtnMessage = intent.getStringExtra("failreason");
                Serializable info = intent.getSerializableExtra("updatesdk_update_info");
                if (info instanceof ApkUpgradeInfo) {
                    try {
                        Toast.makeText(this.apiActivity, "There is a new update", Toast.LENGTH_SHORT).show();
                        Log.i(TAG, "checkUpdatePop success");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.i(TAG, "onUpdateInfo status: " + status + ", rtnCode: " + rtnCode + ", rtnMessage: " + rtnMessage);
            }

        }

        /**
         * Store-related callbacks are left empty, so market install info and store errors are
         * ignored.
         */
        @Override

        public void onMarketInstallInfo(Intent intent) {
        }

        @Override
        public void onMarketStoreError(int i) {
        }

        @Override
        public void onUpdateStoreError(int i) {
        }
    }

    /**
     * doInBackground treats its first argument as a coreId, finds the matching entry and passes
     * its id to getPricesDev. Any exception, including a call with no arguments, is swallowed and
     * the task returns null.
     */
    class GetPriceAsinc extends AsyncTask<Integer, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Integer... productID) {
            try {
                for (SKUConstants i : SKUConstants.values())
                    if(productID[0] == i.getCoreId()) {
                        getPricesDev(i.getId());
                        break;
                    }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    //Перечисление
    public enum SKUConstants {

        /*
        Идентификатор
        Ид мануфактуры
        Название декодера
         */
        SKU_TOYOTA("toyota.data", 0, "Toyota (Lexus)"),
        SKU_TOYOTA_HYBRID("toyota.hybrid.data", 1, "Toyota (Lexus) + Hybrid"),
        SKU_NISSAN("nissan.data", 2, "Nissan"),
        SKU_HONDA("honda.data", 3, "Honda"),
        SKU_SUBARU("subaru.data", 4, "Subaru"),
        SKU_MAZDA("mazda.data", 5, "Mazda"),
        SKU_LIGHTS_TOYOTA("lights.toyota.data", 6, "Toyota"),
        SKU_LIGHTS_NISSAN("lights.nissan.data", 7, "Nissan"),
        SKU_LIGHTS_KIA("lights.kia.data", 8, "Kia"),
        SKU_LIGHTS_HYUNDAI("lights.hyundai.data", 9, "Hyundai"),
        SKU_LIGHTS_MITSUBISHI("lights.mitsubishi.data", 10, "Mitsubishi"),
        SKU_LIGHTS_RENAULT("lights.renault.data", 11, "Renault"),
        SKU_LIGHTS_GREATWALL("lights.greatwallhaval.data", 12, "Great Wall, Haval"),
        SKU_LIGHTS_HONDA("lights.honda.data", 13, "Honda"),
        SKU_LIGHTS_ACURA("lights.acura.data", 14, "Acura"),
        SKU_LIGHTS_SUBARU("lights.subaru.data", 15, "Subaru"),
        SKU_LIGHTS_CHEVROLET("lights.chevrolet.data", 16, "Chevrolet"),
        SKU_LIGHTS_DAEWOO("lights.daewoo.data", 17, "Daewoo"),
        SKU_LIGHTS_MAZDA("lights.mazda.data", 18, "Mazda"),
        SKU_LIGHTS_PEUGEOT("lights.peugeot.data", 19, "Peugeot"),
        SKU_LIGHTS_CITROEN("lights.citroen.data", 20, "Citroen"),
        SKU_LIGHTS_LADA("lights.lada.data", 21, "Lada"),
        SKU_LIGHTS_FORD("lights.ford.data", 22, "Ford"),
        SKU_LIGHTS_AUDI("lights.audi.data", 23, "Audi"),
        SKU_LIGHTS_SEAT("lights.seat.data", 24, "Seat"),
        SKU_LIGHTS_VOLKSWAGEN("lights.volkswagen.data", 25, "Volkswagen"),
        SKU_LIGHTS_MERCEDESBENZ("lights.mercedesbenz.data", 26, "Mercedes-Benz"),
        SKU_LIGHTS_SKODA("lights.skoda.data", 27, "Skoda"),
        SKU_LIGHTS_BMW("lights.bmw.data", 28, "BMW"),
        SKU_LIGHTS_OPEL("lights.opel.data", 29, "Opel"),
        SKU_LIGHTS_SSANGYONG("lights.ssangyong.data", 30, "SsangYong"),
        SKU_LIGHTS_SUZUKI("lights.suzuki.data", 31, "Suzuki"),
        SKU_LIGHTS_VOLVO("lights.volvo.data", 32, "Volvo"),
        SKU_LIGHTS_LANDROVER("lights.landrover.data", 33, "LandRover"),
        SKU_LIGHTS_PORSCHE("lights.porsche.data", 34, "Porsche"),
        SKU_HYUNDAI("hyundai.data", 35, "Hyundai"),
        SKU_MITSUBISHI("mitsubishi.data", 36, "Mitsubishi"),
        SKU_KIA("kia.data", 37, "Kia"),
        SKU_SUZUKI("suzuki.data", 38, "Suzuki"),
        SKU_LIGHTS_CHRYSLER("lights.chrysler.data", 39, "Chrysler"),
        SKU_LIGHTS_JEEP("lights.jeep.data", 40, "Jeep"),
        SKU_LIGHTS_FIAT("lights.fiat.data", 41, "Fiat"),
        SKU_LIGHTS_VAUXHALL("lights.vauxhall.data", 42, "Vauxhall"),
        SKU_LIGHTS_BUICK("lights.buick.data", 43, "Buick"),
        SKU_LIGHTS_ALFAROMEO("lights.alfaromeo.data", 44, "AlfaRomeo"),
        SKU_LIGHTS_DACIA("lights.dacia.data", 45, "Dacia"),
        SKU_LIGHTS_GEELY("lights.geely.data", 46, "Geely"),
        SKU_LIGHTS_SCION("lights.scion.data", 47, "Scion"),
        SKU_LIGHTS_GAZ("lights.gaz.data", 48, "GAZ"),
        SKU_RENAULT("renault.data", 49, "Renault"),
        SKU_BMW("bmw.data", 50, "BMW"),
        SKU_CUSTOMIZATION("customization.data", 51, "Customization"),  // Customization should have coreID 51 
        SKU_VAZ("vaz.data", 52, "Lada"),
        SKU_FORD("ford.data", 53, "Ford"),
        SKU_UAZ("uaz.data", 54, "UAZ"),
        SKU_CHEVROLET("chevrolet.data", 55, "CHEVROLET"),
        SKU_OPEL("opel.data", 56, "OPEL"),
        SKU_DAIHATSU("daihatsu.data", 57, "DAIHATSU");


        /**
         * Product id used with the store in purchases and price queries; a "lights." prefix marks
         * an indicator set.
         */
        private final String id;
        /**
         * Unique across all entries (0 to 57, none skipped); it serves as the sign-in request code
         * and as the key in getPrices and GetPriceAsinc.
         */
        private final int coreId;
        /**
         * Display name substituted for "%1" in the activation message.
         */
        private final String name;

        SKUConstants(String id, int coreId, String name) {
            this.id = id;
            this.coreId = coreId;
            this.name = name;
        }

        public String getId() {
            return id;
        }
        public int getCoreId() {
            return coreId;
        }

        public String getName() {
            return name;
        }

        /**
         * Define which declares whether there is a light or not
         * If license name starts with "lights." - that is light
         */
        public boolean isIndicator() {
            // Decides which activation message startPayment shows after a verified purchase.
            return id.startsWith("lights.");
        }

        /**
         *Datasets, which are not correct for buying
         * defined by corresponding ID
         *
         */
        public boolean isStartedToSell() {
            // Returns false only for coreIds 3, 4 and 5: for example, coreId 4 gives false and 6
            // gives true.
            return coreId != 3 && coreId != 4 && coreId != 5;
        }
    }
}
