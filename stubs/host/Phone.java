/*
 * Simulates the phone around the app on Robolectric. It keeps a list of calls whose changes go out
 * as phone-state broadcasts, feeds and reads an RFCOMM peer through the shadow socket's streams,
 * and creates and destroys the app's services as requested. settle and step drive all of this, and
 * start must come first because it sets app and clears the shared state.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import com.android.internal.telephony.ITelephony;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Logger;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the phone around the app, on Robolectric: its calls (network and user), its
 * Bluetooth peer, and the host's part that starts and stops the app's services. Not the phone's
 * code: only what the app's jobs need.
 */
public final class Phone {

    static final String SIM_SERIAL = "8938003990000000001";
    static final String PEER_ADDRESS = "00:11:22:AA:BB:CC";

    /** What the phone reports to its user: service and call events, new toasts. */
    public static Consumer<String> report = line -> { };

    static Application app;
    static volatile int callState;
    static final List<Call> calls = new ArrayList<>();
    static volatile BluetoothServerSocket server;
    /** How many times the radio changed state. */
    public static int bluetoothChanges;
    static BluetoothSocket peer;
    static boolean linked;
    static final StringBuilder heard = new StringBuilder();
    static final List<String> dialling = new ArrayList<>();
    static long dialAt;
    static final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    static final Set<Class<?>> listed = new LinkedHashSet<>();
    static final List<Map.Entry<Class<?>, Intent>> requests = new ArrayList<>();
    static int toasts;
    // the app's own log has its file; kept here so the setting holds
    static final Logger appLog = Logger.getLogger("ua.in.zvonilka.service");

    static final ITelephony TELEPHONY = new ITelephony() {
        @Override
        public boolean endCall() {
            return hangup();
        }

        @Override
        public void answerRingingCall() {
            answer();
        }
    };

    static final class Call {
        final String number;
        final boolean outgoing;
        boolean ringing;
        long answeredAt;

        Call(String number, boolean outgoing) {
            this.number = number;
            this.outgoing = outgoing;
            ringing = !outgoing;
        }
    }

    private Phone() {
    }

    /** A phone as after boot: idle, Bluetooth on or off, no peer, no service running. */
    public static void start(boolean bluetoothOn) {
        app = RuntimeEnvironment.getApplication();
        appLog.setUseParentHandlers(false);
        callState = TelephonyManager.CALL_STATE_IDLE;
        calls.clear();
        server = null;
        peer = null;
        heard.setLength(0);
        dialling.clear();
        running.clear();
        listed.clear();
        requests.clear();
        toasts = ShadowToast.shownToastCount();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(
                bluetoothOn ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        new File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs();
    }

    /** Ends the session: the link goes down and the running services are destroyed. */
    public static void stop() {
        if (peer != null) closeLink();
        for (Class<?> cls : new ArrayList<>(running.keySet())) destroy(cls);
    }

    // ---- the phone's network and user

    public static void ring(String number) {
        synchronized (calls) {
            calls.add(new Call(number, false));
        }
        changeState();
    }

    /** Answers the ringing call; with none, the far end of an outgoing call picks up. */
    public static void answer() {
        synchronized (calls) {
            Call call = ringing();
            if (call == null && !calls.isEmpty()) call = calls.get(calls.size() - 1);
            if (call == null) return;
            call.ringing = false;
            call.answeredAt = System.currentTimeMillis();
        }
        changeState();
    }

    /** Ends the ringing call, or else the newest one. */
    public static boolean hangup() {
        Call call;
        synchronized (calls) {
            call = ringing();
            if (call == null && !calls.isEmpty()) call = calls.get(calls.size() - 1);
            if (call == null) return false;
            calls.remove(call);
        }
        if (call.outgoing) {
            long duration = call.answeredAt == 0 ? 0
                    : Math.max(1, (System.currentTimeMillis() - call.answeredAt + 999) / 1000);
            ContentValues row = new ContentValues();
            row.put(CallLog.Calls.NUMBER, call.number);
            row.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
            row.put(CallLog.Calls.DURATION, duration);
            row.put(CallLog.Calls.DATE, System.currentTimeMillis());
            app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
        }
        changeState();
        return true;
    }

    /** The user (or an app's ACTION_CALL) dials out. */
    public static void dial(String number) {
        // Sent as a plain broadcast, unlike the platform's ordered NEW_OUTGOING_CALL, so no
        // receiver can change or cancel the number through result data.
        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        synchronized (calls) {
            calls.add(new Call(number, true));
        }
        changeState();
    }

    static Call ringing() {
        for (Call call : calls) if (call.ringing) return call;
        return null;
    }

    private static void changeState() {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        synchronized (calls) {
            Call ringing = ringing();
            int state = ringing != null ? TelephonyManager.CALL_STATE_RINGING
                    : calls.isEmpty() ? TelephonyManager.CALL_STATE_IDLE : TelephonyManager.CALL_STATE_OFFHOOK;
            if (state == callState) return;
            callState = state;
            if (ringing != null) {
                intent.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
                intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, ringing.number);
            } else {
                intent.putExtra(TelephonyManager.EXTRA_STATE, calls.isEmpty()
                        ? TelephonyManager.EXTRA_STATE_IDLE : TelephonyManager.EXTRA_STATE_OFFHOOK);
            }
        }
        broadcast(intent);
    }

