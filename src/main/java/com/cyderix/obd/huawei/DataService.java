/*
 * Receives strings from the interface in intents and hands each one to a single static
 * MotordataCore, created only when the first DataService instance is created. Output goes back out
 * as broadcasts on ACTION_MOTORDATA_SERVICE_DATA, which InterfaceMessage can mark as keyed parts.
 * The class also shows toasts, a status notification and a purchase notification, and asks for
 * Bluetooth to be enabled. The notification manager is a static field that only the show methods
 * assign, so one of them must run before createNotificationChannel or either hide method.
 */
package com.cyderix.obd.huawei;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class DataService extends IntentService {
    private final String TAG = "service.motordatahobd";

    // Действия, предусмотренные для выполнения службой
    public static final String ACTION_MOTORDATA_INTERFACE_DATA = "com.motordatah.interface.data";
    /**
     * Action of every broadcast this service sends, including the one fired when the purchase
     * notification is tapped.
     */
    public static final String ACTION_MOTORDATA_SERVICE_DATA = "com.motordatah.service.data";
    public static final String ACTION_PURCHASE = "purchase";
    public final static String DEFAULT_NOTIFICATION_CHANNEL_ID = "defnotifchnl";

    // Переменная для определения блока Extra в переданном интенте
    public static final String EXTRA_STRING = "extra.string";

    /**
     * Fixed notification ids: a new notification with the same id replaces the one already shown
     * instead of adding another.
     */
    public static final int ID_NOTIFY = 101;
    public static final int ID_PURCHASE_NOTIFY = 102;

    /**
     * Static, so one core outlives each IntentService instance that the system destroys and
     * recreates.
     */
    public static MotordataCore MDCore;

    /**
     * Counts onCreate calls across all instances; only the call that finds it at 0 builds the
     * core.
     */
    public static int loadCnr = 0;

    /**
     * Assigned in showStatusBarNotification and showPurchaseNotification; null until one of them
     * has run.
     */
    public static NotificationManager manager;

    /**
     * Set by showPurchaseNotification from the plugin index it is given.
     */
    public static String PluginName;
    public static int PluginIndex = 0;

    public DataService() {
        super("Data");
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Later instances skip this block, so MDCore.DS keeps referring to the instance that
        // created the core.
        if (loadCnr == 0) {
            MDCore = new MotordataCore();
            MDCore.DS = this;
            MDCore.InitCoreThread(this.getApplicationContext(), this);
        }
        loadCnr++;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Проверка интента на совпадение с переменной для передачи строки извне в приложение.
        if (ACTION_MOTORDATA_INTERFACE_DATA.equals(intent.getAction())) {
            // IntentService runs this on its single worker thread, so messages reach the core one
            // at a time and in arrival order.
            String msg = intent.getStringExtra(EXTRA_STRING);
            Log.d(TAG, "...Строка из Интерфейса: " + msg + "...");
            MDCore.InterfaceMsgReceiver(msg);
        }

    }

    /**
     * The caption is appended after " - " (msg "A", vcaptn "B" shows "A - B"); vdur is used as the
     * Toast duration.
     */
    public void toastMessage(String msg, String vcaptn, int vcolor, int vdur) {
        Toast.makeText(getBaseContext(), msg + " - " + vcaptn, vdur).show();
    }

    public void createNotificationChannel() {
        // Channels exist only from API 26. This runs on every show, and registering an existing id
        // again does not reset the user's settings for that channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(DEFAULT_NOTIFICATION_CHANNEL_ID, "Notifications",
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setShowBadge(false);
            manager.createNotificationChannel(notificationChannel);
        }
    }

    public void showStatusBarNotification(String header, String text, String counter, int pic) {

        manager = (NotificationManager) this.
                getSystemService(NOTIFICATION_SERVICE);

        Notification.Builder mBuilder;

        createNotificationChannel();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mBuilder = new Notification.Builder(this, DEFAULT_NOTIFICATION_CHANNEL_ID);
        else
            mBuilder = new Notification.Builder(this);

        mBuilder.setSmallIcon(android.R.drawable.ic_notification_overlay);
        mBuilder.setContentTitle(header);
        mBuilder.setContentText(text);
        mBuilder.setAutoCancel(true);

        // Tapping the notification opens MotordataELM. Request code 0 with FLAG_UPDATE_CURRENT
        // reuses one PendingIntent across calls and updates it.
        Intent intent = new Intent(this, MotordataELM.class);

        //контекст, номер кода, интент, флаги
        PendingIntent contentIntent = PendingIntent.getActivity(this.getApplicationContext(),
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(contentIntent);

        manager.notify(ID_NOTIFY, mBuilder.getNotification());
        Log.d(TAG, header + " " + text + "... showStatusBarNotification ...");
    }

    /**
     * Needs manager to have been set by an earlier show call.
     */
    public void hideStatusBarNotification() {

        manager.cancel(ID_NOTIFY); //удаляет уведомление
    }

    public void showPurchaseNotification(String header, String text, String counter, int pluginIndex) {

        manager = (NotificationManager) this.
                getSystemService(NOTIFICATION_SERVICE);

        String jsonString = null;
        JSONObject jsonParam = new JSONObject();
        JSONObject msg = new JSONObject();

        // Builds {"Name":"showPage","Params":{"sysname":"Plugins"}}. If this throws, jsonString
        // stays null and the broadcast carries a null extra.
        try {

            jsonParam.put("sysname", "Plugins");
            msg.put("Name", "showPage");
            msg.put("Params", jsonParam);

            jsonString = msg.toString();

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // Tapping this notification broadcasts the showPage JSON on the same action the service
        // uses for its own output.
        Intent intent = new Intent(ACTION_MOTORDATA_SERVICE_DATA);
        intent.putExtra(DataService.EXTRA_STRING, jsonString);

        PendingIntent broadcastNotify = PendingIntent.getBroadcast(this.getApplicationContext(), 0, intent, 0);

        Notification.Builder mBuilder;

        createNotificationChannel();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mBuilder = new Notification.Builder(this, DEFAULT_NOTIFICATION_CHANNEL_ID);
        else
            mBuilder = new Notification.Builder(this);

        mBuilder.setSmallIcon(android.R.drawable.ic_notification_overlay);
        mBuilder.setContentTitle(header);
        mBuilder.setContentText(text);
        mBuilder.setAutoCancel(true);

        mBuilder.setContentIntent(broadcastNotify);

        // An unlisted index leaves PluginName unchanged, but PluginIndex is always updated.
        switch (pluginIndex) {
            // Example: pluginIndex 3 sets PluginName to "Honda" and PluginIndex to 3.
            case 49: PluginName = "Renault"; break;
            case 3: PluginName = "Honda"; break;
            case 36: PluginName = "Mitsubishi"; break;
            case 2: PluginName = "Nissan"; break;
            case 4: PluginName = "Subaru"; break;
            case 0: PluginName = "Toyota"; break;
            case 1: PluginName = "ToyotaHybrid"; break;
            case 50: PluginName = "BMW"; break;
        }
        PluginIndex = pluginIndex;

        manager.notify(ID_PURCHASE_NOTIFY, mBuilder.build());
        Log.d(TAG, "... showPurchaseNotification ...");
    }

    public void hidePurchaseNotification() {

        manager.cancel(ID_PURCHASE_NOTIFY); //удаляет уведомление
    }

    public void btAdapterRequestEnable() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // MotordataCore.MainActivity must be set. The answer comes back to that activity with
        // request code ENABLE_BT_REQUEST_CODE.
        MotordataCore.MainActivity.startActivityForResult(enableBtIntent, MotordataELM.ENABLE_BT_REQUEST_CODE);
    }

    /**
     * Sends one message to the interface as a broadcast. A non-blank pKey marks it as one keyed
     * part, and a nonzero isLastPart such as 1 sets extra.isLastPart to true. A null or blank key
     * sends only the string, with no part extras.
     */
    public void InterfaceMessage(String pMsg, String pKey, int isLastPart) {
        Log.d(TAG, "...Сообщение из Pascal части: " + pMsg + "...");
        Log.d(TAG, "...Сообщение из Pascal части: " + pKey + "...");
        Intent brdIntent = new Intent(ACTION_MOTORDATA_SERVICE_DATA);
        if (pKey != null && !pKey.trim().isEmpty()) {
            Log.d(TAG, "...Сообщение из Pascal части: Key<>");
            brdIntent.putExtra("extra.intentHasBeenSentInParts", true);
            brdIntent.putExtra("extra.isLastPart", isLastPart != 0);
            brdIntent.putExtra("extra.key", pKey);
        }
        brdIntent.putExtra(DataService.EXTRA_STRING, pMsg);
        sendBroadcast(brdIntent);
    }

}
