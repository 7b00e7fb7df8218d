package host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import java.io.IOException;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Stand-in for the phone's Bluetooth radio: switching it on or off goes through the turning
 * state, each state broadcast while it is current; the app's RFCOMM server is kept for the peer.
 */
@Implements(BluetoothAdapter.class)
public class ShadowPhoneBluetooth extends ShadowBluetoothAdapter {

    @Implementation
    @Override
    protected boolean enable() {
        if (getState() == BluetoothAdapter.STATE_OFF) {
            Phone.bluetoothState(this, BluetoothAdapter.STATE_TURNING_ON);
            Phone.bluetoothState(this, BluetoothAdapter.STATE_ON);
        }
        return true;
    }

    @Implementation
    @Override
    protected boolean disable() {
        if (getState() == BluetoothAdapter.STATE_ON) {
            Phone.bluetoothState(this, BluetoothAdapter.STATE_TURNING_OFF);
            Phone.bluetoothState(this, BluetoothAdapter.STATE_OFF);
        }
        return true;
    }

    @Implementation
    @Override
    protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
        return Phone.server = super.listenUsingRfcommWithServiceRecord(name, uuid);
    }
}
