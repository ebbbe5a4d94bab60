package com.cyderix.obd.huawei;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android's launcher does, with Robolectric as the host, and hands one UI
 * message to DataService (kept out of the default test run; see README):
 * mvn -q test -Dtest=StartApp -Dmessage='{"Name":"InterfaceEnter","Params":{}}'
 */
@RunWith(AppTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MotordataELM activity = Host.startMain(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        System.out.println("Page: " + shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());
        for (ShortcutInfo shortcut : activity.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            System.out.println("Shortcut: " + shortcut.getId() + " \"" + shortcut.getShortLabel() + "\" " + shortcut.getIntent().getAction());
        }

        String message = System.getProperty("message", "{\"Name\":\"InterfaceEnter\",\"Params\":{}}");
        System.out.println("To DataService: " + message);
        activity.startService(new Intent(DataService.ACTION_MOTORDATA_INTERFACE_DATA)
                .setPackage(activity.getPackageName())
                .putExtra(DataService.EXTRA_STRING, message));
        Host.runStartedServices();
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            System.out.println("Broadcast " + broadcast.getAction() + ": " + broadcast.getStringExtra(DataService.EXTRA_STRING));
        }
    }
}
