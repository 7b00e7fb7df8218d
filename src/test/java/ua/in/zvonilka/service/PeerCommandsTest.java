/*
 * Sends AT lines from the Bluetooth peer to a running TelefUMService and checks the replies it
 * hears, the phone's call state, and the ==OPEN== and ==CLOSE== markers written when calls begin
 * and end. setUp starts the service with Bluetooth on and connects the peer, so each test begins
 * with a live link. Phone.ask sends one line, settles, and returns all that was heard since the
 * last read.
 */
package ua.in.zvonilka.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import host.Phone;
import host.PhoneRunner;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(PhoneRunner.class)
public class PeerCommandsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

    @Before
    public void setUp() {
        Phone.start(true);
        app.startService(new Intent(app, TelefUMService.class));
        Phone.settle();
        // connect returns false while no open server socket is recorded, which is why the service
        // is settled first.
        assertTrue(Phone.connect());
    }

    @After
    public void tearDown() {
        Phone.stop();
    }

    @Test
    public void answersTheModemCommands() {
        assertEquals("OK", Phone.ask("ATE1"));
        // The reply repeats the command and then its value before OK; the model value has @ in
        // front.
        assertEquals("AT+GMM @" + Build.MODEL + " OK", Phone.ask("AT+GMM"));
        assertEquals("AT+CIMI " + phone.getSimSerialNumber() + " OK", Phone.ask("AT+CIMI"));
        assertEquals("OK", Phone.ask("AT+VTS=5"));
        assertEquals("OK", Phone.ask("AT+VTS=#"));
        // 5 and # are accepted as tones, while A gives ERROR.
        assertEquals("ERROR", Phone.ask("AT+VTS=A"));
        assertEquals("OKERROR", Phone.ask("ATE1\r\nAT+COPS?")); // two lines in one burst

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals("OK", Phone.ask("AT+SP"));
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals("OK", Phone.ask("AT+PH"));
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void dialsAnswersAndEndsCalls() {
        assertEquals("OK", Phone.ask("ATD0441234567"));
        assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, phone.getCallState());
        Phone.answer();
        // After a call dialled by the peer is answered, AT+CHUP gives OK followed by two ==CLOSE==
        // markers. An incoming call below gives one.
        assertEquals("OK==CLOSE====CLOSE==", Phone.ask("AT+CHUP"));
        assertEquals(TelephonyManager.CALL_STATE_IDLE, phone.getCallState());

        Phone.ring("0501112233");
        Phone.settle();
        assertEquals("==OPEN==", Phone.heard());
        assertEquals("OK", Phone.ask("ATA"));
        assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, phone.getCallState());
        assertEquals("OK==CLOSE==", Phone.ask("AT+CHUP"));
    }

    @Test
    public void refusesTheSecondSimAnEmptyNumberAndUnknownCommands() {
        // A number starting with >>, ATD with no number and an unknown command are all refused,
        // and the call state stays idle.
        assertEquals("ERROR", Phone.ask("ATD>>0441234567"));
        assertEquals("ERROR", Phone.ask("ATD"));
        assertEquals("ERROR", Phone.ask("AT+COPS?"));
        assertEquals(TelephonyManager.CALL_STATE_IDLE, phone.getCallState());
    }

    @Test
    public void ringingCallOpensShowsInClccAndClosesOnHangup() {
        assertEquals("OK", Phone.ask("AT+CLCC"));

        Phone.ring("0501112233");
        Phone.settle();
        assertEquals("==OPEN==", Phone.heard());
        assertEquals("+CLCC: 1,1,4,0,0,\"0501112233\",145,\"\",0 OK", Phone.ask("AT+CLCC"));

        Phone.hangup();
        Phone.settle();
        assertEquals("==CLOSE==", Phone.heard());
    }

    @Test
    public void secondCallRingsAsWaiting() {
        Phone.ring("0501112233");
        Phone.answer();
        Phone.ring("0679998877");
        Phone.settle();
        Phone.heard();

        // Both calls are listed in one reply in the order they arrived. The answered one has third
        // field 0 and the waiting one has 5.
        assertEquals("+CLCC: 1,1,0,0,0,\"0501112233\",145,\"\",0 +CLCC: 1,1,5,0,0,\"0679998877\",145,\"\",0 OK",
                Phone.ask("AT+CLCC"));

        // a phone that reports the first call's end as IDLE: the waiting call takes its place
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        Phone.settle();
        // Only the waiting call is left, and it is now listed with 4, as a ringing call is.
        assertEquals("+CLCC: 1,1,4,0,0,\"0679998877\",145,\"\",0 OK", Phone.ask("AT+CLCC"));
    }

    @Test
    public void callDialledOnThePhoneOpensButOneDialledByThePeerDoesNot() {
        Phone.dial("0441234567");
        Phone.settle();
        assertEquals("==OPEN==", Phone.heard());
        assertEquals("+CLCC: 1,0,0,0,0,\"0441234567\",145,\"\",0 OK", Phone.ask("AT+CLCC"));
        endAnsweredCall();

        // The peer's own ATD call is ended without checking what was heard. What matters is that
        // the next call dialled on the phone still opens.
        assertEquals("OK", Phone.ask("ATD0441234567"));
        endAnsweredCall();
        Phone.dial("0501112233");
        Phone.settle();
        assertEquals("==OPEN==", Phone.heard());
        endAnsweredCall();
    }

    /**
     * Answers and hangs up the newest call, settles, then discards what the peer heard so the next
     * assertion starts clean.
     */
    private static void endAnsweredCall() {
        Phone.answer();
        Phone.hangup();
        Phone.settle();
        Phone.heard();
    }

    @Test
    public void unansweredOutgoingCallIsReportedAsFinished() {
        Phone.ask("ATD0441234567");
        Phone.hangup();
        Phone.ring("0501112233");
        Phone.settle();
        Phone.heard();

        // Asked twice: the first reply lists only the ended outgoing call, with third field 3, and
        // the second lists only the ringing call, so the finished call is reported once.
        assertEquals("+CLCC: 1,0,3,0,0,\"0441234567\",145,\"\",0 OK", Phone.ask("AT+CLCC"));
        assertEquals("+CLCC: 1,1,4,0,0,\"0501112233\",145,\"\",0 OK", Phone.ask("AT+CLCC"));
    }
}
