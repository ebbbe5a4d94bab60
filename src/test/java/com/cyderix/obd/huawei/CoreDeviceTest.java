/*
 * setUp runs the data service once with a "{}" message through CoreServicesTest.run, so that
 * DataService.MDCore exists. Each test then drives one group of the core's device calls through
 * Robolectric shadows: location under granted and denied permissions, storage directories under
 * the media state, and notifications and toasts through core.DS. The location test advances the
 * main looper's clock to check when the core's update polling stops.
 */
package com.cyderix.obd.huawei;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 15, 16 and 17: location, storage, notifications. */
@RunWith(AppTestRunner.class)
public class CoreDeviceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MotordataCore core;

    @Before
    public void setUp() throws Exception {
        // Static counter; reset before the service creates the core.
        DataService.loadCnr = 0;
        CoreServicesTest.run(CoreServicesTest.data("{}"));
        core = DataService.MDCore;
    }

    @Test
    public void locationNeedsPermissionAndStopsWhenNotPolled() throws Exception {
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        Location fix = new Location(GPS_PROVIDER);
        fix.setLatitude(55.5);
        fix.setLongitude(37.25);
        gps.setLastKnownLocation(GPS_PROVIDER, fix);
        assertEquals(0, core.isNavigationEnabled());
        assertEquals("{}", core.getLastLocation());

        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        assertEquals(1, core.isNavigationEnabled());
        assertEquals("{}", core.getLastLocation()); // GPS needs fine permission
        assertEquals(0, gps.getLocationUpdateListeners(GPS_PROVIDER).size());
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        assertEquals("{\"latitude\":55.5,\"longitude\":37.25}", core.getLastLocation());
        fix.setAltitude(120);
        fix.setSpeed(10);
        gps.setLastKnownLocation(GPS_PROVIDER, fix);
        JSONObject json = new JSONObject(core.getLastLocation());
        assertEquals(120, json.getDouble("altitude"), 0);
        // 10 m/s is reported as 36, i.e. multiplied by 3.6 (km/h).
        assertEquals(36, json.getDouble("speed"), 1e-4);

        // Updates stop after five 4 s checks; each call restarts them.
        idle(20);
        core.getLastLocation();
        idle(20);
        // 20 s after the restarting call the updates still run, and by 24 s they have stopped, so
        // the countdown starts from the latest call.
        assertEquals(1, gps.getLocationUpdateListeners(GPS_PROVIDER).size());
        idle(4);
        assertEquals(0, gps.getLocationUpdateListeners(GPS_PROVIDER).size());
    }

    /**
     * Advances the paused main looper's clock and runs the delayed tasks that fall due.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void storageDirectories() {
        Host.startMain(new Intent(Intent.ACTION_MAIN));
        assertEquals(app.getDir("Motordata", Context.MODE_PRIVATE).getPath(), core.getIntMotordataStorageDirectory());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(Environment.getExternalStoragePublicDirectory("Motordata").getPath(), core.getExtMotordataStorageDirectory());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals("", core.getExtMotordataStorageDirectory());
    }

    @Test
    public void notificationsAndToast() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        core.DS.showStatusBarNotification("Head", "Text", "", 0);
        assertEquals("Head", shadowOf(shadowOf(manager).getNotification(DataService.ID_NOTIFY)).getContentTitle());
        core.DS.hideStatusBarNotification();
        assertNull(shadowOf(manager).getNotification(DataService.ID_NOTIFY));

        core.DS.showPurchaseNotification("Buy", "Text", "", 36);
        assertEquals("Mitsubishi", DataService.PluginName);
        core.DS.showPurchaseNotification("Buy", "Text", "", 99);
        assertEquals("Mitsubishi", DataService.PluginName);
        assertEquals(99, DataService.PluginIndex);
        assertEquals(DataService.DEFAULT_NOTIFICATION_CHANNEL_ID,
                shadowOf(manager).getNotification(DataService.ID_PURCHASE_NOTIFY).getChannelId());
        core.DS.hidePurchaseNotification();
        assertEquals(0, shadowOf(manager).size());

        core.DS.toastMessage("Message", "Caption", 17, 0);
        assertEquals("Message - Caption", ShadowToast.getTextOfLatestToast());
    }
}
