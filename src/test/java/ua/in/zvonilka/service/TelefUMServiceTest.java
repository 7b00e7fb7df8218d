package ua.in.zvonilka.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Environment;
import host.Phone;
import host.PhoneRunner;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(PhoneRunner.class)
public class TelefUMServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Phone.start(true);
    }

    @After
    public void tearDown() {
        Phone.stop();
    }

    private TelefUMService startService() {
        app.startService(new Intent(app, TelefUMService.class));
        Phone.settle();
        return Phone.service(TelefUMService.class);
    }

    /**
     * Reads the text of the newest notification given to startForeground; with none shown, shown
     * is null and the test fails here.
     */
    private static String notificationText(TelefUMService service) {
        Notification shown = shadowOf(service).getLastForegroundNotification();
        return shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void bluetoothOnStartsTheServiceAndOffStopsIt() {
        // Restarting with Bluetooth off overrides setUp, so the enable broadcast is what starts
        // the service.
        Phone.start(false);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        adapter.enable();
        Phone.settle();
        assertNotNull(Phone.service(TelefUMService.class));

        adapter.disable();
        Phone.settle();
        assertNull(Phone.service(TelefUMService.class));
    }

    @Test
    public void showsItsNotificationAcceptsThePeerAndLogs() throws Exception {
        TelefUMService service = startService();
        assertEquals("Служба запущена...", notificationText(service));

        // Clears earlier started activities so that the next one read is the one the
        // notification's PendingIntent opens.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        assertEquals(LoadActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        assertTrue(Phone.connect());
        assertEquals("Соединено", notificationText(service));
        File log = new File(Environment.getExternalStorageDirectory(), "DCIM/TelefUM/TELEFUM.txt");
        assertTrue(Files.readString(log.toPath()).contains("Connection accepted"));
    }

    @Test
    public void servesThePeerWhenItsLogCannotBeWritten() {
        // delete succeeds only on an empty folder, so this holds only while DCIM, made by
        // Phone.start, is still empty; the log's folder is then missing.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DCIM").delete());
        startService();

        assertTrue(Phone.connect());
        assertEquals("OK", Phone.ask("ATE1"));
    }

    @Test
    public void callDialledBeforeThePeerConnectsLeavesTheLinkAndCallsWorking() {
        startService();
        Phone.dial("0441234567"); // the app's ==OPEN== finds no link
        Phone.hangup();
        Phone.settle();

        // After the failed open with no link, a later peer still connects, and an answered
        // incoming call gives ==OPEN== and shows in AT+CLCC.
        assertTrue(Phone.connect());
        Phone.ring("0501112233");
        Phone.answer();
        Phone.settle();
        assertEquals("==OPEN==", Phone.heard());
        assertEquals("+CLCC: 1,1,0,0,0,\"0501112233\",145,\"\",0 OK", Phone.ask("AT+CLCC"));
    }

    @Test
    public void rebservRestartsTheServiceWhichListensAgain() {
        TelefUMService first = startService();
        Phone.connect();

        Phone.ask("AT+REBSERV");

        // ask settles before it returns, so by now the old instance is destroyed and a different
        // one runs.
        TelefUMService second = Phone.service(TelefUMService.class);
        assertNotNull(second);
        assertNotSame(first, second);
        assertTrue(Phone.connect());
    }

    @Test
    public void rebbthCyclesBluetoothAndTheServiceComesBack() {
        TelefUMService first = startService();
        Phone.connect();

        // The peer hears OK, then ==DISCONNECT== as the radio is cycled; the radio ends up on,
        // with a new instance accepting again.
        assertEquals("OK==DISCONNECT==", Phone.ask("AT+REBBTH"));

        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        TelefUMService second = Phone.service(TelefUMService.class);
        assertNotNull(second);
        assertNotSame(first, second);
        assertTrue(Phone.connect());
    }

    @Test
    public void peerDroppingTheLinkClosesTheConnectionAndTheServer() {
        TelefUMService service = startService();
        Phone.connect();

        Phone.drop();
        Phone.settle();

        assertEquals("Разъединено", notificationText(service));
        // connect fails because the server socket is gone or closed as well, not only the peer's
        // link.
        assertFalse(Phone.connect());
    }

    @Test
    public void bluetoothOffClosesTheLinkWithDisconnect() {
        startService();
        Phone.connect();

        BluetoothAdapter.getDefaultAdapter().disable();
        Phone.settle();

        // The marker must reach the peer before the link closes, since Phone reads what was heard
        // while closing it.
        assertEquals("==DISCONNECT==", Phone.heard());
        assertFalse(Phone.connected());
    }

    @Test
    public void destroyingTheServiceSendsDisconnect() {
        startService();
        Phone.connect();

        app.stopService(new Intent(app, TelefUMService.class));
        Phone.settle();

        assertEquals("==DISCONNECT==", Phone.heard());
        assertFalse(Phone.connected());
    }
}
