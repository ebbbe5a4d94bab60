/*
 * start launches a fresh main activity and reports whether its window has the
 * hardware-acceleration flag. exec reaches the Cordova web view through CordovaActivity's appView
 * field and calls the HardwareAccel plugin directly with a callback that captures its result. It
 * then idles the main looper so that results posted there arrive before they are read. The tests
 * check that the enable or disable choice survives restarts, the link opened for each action and
 * set of arguments, the clipboard copy and the error for an unknown action.
 */
package com.cyderix.obd.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import java.lang.reflect.Field;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs 8 and 9: the HardwareAccel plugin that config.xml registers. */
@RunWith(AppTestRunner.class)
public class HardwareAccelPluginTest {
    private MotordataELM activity;
    private PluginResult result;

    /** Starts the main screen; true if its window is hardware accelerated. */
    private boolean start() {
        activity = Host.startMain(new Intent(Intent.ACTION_MAIN));
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0;
    }

    /** Runs the action as PluginManager.exec does; returns the result sent. */
    private PluginResult exec(String action, String args) throws Exception {
        // appView is not public; reflection reaches the same plugin manager that
        // PluginManager.exec uses.
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        // Cleared so that a call sending no result returns null, not the previous one.
        result = null;
        ((CordovaWebView) field.get(activity)).getPluginManager().getPlugin("HardwareAccel")
                .execute(action, args, new CallbackContext("cb", null) {
                    @Override
                    public void sendPluginResult(PluginResult sent) {
                        result = sent;
                    }
                });
        // Lets work the plugin posted to the main thread finish before the result is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void choiceIsKeptAndAppliedAtNextStart() throws Exception {
        assertTrue(start());
        assertEquals("1", exec("get", "[]").getMessage());
        exec("disable", "[]");
        assertEquals("0", exec("get", "[]").getMessage());
        assertFalse(start());
        exec("enable", "[]");
        assertEquals("1", exec("get", "[]").getMessage());
        assertTrue(start());
        exec("disable", "[]");
        assertFalse(start());
    }

    @Test
    public void linksAndUnknownAction() throws Exception {
        start();
        String utm = "?utm_medium=mobileapp&utm_campaign=sampleapp&utm_source=";
        String[][] cases = {
            {"gotomotordata", "[]", "http://shop.example/" + utm + "dtc_dict"},
            {"gotostoreforrating", "[]", "appmarket://details?id=com.example.sampleapp"},
            {"gotoBookShop", "['a','s']", "http://books.example/a" + utm + "s"},
            {"gotoBookShop", "['a/b','s',1]", "http://shop.example/a/b" + utm + "s"},
            {"gotoBookShop", "['a','s',2]", "https://market.yandex.ru/shop/5844/reviews?page=1"},
            {"gotoBookShop", "['a','s',3]", "https://www.google.com/policies/privacy/"},
            {"gotoBookShop", "['x:p','s',4]", "x:p" + utm + "s"},
            {"gotoBookShop", "['x:p','',4]", "x:p"},
            {"gotoBookShop", "['a','s',5]", "http://pro.example/motordatapro/" + utm + "s"},
        };
        // The arguments serve as the assertion message, so a failing case names itself.
        for (String[] c : cases) {
            exec(c[0], c[1]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(c[1], Intent.ACTION_VIEW, started.getAction());
            assertEquals(c[1], c[2], started.getDataString());
        }

        // This action copies a fixed code to the clipboard and opens nothing.
        exec("gotoautodatarucopy", "[]");
        assertEquals("CP-SWSLW-B0426S4",
                activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        PluginResult error = exec("nosuch", "[]");
        // The message is JSON-encoded, hence the surrounding quotes.
        assertEquals(PluginResult.Status.ERROR.ordinal(), error.getStatus());
        assertEquals("\"Unknown Action: nosuch\"", error.getMessage());
    }
}
