package ua.in.zvonilka.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import host.Phone;
import host.PhoneRunner;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(PhoneRunner.class)
public class LoadActivityTest {

    @After
    public void tearDown() {
        Phone.stop();
    }

    /**
     * setup takes the activity through create, start and resume, so its views exist and their
     * listeners are set before a test clicks.
     */
    private static LoadActivity open() {
        return Robolectric.buildActivity(LoadActivity.class).setup().get();
    }

    @Test
    public void opensWithItsLayoutAndButtonsForBluetoothOff() {
        Phone.start(false);
        LoadActivity activity = open();

        assertNotNull(activity.findViewById(R.id.imageView1));
        Button connect = activity.findViewById(R.id.btnBTConnect);
        Button service = activity.findViewById(R.id.btnActService);
        assertEquals("Включить Bluetooth", connect.getText().toString());
        assertTrue(connect.isEnabled());
        assertEquals("Активировать службу...", service.getText().toString());
        assertFalse(service.isEnabled());
    }

    @Test
    public void bluetoothButtonTurnsBluetoothOn() {
        Phone.start(false);
        LoadActivity activity = open();
        Button connect = activity.findViewById(R.id.btnBTConnect);

        connect.performClick();

        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals("Bluetooth включен", connect.getText().toString());
        assertFalse(connect.isEnabled());
        assertTrue(activity.findViewById(R.id.btnActService).isEnabled());
    }

    @Test
    public void serviceButtonStartsAndStopsTheService() {
        Phone.start(true);
        Button service = open().findViewById(R.id.btnActService);

        service.performClick();
        Phone.settle();
        assertNotNull(Phone.service(TelefUMService.class));
        assertEquals("Выключить службу...", service.getText().toString());

        // A second click on the same button, whose text now offers to turn the service off, stops
        // it again.
        service.performClick();
        Phone.settle();
        assertNull(Phone.service(TelefUMService.class));
        assertEquals("Активировать службу...", service.getText().toString());
    }

    @Test
    public void serviceButtonWithBluetoothOffOnlyAsksForBluetooth() {
        Phone.start(false);

        // performClick calls the listener even though this button is disabled with Bluetooth off,
        // so what is tested is the listener's own check.
        open().findViewById(R.id.btnActService).performClick();
        Phone.settle();

        assertEquals("Сначала включите Bluetooth", ShadowToast.getTextOfLatestToast());
        assertNull(Phone.service(TelefUMService.class));
    }

    @Test
    public void autoStartIsKeptAcrossLaunchesAndExitClosesTheScreen() {
        Phone.start(false);
        CheckBox autoStart = open().findViewById(R.id.chbAutoStart);
        // Reading the starting value lets the test hold whichever way the box begins.
        boolean before = autoStart.isChecked();
        autoStart.performClick();

        // A new activity instance must show the toggled value, so the setting has to be stored
        // outside the activity.
        LoadActivity again = open();
        assertEquals(!before, ((CheckBox) again.findViewById(R.id.chbAutoStart)).isChecked());

        again.findViewById(R.id.btnExit).performClick();
        assertTrue(again.isFinishing());
    }
}
