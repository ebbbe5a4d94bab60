/*
 * Manages the link to an OBD adapter over a Bluetooth RFCOMM socket (connectionType 1) or a TCP
 * socket over Wi-Fi (connectionType 2), and moves raw bytes over it through WriteFile and
 * ReadFile. changeConnectionSettings picks the transport, checkBTState or getBTState refresh the
 * adapter flags, and btConnect then opens the socket and fills the shared inStream, inBuf and
 * outStream fields that the read and write methods use. When I/O fails in those methods, they call
 * btDisconnect and then btConnect again. Static flags such as btAdapterState, wifiAdapterState and
 * deviceConnection are the state these steps share. Synchronized native methods from the libraries
 * loaded in the static block, plus helpers that forward to DataService and MotordataELM, cover
 * messages, purchases, storage paths and location.
 */
package com.cyderix.obd.huawei;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class MotordataCore {

    /**
     * Created on first use by getLastLocation, with DS as its argument.
     */
    private MtdLocation mtdLocation = null;
    /**
     * Must be assigned before checkBTState, InterfaceMessage, isNavigationEnabled or
     * getLastLocation run, since they dereference it without a null check.
     */
    public  DataService DS;
    /**
     * Written by checkBTState and getBTState and cleared by btTurnOff; btConnect refuses a
     * Bluetooth connection while it is false.
     */
    public  static boolean btAdapterState;
    /**
     * Set only by getBTState when connectionType is 2, so getBTState must run after switching to
     * Wi-Fi; btConnect refuses a Wi-Fi connection while it is false.
     */
    public  static boolean wifiAdapterState;
    /**
     * Holds the connect argument of the last checkBTState call that found the adapter switched
     * off.
     */
    public  static boolean autoConnect;

    /**
     * Used by showAuthentificationDialog, startQueryingInventory, startQueryingPrices and
     * getIntMotordataStorageDirectory, so it must be set before any of them is called.
     */
    public  static MotordataELM MainActivity;

    /**
     * Must be set before getBTState or btConnect run with connectionType 2, because both call it
     * without a null check.
     */
    public static WifiManager wifiManager;

    /**
     * Used together with wifiChannel by discoverPeers and wifiConnect.
     */
    public static WifiP2pManager wifiP2pManager;

    public static WifiP2pManager.Channel wifiChannel;
    
    /**
     * While true, btConnect returns success for Bluetooth without opening a socket. btDisconnect
     * waits for it to become false after closing the socket.
     */
    public  static boolean deviceConnection;
    public  static boolean interfaceState;

    private final String TAG = "service.motordatahobd";
    /**
     * Service UUID passed to createRfcommSocketToServiceRecord in btConnect1.
     */
    private final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Chosen by deviceChange. btConnect1 and btConnect2 dereference it, so btConnect checks it for
     * null before calling them.
     */
    public BluetoothDevice device = null;
    public BluetoothSocket btSocket = null;
    /**
     * Refilled with the bonded devices by getBTDeviceCount and getBTDeviceList.
     */
    private Set<BluetoothDevice> deviceSet;

    public Socket wifiSocket = null;
    /**
     * 1 selects Bluetooth and 2 selects Wi-Fi TCP. With any other value btConnect returns false
     * and leaves str untouched, btDisconnect closes nothing, and getBTState returns "Unknown".
     */
    public int connectionType = 1;
    /**
     * Default TCP endpoint for wifiInitSocket; changeConnectionSettings replaces the host and,
     * optionally, the port.
     */
    public String ipAddress = "192.168.0.10";
    public int wifiPort = 35000;

    /**
     * Replaced by peerListListener and read by wifiConnect.
     */
    private List<WifiP2pDevice> peers = new ArrayList<>();

    /**
     * Replaced on each successful btConnect. ReadFile reads only through inBuf, and WriteFile
     * writes through outStream.
     */
    public InputStream inStream;
    public BufferedInputStream inBuf;
    public OutputStream outStream;
    
    /**
     * These texts go into btConnect's str[0] or into toast messages. They are not final, so they
     * can be reassigned at run time.
     */
    public static String BLUETOOTH_IS_NOT_SUPPORTED = "Bluetooth не поддерживается";
    public static String FATAL_ERROR = "Fatal Error";
    public static String BLUETOOTH_ADAPTER_IS_SWITCHED_OFF = "Bluetooth адаптер не включен!";
    public static String WIFI_ADAPTER_IS_SWITCHED_OFF = "Wi-Fi адаптер не включен!";

    public static String CONNECTION_TO_INTERFACE_ESTABLISHED = "Соединение с устройством установлено.";
    public static String REMOTE_DEVICE = "Удалённое устройство";
    public static String REMOTE_DEVICE_IS_NOT_CHOSEN ="Удалённое устройство не выбрано";
    public static String REMOTE_DEVICE_IS_NOT_BONDED ="Удалённое устройство не спарено";
    public static String CAN_NOT_BE_OPENED = "не может быть открыто для чтения и записи. Возможно оно занято другим приложением.";
    public static String NETWORK_CONNECTION_ERROR = "Ошибка связи с устройством.";
    public static String NETWORK_CONNECTION_IS_NOT_AVAILABLE = "Подключение к Wi-Fi сети отсутствует.";
    public static String COMMUNICATION_ERROR = "Ошибка соединения. Устройство может быть занято другим приложением.";

    public static String ERROR_PURCHASING = "Error purchasing: ";
    public static String FAILED_TO_QUERY_INVENTORY = "Failed to query inventory: ";
    public static String GOOGLE_ACCOUNT_IS_REQUIRED = "This application requires a Google account.";
    public static String ILLEGAL_STATE_EXCEPTION = "Can't start purchase/restore inventory operation because another operation is in progress";
    public static String LIGHTS_PLUGIN_ACTIVATED = "Purchase successful!<BR>%1 lights plugin activated!";
    public static String PLUGIN_ACTIVATED = "Purchase successful!<BR>%1 plugin activated!";
    public static String PROBLEM_SETTING_UP_IAB = "Problem setting up in-app billing:";
    public static String QUERY_INVENTORY_WAS_SUCCESSFUL = "Восстановление покупок <BR><BR>успешно завершено";
    public static String VERIFICATION_FAILED = "Error purchasing. Authenticity verification failed.";


    //Конструктор
    public MotordataCore() {

    }

    /**
     * Calls this object's finalize method directly and only prints whatever it throws.
     */
    public void destroy() {

        try {
            this.finalize();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
    
    //Механизм конфигурации соединения ************************************************************
    public void checkBTState (boolean connect) {

        //Если Bluetooth не поддерживается, то выводится сообщение об ошибке
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, only a fatal-error toast is shown; btAdapterState and autoConnect keep
        // their old values.
        if (btAdapter == null) {
            DS.toastMessage(FATAL_ERROR, BLUETOOTH_IS_NOT_SUPPORTED, 17, 0);
        } else {

            if (btAdapter.isEnabled()){
                btAdapterState = true;
                Log.d(TAG, "...Bluetooth включен...");
            } else {
                // btAdapterState stays false until a later check sees the adapter on. DS is asked
                // to request enabling only when the caller passed connect as true.
                btAdapterState = false;
                autoConnect = connect;
                if (autoConnect)
                    DS.btAdapterRequestEnable();
            }
        }
    }

    //Механизм получения состояния адаптера *******************************************************
    public String getBTState() {

        // Reports the adapter of the current connectionType and updates the matching state flag as
        // a side effect. "Disabled" means there is no Bluetooth adapter at all.
        String ret = "Unknown";

        if (connectionType == 1) {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter == null) {
                ret = "Disabled";
            } else if (btAdapter.isEnabled()){
                ret = "On";
                btAdapterState = true;
            } else {
                ret = "Off";
                btAdapterState = false;
            }
        } else if (connectionType == 2) {
            if (wifiManager.isWifiEnabled()) {
                ret = "On";
                wifiAdapterState = true;
            } else {
                ret = "Off";
                wifiAdapterState = false;
            }
        }

        return ret;
    }
    
    //Процедура изменения Bluetooth устройства ****************************************************
    public void deviceChange(String adr) {

        // The current socket is closed before device is replaced, so an open connection never
        // belongs to a device other than the one stored.
        btDisconnect();

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null) {
            // If there is no adapter, device keeps its previous value.
            device = btAdapter.getRemoteDevice(adr);
            Log.d(TAG, "... Функция deviceChange, адрес устройства - " + adr + " ...");
        }

    }

    //Процедура получения количества Bluetooth устройств ******************************************
    public int getBTDeviceCount() {

        int ret = 0;

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        if (btAdapter == null) {
            ret = 0;
        } else {
            // Counting also closes any current connection.
            btDisconnect();

            // getBTDeviceList writes two entries per device, so the caller needs an array of twice
            // this count. It queries the bonded set again, so a pairing change between the two
            // calls can make the sizes differ.
            deviceSet = btAdapter.getBondedDevices();
            ret = deviceSet.size();
        }

        return ret;
    }

    //Процедура получения списка Bluetooth устройств **********************************************
    public void getBTDeviceList(String[] list) {

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();  //Получает Bluetooth адаптер
        if (btAdapter != null) {
            deviceSet = btAdapter.getBondedDevices();    //Получает список спаренных устройств
            // Fills list with name and address pairs in set order. With two bonded devices,
            // list[0] and list[1] hold the first name and address, and list[2] and list[3] hold
            // the second. With no adapter, list is left unchanged.
            int index = 0;
            for (BluetoothDevice dev : deviceSet) {                                   //Проверяет все спаренные устройства
                list[index] = dev.getName();    //Название устройства
                list[index + 1] = dev.getAddress();     //Адрес устройства
                index +=2;
            }
        }
    }

    private void bluetoothCancelDiscovery() {

        // Any exception, including the one from a missing adapter, is printed and ignored, so
        // connecting goes ahead anyway.
        try {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            // A running discovery scan slows connection attempts, so it is stopped before
            // btConnect tries to connect.
            btAdapter.cancelDiscovery();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //Процедура соединения с устройством
    public boolean btConnect(String[] str) {

        // The status or error text is returned in str[0]. A true result means the streams are
        // ready for ReadFile and WriteFile.
        boolean ret = false;

        if (connectionType == 1) {
            if (!btAdapterState) {
                str[0] = BLUETOOTH_ADAPTER_IS_SWITCHED_OFF;
                Log.d(TAG, "... Отмена соединения - bluetooth адаптер выключен ...");
                Log.d(TAG, "... str = " + str + " ...");
                return ret;
            }

            if (device == null) {
                str[0] = REMOTE_DEVICE_IS_NOT_CHOSEN;
                Log.d(TAG, "... Отмена соединения - удалённое устройство не выбрано ...");
                return ret;
            }

            // Set to the success text up front; each failure path below overwrites it.
            str[0] = CONNECTION_TO_INTERFACE_ESTABLISHED;

            // An existing connection is reported as success and the current streams are kept.
            if (deviceConnection) return true;
            bluetoothCancelDiscovery();

            // Makes up to four attempts: two with the service-record socket, then two with the
            // reflective channel-1 socket, with 1 s pauses. The worst case is about 3 s of
            // sleeping plus four connect timeouts.
            ret = btConnect1();
            if (!ret) {
                SystemClock.sleep(1000);
                ret = btConnect1();
            }
            if (!ret) {

                SystemClock.sleep(1000);
                ret = btConnect2();
            }
            if (!ret) {
                SystemClock.sleep(1000);
                ret = btConnect2();
            }
            if (!ret)  {
                // &lrm; is a left-to-right mark. It keeps the parenthesised address in order when
                // this text is shown as HTML.
                str[0] = REMOTE_DEVICE + " " + device.getName() + "   (" + device.getAddress() + ")&lrm; " + CAN_NOT_BE_OPENED;
                return ret;
            }

            // inBuf wraps inStream, so the available() checks in ReadFile also count bytes already
            // buffered.
            try {
                inStream = btSocket.getInputStream();
                outStream = btSocket.getOutputStream();
                inBuf = new BufferedInputStream(inStream);
            } catch (IOException e) {
                str[0] = COMMUNICATION_ERROR;
                return false;
            }
        } else if (connectionType == 2) {

            if (!wifiAdapterState) {
                str[0] = WIFI_ADAPTER_IS_SWITCHED_OFF;
                Log.d(TAG, "... Отмена соединения - Wi-Fi адаптер выключен ...");
                Log.d(TAG, "... str = " + str + " ...");
                return ret;
            }

            // The connection info is read only to put the network SSID into the error text.
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            // wifiInitSocket already retries up to ten times, so there is no extra retry here.
            // deviceConnection is not checked, so each call opens a new TCP socket.
            ret = wifiInitSocket();
            if (!ret) {
                str[0] = NETWORK_CONNECTION_ERROR +  " " + wifiInfo.getSSID();
                return ret;
            }

            str[0] = CONNECTION_TO_INTERFACE_ESTABLISHED;

            try {
                inStream = wifiSocket.getInputStream();
                outStream = wifiSocket.getOutputStream();
                inBuf = new BufferedInputStream(inStream);
            } catch (IOException e) {
                str[0] = COMMUNICATION_ERROR;
                return false;
            }
        }

        return ret;
    }

    //Первая попытка соединения
    public boolean btConnect1() {

        Log.d(TAG,"... Первая попытка. Функция btConnect() - начало соединения ...");
        Log.d(TAG, "... Удалённое устройство: " + device.getName() + "   (" + device.getAddress() + ") ...");

        try {
            // Opens a socket through the standard service-record lookup with MY_UUID.
            btSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
            Log.d(TAG, "...Функция createRfcommSocketToServiceRecord отработала ...");
        } catch (IOException ex) {
            Log.d(TAG, "...Ошибка в функции createRfcommSocketToServiceRecord: " + ex.getMessage() + " ...");
            return false;
        }
        
        boolean connection = false;
        try  {
            btSocket.connect();
            Log.d(TAG, "...Соединение установлено и готово к передачи данных...");
            connection = true;
        } catch (IOException ex) {
            ex.printStackTrace();
            Log.d(TAG, "...Ошибка в функции btSocket.connect(): " + ex.getMessage() + " ...");
            Log.d(TAG, "...Переменная connection: " + connection + " ...");
            // A failed connect closes the socket, so the next attempt in btConnect starts from a
            // fresh one.
            try {
                btSocket.close();
            } catch (IOException ex2) {
                ex2.printStackTrace();
                Log.d(TAG, "... Ошибка в функции btSocket.close(): " + ex2.getMessage() + " ...");
            }
        }

        Log.d(TAG, "...Переменная connection: " + connection + " ...");

        return connection;

    }

    //Альтернативный метод соединения (используется при возникновении ошибки в первой попытке)
    public boolean btConnect2() {

        Log.d(TAG,"... Вторая попытка. Функция btConnect() - начало соединения ...");
        Log.d(TAG, "... Удалённое устройство: " + device.getName() + "   (" + device.getAddress() + ") ...");

        // Starts as true and is cleared by every catch branch.
        boolean connection = true;

        try {
            // Looks up the hidden createRfcommSocket(int) method by reflection and connects
            // straight to RFCOMM channel 1, skipping the service lookup that btConnect1 uses.
            Method m = device.getClass().getMethod("createRfcommSocket", int.class);
            btSocket = (BluetoothSocket) m.invoke(device, 1);
            btSocket.connect();
        } catch (IOException e) {

            e.printStackTrace();
            Log.d(TAG, "... Ошибка в функции btSocket.connect(): " + e.getMessage() + " ...");
            try {
                btSocket.close();
            } catch (IOException ex2) {
                ex2.printStackTrace();
                Log.d(TAG, "... Ошибка в функции btSocket.close(): " + ex2.getMessage() + " ...");
            }

            connection = false;
        } catch (SecurityException e) {
            connection = false;
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            connection = false;
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            connection = false;
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            connection = false;
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            connection = false;
            e.printStackTrace();
        }

        if (connection) {
            Log.d(TAG, "... Соединение установлено и готово к передачи данных ...");
        }

        return connection;
    }

    /**
     * Handles both transports despite its name. Only the socket is closed; the stream fields keep
     * their old references until the next btConnect.
     */
    public void btDisconnect () {

        if (connectionType == 1) {
            if (btSocket != null) {
                try {
                    btSocket.close();
                    // Blocks the calling thread, checking every 100 ms, until deviceConnection
                    // turns false. Close errors are ignored.
                    while (deviceConnection) {
                        SystemClock.sleep(100);
                    }
                } catch (IOException e) {
                }
            }
        } else if (connectionType == 2) {
            // The Wi-Fi socket is closed with no waiting on deviceConnection.
            if (wifiSocket != null) {
                try {
                    wifiSocket.close();
                } catch (IOException e) {
                }
            }
        }

        Log.d(TAG, "...function btDisconnect ...");
    }

    public void btTurnOff () {

        // Acts only for Bluetooth and only when the adapter is on. The open socket is not closed
        // here.
        if (connectionType == 1) {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

            if (btAdapter != null) {
                if (btAdapter.isEnabled()) {
                    btAdapter.disable();
                    btAdapterState = false;
                }
           }
        }

            Log.d(TAG, "...function btTurnOff ...");
    }


    /**
     * Both callbacks are empty, so the outcome of discovery and connect requests is ignored.
     */
    private WifiP2pManager.ActionListener actionListener =  new WifiP2pManager.ActionListener() {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onFailure(int i) {
        }
    };


    public void discoverPeers() {
        // Discovery runs asynchronously, so the peer list requested right after it may predate the
        // new scan.
        wifiP2pManager.discoverPeers(wifiChannel, actionListener);
        wifiP2pManager.requestPeers(wifiChannel, peerListListener);
    }

    // Create a PeerListListener
    public  WifiP2pManager.PeerListListener peerListListener = new WifiP2pManager.PeerListListener() {

        public void onPeersAvailable(WifiP2pDeviceList peerList) {
            Collection<WifiP2pDevice> refreshedPeers = peerList.getDeviceList();
            // The stored list is replaced only when the delivered collection differs. An empty
            // result is just logged, and peers stays empty.
            if (!refreshedPeers.equals(peers)) {
                peers.clear();
                peers.addAll(refreshedPeers);
            }

            if (peers.size() == 0) {
                Log.d(TAG, "No WiFi devices found");
                return;
            }
        }
    };

    public boolean wifiInitSocket() {

        boolean ret = false;

        // Uses the host and port set by changeConnectionSettings, or the defaults.
        InetSocketAddress socketAddress =  new InetSocketAddress(ipAddress,wifiPort);

        int k = 0;
        // Makes up to 10 attempts, each with a new Socket and a 1000 ms connect timeout, so an
        // unreachable host costs about ten seconds.
        do {
            try {
                wifiSocket = new Socket();
                // Binding to null picks an ephemeral local port on any local address.
                wifiSocket.bind (null);
                wifiSocket.connect(socketAddress, 1000);

                ret = wifiSocket.isConnected();
            } catch (IOException e) {
                Log.d(TAG, "... Сокет не был создан ...");
                Log.d(TAG, "... Ошибка в функции wifiInitSocket: " + e.getMessage() + " ...");
                try {
                    // A failed socket is closed before the next attempt creates another one.
                    wifiSocket.close();
                } catch (IOException ex2) {
                    ex2.printStackTrace();
                }
            }
            k++;
        } while (!ret && k < 10);

        return ret;
    }

    /**
     * For type 2, str is "host" or "host:port". For example, "obd:35001" sets ipAddress to "obd"
     * and wifiPort to 35001, while a string with no colon keeps the old port. A non-numeric port
     * throws NumberFormatException after connectionType has already changed. For type 1, str is
     * ignored, and no open connection is closed here.
     */
    public void changeConnectionSettings (int connectionType, String str) {

        this.connectionType = connectionType;

        if (connectionType == 2) {
            String[] arrOfStr = str.split(":");

            this.ipAddress = arrOfStr[0];
            if (arrOfStr.length > 1) this.wifiPort = Integer.parseInt(arrOfStr[1]);
        }

    }

    public WifiP2pManager.ConnectionInfoListener connectionListener = new WifiP2pManager.ConnectionInfoListener() {

        public void onConnectionInfoAvailable(WifiP2pInfo info) {

            // After the group negotiation, we can determine the group owner.
            if (info.groupFormed && info.isGroupOwner) {
            } else if (info.groupFormed) {
            }
        }
    };


    public void wifiConnect() {
        // Connects to the first peer from the last peerListListener result, so at least one peer
        // must be known; an empty list makes get(0) throw IndexOutOfBoundsException.
        WifiP2pDevice device = peers.get(0);
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = device.deviceAddress;
        // Uses WPS push-button setup for the group negotiation.
        config.wps.setup = WpsInfo.PBC;
        wifiP2pManager.connect(wifiChannel, config, actionListener);
        // Connection info is requested right after the connect call, so it may arrive before
        // negotiation has finished.
        wifiP2pManager.requestConnectionInfo(wifiChannel, connectionListener);
    }


    
    //Обработчик управляющих сообщений, поступающих от пользовательского интерфейса ***************
    public synchronized native void InterfaceMsgReceiver(String msg);


    //Запуск потока ядра **************************************************************************

    public synchronized native void InitCoreThread(Context context, Context target_context);

    
    //Процедуры для работы с покупками ************************************************************
    
    public synchronized native void setGoogleAccountName(String newGoogleAccountName);
    
   /**
    * These natives are synchronized on this instance, so at most one of them runs at a time per
    * object.
    */
   public synchronized native String generateDeveloperPayload(String newGoogleAccountName);
    
    public synchronized native boolean verifyPurchase(final String signedData, final String signature);

    public synchronized native boolean verifyPassThrough(final String signedData, final String signature);

    public synchronized native void loadOpenSSL();
    static {
        // Runs once when the class is initialized and loads sqlite3 before MDHCore. If either load
        // fails, an UnsatisfiedLinkError is thrown and the class cannot be used.
        System.loadLibrary("sqlite3");
        System.loadLibrary("MDHCore");
    }

    //Вывод сообщений в пользовательский интерфейс ************************************************
    public void InterfaceMessage(String caption, String msg, int code) {
        // Forwards to DS, which must already be set.
        DS.InterfaceMessage(caption, msg, code);
    }

    //Отображение диалога выбора учетной записи Google ********************************************
    public void showAuthentificationDialog(int code) {
        MainActivity.showAccountPicker(code);
    };

    //Запуск процедуры получения информации о счете ***********************************************
    public void startQueryingInventory() {
        // Inventory restore starts with the account picker, using the INVENTORY_REQUEST code.
        MainActivity.showAccountPicker(MotordataELM.INVENTORY_REQUEST);
    };

    //Запуск процедуры получения цен на товары ****************************************************
    public void startQueryingPrices(int step) {
        Log.d(TAG, "startQueryingPrices");

        MainActivity.getPrices(step);
    };

    public int getStorageAccessStatus() {
        return 0;
    }

    public String getIntMotordataStorageDirectory() {

        String DirName = "Motordata";
        // getDir creates the app-private directory if it is missing and returns it.
        File directory = MainActivity.getApplicationContext().getDir(DirName, Context.MODE_PRIVATE);

        return directory.getPath();
    }

    public int isNavigationEnabled() {

        int permission1 = ContextCompat.checkSelfPermission(DS.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        int permission2 = ContextCompat.checkSelfPermission(DS.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);

        // Returns 1 if either fine or coarse location permission is granted, otherwise 0.
        if (permission1 == PackageManager.PERMISSION_GRANTED || permission2 == PackageManager.PERMISSION_GRANTED)
            return 1;
        else return 0;

    }

    public String getLastLocation() {

        // Created once and reused on later calls.
        if (mtdLocation == null) {
            mtdLocation = new MtdLocation(DS);
        }

        return mtdLocation.getLastLocation();

    }

    //Получение установочной папки Motordata
    public String getExtMotordataStorageDirectory() {

        String ret = null;
        try {
            // Gives the public "Motordata" directory only when external storage is mounted.
            ret = (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ?
                    Environment.getExternalStoragePublicDirectory("Motordata").getPath(): null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Callers get an empty string, never null, when storage is unmounted or the lookup throws.
        if (ret == null) ret = "";

        Log.d(TAG, "... Путь к внешнему хранилищу: " + ret + " ...");
        return ret;
    }

    public  void WriteFile(byte[] ibuf) {

        // The string is built only for the log and uses the platform default charset.
        String str = new String(ibuf);
        String[] strf = new String[1];

        Log.d(TAG, "...Данные для отправки: " + str + "...");

        try {
            // When the write fails, the link is reopened, but the failed bytes are not resent and
            // the caller sees no error.
            outStream.write(ibuf);
        } catch (IOException e) {
            Log.d(TAG,"...Ошибка отправки данных: " + e.getMessage() + "...");
            btDisconnect();
            btConnect(strf);
        }

    }
    
    /**
     * Fills ibuf until the '>' prompt arrives, the buffer is full with more data pending, the
     * stream ends, a read fails, or timeOut ms pass without new data. It returns the number of
     * bytes stored.
     */
    public int ReadFile(int timeOut, byte[] ibuf) {

        //получить несколько байт за заданное время

        int byteCount;
        boolean IsEndOfCommand = false;
        byteCount = 0;
        int cnt = 0;

        String[] strf = new String[1];

        // Sets the deadline as now plus timeOut. For example, timeOut 500 at elapsed time 10000
        // gives 10500. Each received chunk resets it to its arrival time plus 500, so the timeout
        // measures inactivity rather than total time.
        long realTime = SystemClock.elapsedRealtime();

        realTime += timeOut;

        for (;;) {

            if (SystemClock.elapsedRealtime() >= realTime) {
                break;
            }

            try {
                // If available() fails, cnt keeps its value from the previous pass.
                cnt = inBuf.available();
                Log.d(TAG, "...Приём: cnt = " + cnt + ", RealTime = " + SystemClock.elapsedRealtime() + ", FinishedTime = " + realTime);
            } catch (IOException ex){
                ex.printStackTrace();
                // A failed availability check drops the link and reconnects. The status text in
                // strf is discarded.
                btDisconnect();
                btConnect(strf);
            }

            // With nothing available, the loop sleeps 10 ms and polls again instead of blocking in
            // read.
            if(cnt <= 0){
              SystemClock.sleep(10);
            } else {
                // A full buffer ends the read only when more bytes are waiting.
                if (byteCount >= ibuf.length) {
                    break;
                }
                try {
                   // Reads at most what is available and what fits. For example, with a 64-byte
                   // buffer, byteCount 60 and cnt 10, it reads 4.
                   int read = inBuf.read(ibuf, byteCount, Math.min(cnt, ibuf.length - byteCount));

                    if (read >= 0) {
                        // Moves byteCount to the last byte of this chunk so it can be tested for
                        // the prompt, then increments it past that byte. For example, byteCount 0
                        // and read 5 checks ibuf[4] and leaves byteCount at 5. Only the last byte
                        // of each chunk is tested.
                        byteCount += (read-1);
                        //Символ '>' - приглашение к вводу следующей команды
                        IsEndOfCommand = (ibuf[byteCount] == '>');
                        if (IsEndOfCommand) {
                            byteCount++;
                            Log.d(TAG, "...Считано " + byteCount + " байт");
                            break;
                        } else {
                            byteCount++;
                            realTime = SystemClock.elapsedRealtime();
                            realTime += timeOut;
                        }
                    } else {
                        // A negative count means end of stream and ends the read with the bytes
                        // gathered so far.
                        break;

                    }
                } catch (IOException ex){
                    break;

                }
            }

        }

        // An incomplete reply is only logged; the caller receives the partial count.
        if (!IsEndOfCommand)
            Log.d(TAG, "... Неполное сообщение. Считано " + byteCount + " байт.");

        return byteCount;
    }

}
