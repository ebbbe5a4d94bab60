package com.cyderix.obd.huawei;

import android.app.IntentService;
import android.content.Intent;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class CommandService extends IntentService {
    // Действия, предусмотренные для выполнения службой
    private final String  ACTION_MOTORDATA_INTERFACE_COMMAND = "com.motordatah.interface.command";
    private final String  ACTION_MOTORDATA_SERVICE_COMMAND = "com.motordatah.service.command";

    // Переменная для определения блока Extra в переданном интенте
    private final String EXTRA_STRING = "extra.string";

    /**
     * The name given to super names the worker thread that IntentService runs onHandleIntent on.
     */
    public CommandService() {
        super("Command");
    }

    @Override
    public void onCreate() {

        super.onCreate();

    }


    /**
     * Only the interface command action gets a reply, a broadcast on the service command action
     * with a fixed text under extra.string. Any other action is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Проверка интента на совпадение с переменной для передачи строком извне в приложение.
        if(ACTION_MOTORDATA_INTERFACE_COMMAND.equals(intent.getAction())){
            Intent brdIntent = new Intent(ACTION_MOTORDATA_SERVICE_COMMAND);
            brdIntent.putExtra(EXTRA_STRING,"Проверка CommandService");
            sendBroadcast(brdIntent);
        }

    }
}
