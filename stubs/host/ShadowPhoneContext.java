package host;

import android.content.ComponentName;
import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stand-in for the phone's activity manager as the app's contexts reach it: a start or stop of
 * one of the app's services is listed at once and carried out in order by Phone.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowPhoneContext extends ShadowContextImpl {

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        return Phone.request(service, true) ? service.getComponent() : null;
    }

    @Implementation
    @Override
    protected boolean stopService(Intent service) {
        return Phone.request(service, false);
    }
}
