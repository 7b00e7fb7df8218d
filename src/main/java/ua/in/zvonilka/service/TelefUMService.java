/*
 * Runs an Android service that listens for one RFCOMM Bluetooth connection, reads
 * newline-terminated text commands from the peer, hands each one to ATParser and writes the parsed
 * reply back. onCreate opens the server socket through AcceptThread and registers receivers for
 * ACL connect and disconnect, for adapter state and for call-log changes. When accept() succeeds,
 * connected() starts InputThread and sets the socket streams; InputThread then polls every 100 ms,
 * answering each line through sendMessage. closeConnection tears the link down and, depending on
 * its two flags, keeps the server socket and starts a fresh AcceptThread after two seconds. Static
 * fields such as serv, ctx, isConnected, ate and finishOutgoing share state with other receiver
 * classes, and saveToLog appends to BluetoothStateReceiver.log.
 */
package ua.in.zvonilka.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.CallLog;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.UUID;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TelefUMService extends Service {

    /**
     * Set to the running instance in onCreate and handed to PhoneCallReceiver and
     * OutgoingCallReceiver; it is also the context passed to setLatestEventInfo, ATParser and
     * makeReboot.
     */
    public static TelefUMService serv;
    private BluetoothAdapter btAdapter = null;
    private BluetoothServerSocket btServer = null;
    private BluetoothSocket btSocket = null;
    private OutputStream outStream = null;
    InputStream inStream = null;
    /**
     * Current reader thread; closeConnection stops it by setting its f_stop flag rather than
     * interrupting it.
     */
    InputThread it;
    /**
     * devTFUM holds the device from the latest ACL connect broadcast, and mReceiver compares
     * disconnect broadcasts against its address.
     */
    BluetoothDevice devTFUM, devTemp;

    /**
     * Set only when an ACL disconnect arrives while the adapter is disabled; once true it ends the
     * InputThread loop, makes sendMessage return false and blocks closeConnection from restarting
     * AcceptThread.
     */
    boolean adapterDown = false;
    boolean wasAccepted = false;
    boolean serverCreated = false;

    public static int lastCallState;
    /**
     * Written by CallLogObserver: a +CLCC line for an outgoing call that logged zero duration
     * while connected, or empty otherwise.
     */
    public static String finishOutgoing = "";

    public static boolean destroyed = false;
    /**
     * Cleared by every closeConnection; when InputThread's idle counter reaches 30 it decides
     * between a full close with makeReboot (false) and a stream-only close that restarts accepting
     * (true).
     */
    public static boolean ate = false;
    public static boolean serviceCreated = false;

    public boolean isDialedByTFUM = false;
    /**
     * Set by onDestroy before it closes the link, so that closeConnection does not spawn a new
     * AcceptThread on a dying service.
     */
    public boolean isDestroying = false;

    /**
     * A client must connect with this same UUID to find the service record that
     * listenUsingRfcommWithServiceRecord publishes.
     */
    private static final UUID MY_UUID = UUID
            .fromString("231a8350-e8aa-11e1-aff1-0800200c9a66");

    static Context ctx;
    /**
     * True from a successful accept() until closeConnection; it picks the notification icon and
     * gates the disconnect handling and the call-log status line.
     */
    static boolean isConnected = false;

    // Bluetooth radio state
    private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Intent checkIntent = new Intent( context, BluetoothClass.class );
            context.startService( checkIntent );

            String action = intent.getAction();

            if (action.equals( BluetoothAdapter.ACTION_STATE_CHANGED )) {
                // Reads the adapter's current state instead of the intent's extra; on
                // STATE_TURNING_OFF the peer gets ==DISCONNECT== first, and then socket and server
                // are closed with no restart.
                if( btAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF ) {

                    if( outStream != null )
                        sendMessage( "", "==DISCONNECT==" );

                    closeConnection( true, true );
                    Log.d( "TELEFUM", "closeConnection() adapterOff"  );

                }
            }

        }
    };

    /**
     * Any ACL connection, from whichever device, replaces devTFUM, so the last device to connect
     * is the one whose disconnect will close the link.
     */
    private final BroadcastReceiver mCommReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {

                try {
                    Log.d( "TELEFUM", "Comming connect" );

                    devTemp = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Looks the device up again by address through the adapter so that the stored
                    // object comes from btAdapter rather than from the parcel.
                    devTemp = btAdapter.getRemoteDevice( devTemp.getAddress() );
                    devTFUM = devTemp;

                    Log.d( "TELEFUM", "Device defined" );
                    saveToLog( "Comming connect \n"  );
                } catch (Exception e) {
                    if( e != null )
                        Log.d( "TELEFUM", e.getMessage().toString() );
                }

            }
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            BluetoothDevice devBC = null;
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                try {

                    devBC = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );

                } catch ( Exception e ) {
                    if(e!=null) Log.e(e.getMessage().toString(), e.getMessage().toString());
                }

                // A disconnect that arrives while the radio is disabled counts as the adapter
                // going down, which stops reading and sending for good.
                if( btAdapter != null )
                    if( !btAdapter.isEnabled() ) adapterDown = true;

                // Closes only when the disconnecting device has the same address as devTFUM and a
                // link is up; other devices' disconnects are ignored.
                if ( devBC != null && devTFUM != null ) {
                    if (devBC.getAddress().equals(devTFUM.getAddress())
                            && isConnected) {

                        try {
                            Log.d("TELEFUM", "closeConnection() from Disconnected isConected = false");
                            closeConnection(true, true);
                        } catch (Exception e) {
                            saveToLog("closeConnection() from Disconnected isConected = false \n");
                        }

                    }
                }
            }
        }
    };

    /**
     * Each call posts a notification under id 1337, so it replaces the previous one; the icon
     * reflects isConnected at the moment of the call and msg becomes the text.
     */
    void showForegroundMessage( String msg ) {

        try {
            Notification notification;

            if( isConnected )
                notification = new Notification(R.drawable.icon_connected,
                    "TelefUM-service", System.currentTimeMillis());
            else
                notification = new Notification(R.drawable.icon_wait,
                        "TelefUM-service", System.currentTimeMillis());

            Intent notificationIntent = null;
            // The activity class is resolved by name at runtime; tapping the notification brings
            // that activity to the top without creating a second copy.
            try {
                notificationIntent = new Intent(this,
                        Class.forName("ua.in.zvonilka.service.LoadActivity"));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);

            notification.setLatestEventInfo(serv, "TelefUM-service", msg,
                    pendingIntent);

            // FLAG_NO_CLEAR keeps the user from swiping the ongoing notification away while the
            // service runs in the foreground.
            notification.flags |= Notification.FLAG_NO_CLEAR;

            startForeground(1337, notification);

        } catch (Exception e) {
            saveToLog("FOREGROUND FAILED");
            Log.e("TELEFUM", " FOREGROUND SHOW ERROR \n");
        }

    }

    @Override
    public void onCreate() {
        try {
            super.onCreate();

            // saveToLog appends with +=, so the shared log starts as a non-null marker string
            // instead of the text "null".
            if ( BluetoothStateReceiver.log == null ) {
                BluetoothStateReceiver.log = "startLogging";}
            saveToLog("SERVICE CREATING \n");

            serviceCreated = true;

            // The adapter must be set before AcceptThread is built, because its constructor opens
            // the server socket through it.
            btAdapter = BluetoothAdapter.getDefaultAdapter();

            ctx = getApplicationContext();
            serv = this;

            destroyed = false;

            Log.d( "TELEFUM", "Service Created" );

            showForegroundMessage("Служба запущена...");

            saveToLog("FOREGROUND SHOWING \n");

            Toast.makeText(ctx, "Служба TelefUM активирована", Toast.LENGTH_SHORT).show();

            saveToLog("STARTING ACCEPT THREAD \n");
            // Accepting starts before the receivers are registered; the first AcceptThread runs
            // while the rest of onCreate continues.
            at = new AcceptThread();
            at.start();

            PhoneCallReceiver.serv = serv;
            OutgoingCallReceiver.serv = serv;

            IntentFilter discon = new IntentFilter(
                    BluetoothDevice.ACTION_ACL_DISCONNECTED);
            this.registerReceiver(mReceiver, discon);

            IntentFilter connected = new IntentFilter(
                    BluetoothDevice.ACTION_ACL_CONNECTED);
            this.registerReceiver(mCommReceiver, connected);

            IntentFilter radioState = new IntentFilter( BluetoothAdapter.ACTION_STATE_CHANGED );
            this.registerReceiver(mStateReceiver, radioState);

            // Both call slots start out idle with an empty number, so PhoneCallReceiver has
            // objects to update from the first call on.
            PhoneCallReceiver.activeCall = new CallItem( "", PhoneCallReceiver.STATE_IDLE );
            PhoneCallReceiver.waitingCall = new CallItem( "", PhoneCallReceiver.STATE_IDLE );

            ContentResolver contentResolver = ctx.getContentResolver();
            // The observer's Handler is created on the thread running onCreate, and onChange
            // callbacks are delivered through it.
            mObserver = new CallLogObserver(new Handler(), ctx);

            contentResolver.registerContentObserver(
                    Uri.parse("content://call_log/calls"), true, mObserver);


            saveToLog("SERVICE CREATED \n");

        } catch (Exception e) {
            if (e != null)
                Log.e("TELEFUM", "Error on onCreate : " + e.getMessage() + "\n");
            saveToLog("CREATING FAILED");
        }

    }

    AcceptThread at;
    CallLogObserver mObserver;

    /**
     * The constructor opens the listening socket only when none exists, so an AcceptThread started
     * again by closeConnection(false, ...) reuses the existing server.
     */
    private class AcceptThread extends Thread {

        public AcceptThread() {

            try {

                Log.d("TELEFUM", "Create AcceptThread");

                if (btServer == null) {
                    btServer = btAdapter
                            .listenUsingRfcommWithServiceRecord(
                                    "TelefUM-service", MY_UUID);

                    Log.d("TELEFUM", "Server Created");

                    serverCreated = true;
                }

            } catch (Exception e) {
                Log.e("Accept Thread", "Listening failed", e);
                saveToLog("Accept Thread, Listening failed \n");
            }
        }

        public void run() {

            // A thread started while a link is still up does not accept; it closes the streams
            // while keeping socket and server, and that close can itself schedule another
            // AcceptThread.
            if (isConnected) {

                Log.d("TELEFUM", "closeConnection() from AcceptThread");
                closeConnection(false, false);

            } else {
                try {

                    Log.d("TELEFUM", "Before Accept");

                    // If the server socket could not be opened in the constructor, the thread just
                    // ends and nothing listens.
                    if( btServer == null )
                        return;

                    // Blocks until a peer connects, or throws when the server is closed or accept
                    // fails.
                    btSocket = btServer.accept();

                    saveToLog("connected = true \n");
                    isConnected = true;
                    showForegroundMessage("Соединено");
                    wasAccepted = true;

                    Log.d("TELEFUM", "Accepted");
                    saveToLog("Connection accepted \n");

                } catch ( Exception e) {
                    if(e != null) {
                        Log.d("TELEFUM", "accept() failed cause "
                                + e.getMessage().toString());
                        saveToLog("connected=false cause error = " + e.getMessage().toString() + "\n");

                        // An error whose message contains "peer" triggers a full close with no
                        // restart followed by ATParser.makeReboot; any other failure falls through
                        // with isConnected false, so connected() is skipped.
                        if( e.getMessage().toString().contains("peer") ) {
                            closeConnection( true, true );
                            ATParser.makeReboot( ctx );

                            return;
                        }
                    }
                    else saveToLog("connected=false \n");

                }

                // Only a socket obtained from a successful accept reaches connected(), which
                // starts the reader for it.
                if (btSocket != null && isConnected) {

                    connected();

                    Log.d("TELEFUM", "Load connected()");
                }
            }

        }

    }

    /**
     * closeServer also closes btSocket and btServer, and notStartAT suppresses the restart; for
     * example closeConnection(false, false) with the server still open sleeps 2 s and starts a new
     * AcceptThread on the same server, while closeConnection(true, x) nulls btServer and so never
     * restarts.
     */
    public void closeConnection( boolean closeServer, boolean notStartAT ) {

        Log.d("TELEFUM", "closeConnection() start");

        try{

            saveToLog("closeConnection() \n" );

            isConnected = false;
            ate = false;

            // The reader sees this flag on its next loop pass and returns.
            if( it != null ) it.f_stop = true;

            if (inStream != null) {
                inStream.close();
                inStream = null;

                Log.d("TELEFUM", "inStream closed");
            }

            if (outStream != null) {
                outStream.close();
                outStream = null;

                Log.d("TELEFUM", "outStream closed");
            }

            if (btSocket != null) {

                // When the server is kept, the socket is left open and still referenced; only the
                // streams have been dropped.
                if( closeServer ) {
                    btSocket.close();
                    btSocket = null;
                }

                Log.d("TELEFUM", "btSocket closed");
            }

            if ( closeServer && btServer != null ) {

                btServer.close();
                btServer = null;

                Log.d("TELEFUM", "Server Killed");

            }

            Log.d("TELEFUM", "closeConnection() finished");
            showForegroundMessage( "Разъединено" );
            }catch(Exception e){if (e != null) Log.d("TELEFUM", "closeConnection() exception " + e.getMessage().toString());}

        try{
            Log.d("TELEFUM", "btSocket Closed from closeConnection()");

            // Interrupting the previous AcceptThread does not unblock accept() on an RFCOMM server
            // socket; only closing the server does that.
            at.interrupt();

            // Restart requires every condition at once: the caller allowed it, the adapter is not
            // down, the server still exists and the service is not being destroyed.
            if( !notStartAT && !adapterDown && btServer != null ) {

                if( !isDestroying ) {

                    try {
                        // The 2-second pause runs on the caller's thread, so a call from a
                        // receiver or from InputThread blocks for that long before the new
                        // AcceptThread starts.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    at = new AcceptThread();
                    at.start();
                }

            }

        }catch (Exception e ){ saveToLog("Starting AcceptThread failed"); }

    }

    /**
     * Started by connected() before the streams exist, so each pass checks inStream before reading
     * from it.
     */
    public class InputThread extends Thread {

        BufferedReader bReader = null;
        public boolean f_stop = false;
        public String incomingStr;
        boolean f_sent_create = false;
        TextView tv;

        @Override
        public void run() {

            try {

            ATParser at  = new ATParser( ctx, serv );
            int counter = 0;

            saveToLog("starting input thread \n");

            try {

                // Each pass handles the stop flag, then reads one line, then sleeps 100 ms; the
                // loop ends only when the adapter goes down or one of the branches below returns.
                while (!adapterDown) {

                    // On stop, the flag is reset and a stream-only close follows, which may start
                    // a new AcceptThread.
                    if (f_stop) {
                        f_stop = false;
                        bReader.close();

                        closeConnection( false, false);
                        saveToLog("stopped by flag \n");

                        Log.d("TELEFUM", "InputThread stopped by flag");

                        return;
                    }

                    if (outStream != null && !f_sent_create) {

                        saveToLog("sending ==CREATE== \n");
                        f_sent_create = true;

                    }

                    if (inStream != null) {
                        if (bReader == null) bReader = new BufferedReader(new InputStreamReader(
                                inStream));

                        // Counts passes since the last non-empty line; null lines (end of stream)
                        // and empty lines do not reset it.
                        counter++;

                        // After 30 passes without a non-empty line, which is about 3 s of sleeps
                        // plus read time, the link is treated as dead; ate chooses between a full
                        // close with makeReboot and a plain close that keeps the server and
                        // accepts again.
                        if (counter == 30) {
                            saveToLog("counter > 30 \n");

                            if( !ate ) {
                                closeConnection( true, true );
                                ATParser.makeReboot( serv );
                            }
                            else closeConnection( false, false );

                            Log.d("TELEFUM", "closeConnection() from counter");

                            return;
                        }

                        // readLine blocks until a full line arrives, so while the peer is silent
                        // the counter does not advance.
                        incomingStr = bReader.readLine();

                        if (incomingStr != null && !"".equals(incomingStr)) {

                            String parsedAnswer;

                            counter = 0;

                            saveToLog("IN: " + incomingStr + "\n");

                            parsedAnswer = at.parseMessage( incomingStr );

                            saveToLog("RESPONSE STRING " + parsedAnswer + " \n");

                            // A failed send means the adapter is down or the write threw, so
                            // socket and server are closed without any restart.
                            if( sendMessage( incomingStr, parsedAnswer) == false ) {

                                closeConnection( true, true );

                                saveToLog( "AT stopped \n" );

                                return; }
                        }

                    }

                    // sleep is static, so this pauses the current thread for 100 ms between polls.
                    this.sleep(100);
                }

                Log.d("TELEFUM", "InputThread stopped by adapterDown");
                saveToLog("flag adapterdown \n");

            } catch (Exception e) {

                if (e != null) {

                    Log.d("TELEFUM", e.getMessage().toString() );
                    Log.d("TELEFUM", "closeConnection() from InputThread exception");
                    saveToLog("IO EXCEPTION FROM INPUT THREAD"
                            + e.getMessage().toString() + " \n");

                } else
                    saveToLog("IO EXCEPTION FROM INPUT THREAD \n");

                // A read failure, such as the socket closing, keeps the server and returns to
                // accepting.
                closeConnection(false, false);

            }

            }catch(Exception ie){

                // The outer handler catches failures from building ATParser and from the
                // closeConnection call inside the inner handler.
                if(ie != null)
                    saveToLog("InterruptedException FROM INPUT THREAD" + ie.getMessage().toString() + " \n");
                else
                    saveToLog("InterruptedException FROM INPUT THREAD \n");

        }
        }

    }

    /**
     * Static and synchronized, so lines written from the receivers and both threads are not
     * interleaved in the shared log string.
     */
    public static synchronized void saveToLog( String message ) {

        try {

            String mydate = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

            // The whole accumulated log is written on each call, so every file write contains all
            // messages since the service started.
            BluetoothStateReceiver.log += " " + mydate + " " + message + "\n";

            File sdCard = Environment.getExternalStorageDirectory();
            File dir = new File ( sdCard.getAbsolutePath() + File.separator + "DCIM" + File.separator + "TelefUM" );

            dir.mkdir();

            File outputFile = new File (sdCard.getAbsolutePath() + File.separator + "DCIM" + File.separator + "TelefUM" + File.separator + "TELEFUM.txt");

            // A new FileHandler is opened for each message and closed right after, with the
            // handler attached to the logger only for this one record.
            FileHandler fhandler  = new FileHandler ( outputFile.getAbsolutePath());
            Logger logger      = Logger.getLogger("ua.in.zvonilka.service");
            logger.addHandler(fhandler);

            logger.log(Level.WARNING, BluetoothStateReceiver.log);
            logger.removeHandler(fhandler);

            fhandler.close();
        }catch (Exception e){
            // The failure notice is posted to the main looper because saveToLog is also called
            // from background threads.
            if(ctx != null)
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() { Toast.makeText(ctx, "Logging Failed", Toast.LENGTH_LONG).show(); } }); }

    }

    /**
     * Returns true whenever the write did not throw, including the case where outStream is null;
     * it returns false only when the adapter is down or an exception occurred.
     */
    public synchronized boolean sendMessage(String in, String out) {

        if (!adapterDown) {

            try {

                // A null parser reply is sent as the text ERROR, so the peer always gets an
                // answer.
                if( out == null ) out = "ERROR";

                byte[] msgBuffer = null;

                if (out != null) msgBuffer = out.getBytes();

                // The reply is written as raw bytes in the platform default charset, with no line
                // terminator added.
                if( outStream != null ) if( msgBuffer != null ) outStream.write( msgBuffer );
                // With no output stream, the link is closed with the server kept, but the method
                // still logs and returns true.
                if( outStream == null ) {

                    saveToLog( " SendMessage failed cause outStream = null\n" );
                    closeConnection( false, false );

                }

                Log.d("TELEFUM", "IN: " + in + " OUT:" + out);
                saveToLog("OUT:" + out + "\n" );

                return true;
            } catch (Exception e) {
                try {
                    if (e != null)
                        saveToLog("SEND MESSAGE ERROR" + e.getMessage() + "\n");
                    else
                        saveToLog("SEND MESSAGE ERROR \n");

                    // Any write failure calls makeReboot before returning false.
                    ATParser.makeReboot( serv );

                } catch (Exception ee) {
                    if (ee != null)
                        saveToLog("SEND MESSAGE EXCEPTION INSIDE"
                                + ee.getMessage() + " \n");
                    else
                        saveToLog("SEND MESSAGE EXCEPTION INSIDE \n");
                }
            }
        }
        return false;
    }

    /**
     * Called by AcceptThread once it holds a connected socket.
     */
    public synchronized void connected() {

        try {
            Log.d("TELEFUM", "connected");

            // The reader starts before the streams are assigned; it waits because it checks
            // inStream on every pass.
            it = new InputThread();
            it.start();

            Log.d("TELEFUM", "IT started");

            inStream = btSocket.getInputStream();
            outStream = btSocket.getOutputStream();

            Log.d("TELEFUM", "Streams defined");

            isConnected = true;

        } catch (Exception e) {

            if (e != null)
                saveToLog("connected() error = "+ e.getMessage().toString() + "\n");
            else
                saveToLog("connected() error = \n");

        }
    }

    @Override
    public void onDestroy() {

        try{

            // destroyed guards against running the teardown twice; the finally block also checks
            // it so that receivers are unregistered only once.
            if( destroyed )
                return;

            Log.d("TELEFUM", "Destroying");

            // Tells the peer the link is ending before the sockets are closed.
            if( outStream != null ) sendMessage( "", "==DISCONNECT==" );

            isDestroying = true;

            Log.d("TELEFUM", "closeConnection() from Destroying");
            closeConnection( true , true );

            Log.d("TELEFUM", "Receivers Unregistered");
            Log.d("TELEFUM", "btSocket nulled");

            }finally{

                // Runs even when the closing steps above throw, so receivers, the observer and the
                // foreground state are always released on the first destroy.
                if( !destroyed ) {
                    saveToLog("SERVICE DESTROYING \n");

                    destroyed = true;

                    this.unregisterReceiver( mReceiver );
                    this.unregisterReceiver( mCommReceiver );
                    this.unregisterReceiver( mStateReceiver );
                    ctx.getContentResolver().unregisterContentObserver( mObserver );

                    Toast.makeText(ctx, "Служба TelefUM деактивирована",
                            Toast.LENGTH_SHORT).show();

                    serviceCreated = false;

                    Log.d("TELEFUM", "super Destroyed");

                    super.onDestroy();

                }

            }

    }

    /**
     * Returns null, so clients cannot bind to this service; it can only be started.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Watches the call log and, after each change, looks only at the newest entry to publish an
     * outgoing-call status line for the peer.
     */
    public class CallLogObserver extends ContentObserver {
        private Context context;
        public CallLogObserver(Handler h, Context c) {
            super(h);
            context = c;
        }
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // Once the adapter is down no status line is produced.
            if(adapterDown) return;

            Log.i("TELEFUM", "CallLogs Onhange()");
            // Get all the CallLog records currently in the System
            try {
                Cursor c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, "date DESC");
                // Move the cursor to the newest call
                if (c != null) {
                    if (c.moveToFirst()) {
                        String number;
                        // Only an outgoing newest entry changes finishOutgoing; for incoming or
                        // missed entries the previous value stays in place.
                        int type = Integer.parseInt(c.getString(c.getColumnIndex(CallLog.Calls.TYPE)));
                        if (type == CallLog.Calls.OUTGOING_TYPE) {
                            number = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
                            long callDuration = c.getLong(c.getColumnIndex(CallLog.Calls.DURATION));
                            Log.i("TELEFUM", "numer = " + number + " type = " + type + " duration = " + callDuration );
                            // An unanswered outgoing call is reported as a finished call status
                            if ( callDuration == 0 && isConnected) {
                                // For example, number 0501234567 with duration 0 while connected
                                // gives +CLCC: 1,0,3,0,0,"0501234567",145,"",0 OK.
                                finishOutgoing = "+CLCC: 1,0,3,0,0,\"" + number + "\",145,\"\",0 OK";
                            } else finishOutgoing = "";
                        }
                    }

                    c.close();
                } else Log.e("TELEFUM", "Call Logs Cursor is Empty");
            } catch (Exception e) {
                Log.e("TELEFUM", "Error on onChange : " + e.toString());
            }

        }
    }

}
