/*
 * On API 26 and above, registers one dynamic launcher shortcut labelled "Send log". It opens
 * MotordataELM with the sendLogcat action. setDynamicShortcuts replaces the whole dynamic set, so
 * every launch leaves exactly this one shortcut, under id "id1".
 */
package com.cyderix.obd.huawei;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.util.Arrays;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Create the shortcuts only when the SDK is at least 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            final Intent intent = new Intent(this, MotordataELM.class);
            // MotordataELM must recognise this action string for the shortcut to do anything
            // beyond opening the activity.
            intent.setAction("com.cyderix.obd.huawei.intent.action.sendLogcat");
            ShortcutInfo shortcut;
            shortcut = new ShortcutInfo.Builder(this, "id1")
                    .setShortLabel("Send log")
                    .setLongLabel("Send the debug log")
                    .setIcon(Icon.createWithResource(this, R.drawable.icon))
                    .setIntent(intent)
                    .build();
            shortcutManager.setDynamicShortcuts(Arrays.asList(shortcut));
        }

    }
}
