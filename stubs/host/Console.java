/*
 * Runs the app's LoadActivity under JUnit with PhoneRunner, then reads standard input line by
 * line, skipping blank lines, as AT commands sent to Phone, taps on a view id, phone or Bluetooth
 * events, a relaunch, or a log dump; an unknown line, or a tap on no found view, is echoed with "?
 * ". After each line Phone.settle runs before the output: the peer's reply, any changed foreground
 * notification text, and the screen after a tap, relaunch or Bluetooth change. Test failures give
 * exit code 1.
 */
package host;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Objects;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import ua.in.zvonilka.service.LoadActivity;
import ua.in.zvonilka.service.R;
import ua.in.zvonilka.service.TelefUMService;

/**
 * The start of stubs/phone: the app on the stand-in phone, opened as the launcher would, driven by
 * lines from standard input (see README.md).
 */
@RunWith(PhoneRunner.class)
public class Console {

    private ActivityController<LoadActivity> screen;
    private String notification;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Console.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        Phone.report = System.out::println;
        Phone.start(false);
        screen = Robolectric.buildActivity(LoadActivity.class).setup();
        Phone.settle();
        printScreen();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            int bluetoothChanges = Phone.bluetoothChanges;
            boolean showScreen = run(line);
            Phone.settle();
            showScreen |= Phone.bluetoothChanges != bluetoothChanges;
            String heard = Phone.heard();
            if (!heard.isEmpty()) System.out.println("peer< " + heard);
            printNotification();
            if (showScreen) printScreen();
            System.out.flush();
        }
        Phone.stop();
    }

    /** Runs one line; true when the screen is to be shown after it. */
    private boolean run(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        if (line.startsWith("AT")) {
            Phone.send(line);
        } else if (words[0].equals("tap") && tap(arg)) {
            return true;
        } else if (line.equals("relaunch")) {
            if (!screen.get().isFinishing()) screen.pause().stop().destroy();
            screen = Robolectric.buildActivity(LoadActivity.class).setup();
            return true;
        } else if (line.equals("connect")) {
            Phone.connect();
        } else if (line.equals("drop")) {
            Phone.drop();
        } else if (words[0].equals("ring") && !arg.isEmpty()) {
            Phone.ring(arg);
        } else if (line.equals("answer")) {
            Phone.answer();
        } else if (line.equals("hangup")) {
            Phone.hangup();
        } else if (words[0].equals("dial") && !arg.isEmpty()) {
            Phone.dial(arg);
        } else if (line.equals("bluetooth on")) {
            BluetoothAdapter.getDefaultAdapter().enable();
        } else if (line.equals("bluetooth off")) {
            BluetoothAdapter.getDefaultAdapter().disable();
        } else if (line.equals("log")) {
            File log = new File(Environment.getExternalStorageDirectory(), "DCIM/TelefUM/TELEFUM.txt");
            System.out.println(log.exists() ? Files.readString(log.toPath()) : "(no log)");
        } else {
            System.out.println("? " + line);
        }
        return false;
    }

    private boolean tap(String id) {
        int viewId = screen.get().getResources().getIdentifier(id, "id", screen.get().getPackageName());
        View view = viewId == 0 || screen.get().isFinishing() ? null : screen.get().findViewById(viewId);
        if (view == null) return false;
        view.performClick();
        return true;
    }

    private void printScreen() {
        LoadActivity activity = screen.get();
        if (activity.isFinishing()) {
            System.out.println("screen: closed");
            return;
        }
        Button connect = activity.findViewById(R.id.btnBTConnect);
        Button service = activity.findViewById(R.id.btnActService);
        CheckBox autoStart = activity.findViewById(R.id.chbAutoStart);
        System.out.println("screen: " + connect.getText() + (connect.isEnabled() ? " (enabled), " : " (disabled), ")
                + service.getText() + (service.isEnabled() ? " (enabled), " : " (disabled), ")
                + autoStart.getText() + (autoStart.isChecked() ? " (checked)" : " (unchecked)"));
    }

    private void printNotification() {
        TelefUMService service = Phone.service(TelefUMService.class);
        Notification shown = service == null ? null : Shadows.shadowOf(service).getLastForegroundNotification();
        String text = shown == null ? null : String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
        if (text != null && !Objects.equals(text, notification)) System.out.println("notification: " + text);
        notification = text;
    }
}
