package ua.in.zvonilka.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class OutgoingCallReceiver extends BroadcastReceiver {

	
	Context context = null;
	public static TelefUMService serv;
	
    static final int STATE_IDLE    =  -1;  // телефон в ждущем режиме (не в разговоре)
    static final int STATE_ACTIVE  =  0;   // телефон в активном режиме (состояние разговора)
    static final int STATE_HOLD    =  1;   // телефонный разговор на удержании (режим удержания вызова)
    static final int STATE_DIALING =  2;   // телефон после набора номера
    static final int STATE_INCOMING = 4;   // телефон когда есть входящий вызов
    static final int STATE_WAITING  = 5;   // телефон когда есть активное соединение и ждет новое

    
    
   
    
    synchronized void saveToLog(String str) {
    	TelefUMService.saveToLog(str + "\n");
	}
    
    @Override
	public void onReceive(Context context, Intent intent) {
    	try {
    		this.context = context;
    		
    		// If activeCall and waiting call is NULL than create them
    		if(PhoneCallReceiver.activeCall == null) {
                PhoneCallReceiver.activeCall = new CallItem("", STATE_IDLE);
            }
    		if(PhoneCallReceiver.waitingCall == null) {
                PhoneCallReceiver.waitingCall = new CallItem("", STATE_IDLE);
            }
    		// This receiver handles outgoing calls, so the state is always dialing
    		int lastCallState = STATE_DIALING;
    		TelefUMService.lastCallState = lastCallState;
    		String phn_number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
    		
    		
    		Log.d("TELEFUM", "callstate = " + Integer.toString(lastCallState));
    		saveToLog(" callstate = " + Integer.toString(lastCallState) + " number=" + phn_number + " intentState=" + intent.getStringExtra("state"));
    		
			// get phone number
			String number = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
			    	
			PhoneCallReceiver.isDialing = true;
			PhoneCallReceiver.activeCall.state = STATE_ACTIVE;
			PhoneCallReceiver.activeCall.outgoing = true;
			PhoneCallReceiver.activeCall.number = number;
		    	
			if (serv.isDialedByTFUM==false) 	serv.sendMessage("", "==OPEN==");
			 else serv.isDialedByTFUM=false;
		    	
				
			PhoneCallReceiver.lastNumber = number; 
		    	
	         
    	} catch (Exception e) {
    	}
	}
    
    int getCallState(String stateStr){
    	int state = STATE_ACTIVE;
    	if (stateStr.equals(STATE_ACTIVE) || (stateStr==null)) state = STATE_ACTIVE;
    	if (stateStr.equals(STATE_DIALING)) state = STATE_DIALING;
    	if (stateStr.equals(STATE_HOLD)) state = STATE_HOLD;
    	return state;
    }    
    
    
    
    // Extend this class if you want to monitor changes in the incoming phone call/
	public class CustomPhoneStateListener extends PhoneStateListener {
        private static final String TAG = "CustomPhoneStateListener";
         
        public void onCallStateChange(int state, String incomingNumber) {
            switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
            {
            	Log.d("CustomPhoneStateListener","RINGING");
                break;
            }
                 
            }
        }
    }
	
}
