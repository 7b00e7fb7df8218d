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
        return turn(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON);
    }

    @Implementation
    @Override
    protected boolean disable() {
        return turn(BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF);
    }

    private boolean turn(int from, int through, int to) {
        if (getState() == from) {
            Phone.bluetoothState(this, through);
            Phone.bluetoothState(this, to);
        }
        return true;
    }

    @Implementation
    @Override
    protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
        return Phone.server = super.listenUsingRfcommWithServiceRecord(name, uuid);
    }
}
