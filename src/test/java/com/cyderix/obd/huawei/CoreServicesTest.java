/*
 * data builds an interface-data intent, and run starts any intent as an explicit request in the
 * app's package, runs the started services and returns every broadcast so far. CoreDeviceTest
 * reuses both helpers. The tests check the shortcut published at app start, that DataService keeps
 * one core and echoes each message, how InterfaceMessage splits parts, the command service's ping
 * reply and that CoreReceiver does nothing.
 */
package com.cyderix.obd.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1, 5, 6 and 7: app start, services and receiver. */
@RunWith(AppTestRunner.class)
public class CoreServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Static counter shared by tests; reset before each.
        DataService.loadCnr = 0;
    }

    /** Starts the service as the UI does; returns all broadcasts so far. */
    static List<Intent> run(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage lets the action intent resolve inside the app. startService only records it,
        // and Host.runStartedServices then delivers it.
        app.startService(intent.setPackage(app.getPackageName()));
        Host.runStartedServices();
        // Cumulative: it includes broadcasts from earlier calls in the same test.
        return shadowOf(app).getBroadcastIntents();
    }

    static Intent data(String message) {
        return new Intent(DataService.ACTION_MOTORDATA_INTERFACE_DATA).putExtra(DataService.EXTRA_STRING, message);
    }

    @Test
    public void appStartPublishesSendLogShortcut() {
        List<ShortcutInfo> shortcuts = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(1, shortcuts.size());
        assertEquals("Send log", shortcuts.get(0).getShortLabel());
        assertEquals("com.cyderix.obd.huawei.intent.action.sendLogcat", shortcuts.get(0).getIntent().getAction());
        assertEquals(MotordataELM.class.getName(), shortcuts.get(0).getIntent().getComponent().getClassName());
    }

    @Test
    public void dataServiceCreatesCoreOnceAndAnswersEachMessage() throws Exception {
        run(data("one"));
        MotordataCore core = DataService.MDCore;
        List<Intent> sent = run(data("two"));
        assertSame(core, DataService.MDCore);
        assertEquals(2, sent.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(DataService.ACTION_MOTORDATA_SERVICE_DATA, sent.get(i).getAction());
            assertEquals(i == 0 ? "one" : "two", sent.get(i).getStringExtra(DataService.EXTRA_STRING));
        }
        assertEquals(2, run(data("x").setAction("other").setClass(app, DataService.class)).size());

        // In this test the last argument marks the part: 0 a first part, 2 the last part, 1 a
        // whole message. Parts carry extra.key and extra.isLastPart, and a whole message has no
        // key.
        core.InterfaceMessage("p1", "k", 0);
        core.InterfaceMessage("p2", "k", 2);
        core.InterfaceMessage("whole", " ", 1);
        // sent is read again after these calls; the list from getBroadcastIntents has grown to
        // include them.
        assertEquals("k", sent.get(2).getStringExtra("extra.key"));
        assertFalse(sent.get(2).getBooleanExtra("extra.isLastPart", true));
        assertEquals("p2", sent.get(3).getStringExtra(DataService.EXTRA_STRING));
        assertTrue(sent.get(3).getBooleanExtra("extra.isLastPart", false));
        assertTrue(sent.get(3).getBooleanExtra("extra.intentHasBeenSentInParts", false));
        assertEquals("whole", sent.get(4).getStringExtra(DataService.EXTRA_STRING));
        assertFalse(sent.get(4).hasExtra("extra.key"));
    }

    @Test
    public void commandServiceAnswersPingOnly() throws Exception {
        List<Intent> sent = run(new Intent("com.motordatah.interface.command"));
        assertEquals(1, sent.size());
        assertEquals("com.motordatah.service.command", sent.get(0).getAction());
        assertEquals("Проверка CommandService", sent.get(0).getStringExtra(DataService.EXTRA_STRING));
        assertEquals(1, run(new Intent("other").setClass(app, CommandService.class)).size());
    }

    @Test
    public void coreReceiverIsDeclaredAndIgnoresBroadcasts() {
        Intent intent = new Intent("any").setClass(app, CoreReceiver.class);
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(intent, 0).size());
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
