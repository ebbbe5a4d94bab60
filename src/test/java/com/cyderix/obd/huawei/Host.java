package com.cyderix.obd.huawei;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays Android's part where Robolectric leaves it to the caller: it starts the services that the
 * app asked for, with the intents it gave, waits until each IntentService has handled its intent
 * and delivers the broadcasts that came of it.
 */
final class Host {
    private Host() {
    }

    static MotordataELM startMain(Intent intent) {
        return Robolectric.buildActivity(MotordataELM.class, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
            Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            long end = System.currentTimeMillis() + 10000;
            while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