    // ---- Bluetooth

    static void bluetoothState(ShadowPhoneBluetooth adapter, int state) {
        bluetoothChanges++;
        adapter.setState(state);
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    /** The peer connects to the app's RFCOMM server: true once accepted (at most 5 s) and settled. */
    public static boolean connect() {
        if (server == null || ReflectionHelpers.<Boolean>getField(shadowOf(server), "closed")) return false;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PEER_ADDRESS);
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        heard.setLength(0);
        linked = false;
        peer = shadowOf(server).deviceConnected(device);
        // as a phone's BluetoothSocket does, a read at the end of the link throws
        InputStream pipe = ReflectionHelpers.getField(shadowOf(peer), "inputStream");
        ReflectionHelpers.setField(shadowOf(peer), "inputStream", new FilterInputStream(pipe) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n < 0) throw new IOException("bt socket closed, read return: " + n);
                return n;
            }
        });
        long end = System.currentTimeMillis() + 5000;
        while (!peer.isConnected() && System.currentTimeMillis() < end) pause();
        linked = peer.isConnected();
        settle();
        return linked;
    }

    /** The peer sends one line, ending in CR LF. */
    public static void send(String line) {
        if (peer == null) return;
        try {
            OutputStream out = shadowOf(peer).getInputStreamFeeder();
            out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            closeLink();
        }
    }

    /** The peer drops the link: ACL_DISCONNECTED, then its streams close. */
    public static void drop() {
        BluetoothSocket link = peer;
        if (link == null) return;
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, link.getRemoteDevice()));
        if (peer == link) closeLink();
    }

    private static void closeLink() {
        hear();
        try {
            shadowOf(peer).getInputStreamFeeder().close();
            shadowOf(peer).getOutputStreamSink().close();
        } catch (IOException e) {
            // already closed
        }
        peer = null;
    }

    /** All that the peer received since the last call. */
    public static String heard() {
        hear();
        String text = heard.toString();
        heard.setLength(0);
        return text;
    }

    private static boolean hear() {
        if (peer == null) return false;
        try {
            InputStream in = shadowOf(peer).getOutputStreamSink();
            int n = in.available();
            if (n <= 0) return false;
            byte[] bytes = new byte[n];
            n = in.read(bytes);
            heard.append(new String(bytes, 0, n, StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean connected() {
        return peer != null;
    }

    // ---- the host: broadcasts, services, activities

    static void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // On the main thread, receivers and whatever they start run before this returns, while the
        // platform delivers broadcasts asynchronously.
        if (Looper.myLooper() == Looper.getMainLooper()) while (step()) { }
    }

    /** The peer sends a line; returns what it heard once the app settled. */
    public static String ask(String line) {
        send(line);
        settle();
        return heard();
    }

    /** Lets the app's threads and main looper settle: until nothing happens for a while, at most 15 s. */
    public static void settle() {
        long end = System.currentTimeMillis() + 15000;
        long quiet = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quiet < 400) {
            if (step()) quiet = System.currentTimeMillis();
            pause();
        }
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static boolean step() {
        boolean busy = false;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        if (!main.isIdle()) {
            main.idle();
            busy = true;
        }
        busy |= services();
        Intent started;
        // Every activity the app starts is taken off the list, where the platform would open it.
        // Only ACTION_CALL has an effect here, becoming a call about 200 ms later.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (Intent.ACTION_CALL.equals(started.getAction())) {
                dialling.add(started.getData().getSchemeSpecificPart());
                dialAt = System.currentTimeMillis() + 200; // the phone's dialer takes a moment to start
            }
        }
        if (!dialling.isEmpty()) {
            busy = true;
            if (System.currentTimeMillis() >= dialAt) {
                String number = dialling.remove(0);
                report.accept("call: " + number);
                dial(number);
            }
        }
        if (peer != null && peer.isConnected()) {
            linked = true;
        } else if (peer != null && linked) {
            closeLink(); // the app closed its socket
            busy = true;
        }
        busy |= hear();
        toasts();
        return busy;
    }

    /** A start or stop of a service, listed at once; false when no such service runs or starts. */
    static boolean request(Intent intent, boolean start) {
        Class<?> cls = serviceClass(intent);
        if (cls == null) return false;
        synchronized (requests) {
            boolean wasListed = start ? !listed.add(cls) : listed.remove(cls);
            requests.add(new AbstractMap.SimpleEntry<>(cls, start ? intent : null));
            listRunning();
            return start || wasListed;
        }
    }

    private static boolean services() {
        List<Map.Entry<Class<?>, Intent>> batch;
        synchronized (requests) {
            batch = new ArrayList<>(requests);
            requests.clear();
        }
        for (Map.Entry<Class<?>, Intent> request : batch) {
            Class<?> cls = request.getKey();
            if (request.getValue() == null && running.containsKey(cls)) destroy(cls);
            if (request.getValue() == null || running.containsKey(cls)) continue;
            @SuppressWarnings("unchecked")
            ServiceController<? extends Service> controller =
                    Robolectric.buildService((Class<? extends Service>) cls, request.getValue());
            running.put(cls, controller);
            synchronized (requests) {
                listed.add(cls);
                listRunning();
            }
            report.accept("service: " + cls.getSimpleName() + " created");
            // Only onCreate runs. The platform follows it with onStartCommand for each
            // startService, but here the start intent is never delivered, and a start of a service
            // already running is skipped.
            controller.create();
            toasts();
            if (shadowOf(controller.get()).isStoppedBySelf()) request(new Intent(app, cls), false);
        }
        return !batch.isEmpty();
    }

    private static Class<?> serviceClass(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            return Service.class.isAssignableFrom(cls) ? cls : null;
        } catch (ClassNotFoundException | NullPointerException e) {
            return null; // a phone starts no such service
        }
    }

    private static void destroy(Class<?> cls) {
        ServiceController<? extends Service> controller = running.remove(cls);
        synchronized (requests) {
            listed.remove(cls);
            listRunning();
        }
        controller.destroy();
        report.accept("service: " + cls.getSimpleName() + " destroyed");
        toasts();
    }

    private static void listRunning() {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (Class<?> cls : listed) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, cls);
            list.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setServices(list);
    }

    private static void toasts() {
        int count = ShadowToast.shownToastCount();
        if (count != toasts) report.accept("toast: " + ShadowToast.getTextOfLatestToast());
        toasts = count;
    }

    /** The running instance of a service, or null. */
    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = running.get(cls);
        return controller == null ? null : cls.cast(controller.get());
    }
}
