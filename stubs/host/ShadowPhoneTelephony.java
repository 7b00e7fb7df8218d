package host;

import android.telephony.TelephonyManager;
import com.android.internal.telephony.ITelephony;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Stand-in for the phone's telephony service: the call state and SIM of the phone in Phone, and
 * the internal ITelephony that answers and ends its calls.
 */
@Implements(TelephonyManager.class)
public class ShadowPhoneTelephony extends ShadowTelephonyManager {

    @Implementation
    protected static ITelephony getITelephony() {
        return Phone.TELEPHONY;
    }

    @Implementation
    @Override
    protected int getCallState() {
        return Phone.callState;
    }

    @Implementation
    @Override
    protected String getSimSerialNumber() {
        return Phone.SIM_SERIAL;
    }
}
