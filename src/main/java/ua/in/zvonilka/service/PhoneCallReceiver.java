/*
 * Tracks up to two calls, an active slot and a waiting slot, from phone-state broadcasts and
 * signals TelefUMService with ==OPEN== or ==CLOSE== through serv. getCallState maps EXTRA_STATE to
 * the class's codes: IDLE becomes STATE_ACTIVE, OFFHOOK becomes STATE_DIALING and RINGING becomes
 * STATE_HOLD. onReceive then applies the slot transitions in order. The slots and numbers are
 * static, so they carry over between broadcasts.
 */
package ua.in.zvonilka.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

public class PhoneCallReceiver extends BroadcastReceiver {	
	static final int STATE_ACTIVE = 0;
	static final int STATE_HOLD = 1;
	static final int STATE_DIALING = 2;
	static final int STATE_INCOMING = 4;
	static final int STATE_WAITING = 5;
	/**
	 * The state of an empty slot.
	 */
	static final int STATE_IDLE = -1;	

	/**
	 * While true, OFFHOOK broadcasts are skipped, and the next IDLE one clears the active slot and
	 * sends ==CLOSE==.
	 */
	public static boolean isDialing=false;
	String incomingNumber = null;
	public static String number = null;	
	/**
	 * Number from the previous processed broadcast; an incoming slot that goes off-hook takes its
	 * number from here.
	 */
	public static String lastNumber = null;
	boolean isRinging = false;
	Context context = null;
 
	/**
	 * Every ==OPEN== and ==CLOSE== goes through this, so it must be set before a broadcast arrives
	 * while connected.
	 */
	public static TelefUMService serv=null;
	
    public static CallItem activeCall;
    public static CallItem waitingCall;	

    int getRealState() {
    	TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getCallState();
    }
 
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any exception ends the pass silently, leaving the slots as far as they were updated.
		try{
			this.context = context;
			
			int realState = getRealState();
			
			
			Bundle intentExtras = intent.getExtras();
		    // Without a connection both slots and the dialling flag are reset and nothing is sent.
		    if (!TelefUMService.isConnected) { 
		    	setNulledCalls();
		    	isDialing = false;
	        } else {
	    		// Slots are created lazily as empty: number "" and STATE_IDLE.
	    		if (activeCall==null) activeCall = new CallItem ("",STATE_IDLE);
	        	if (waitingCall==null) waitingCall = new CallItem ("",STATE_IDLE);
	        	
	        	String callState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
	        	int intCallState = getCallState(callState);
	        	TelefUMService.lastCallState=intCallState;
	        	Log.d("TELEFUM", "callstate = "+Integer.toString(intCallState));
	        	number = intentExtras.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);	 

				if (isDialing&&intCallState==STATE_DIALING) {
				} else {
					if (isDialing&&intCallState==STATE_ACTIVE) {
						activeCall.state = STATE_IDLE;
						activeCall.number = "";
						isDialing = false;			
						serv.sendMessage("","==CLOSE==");
					}
					// Ringing, or any broadcast with a number, fills an empty active slot; the
					// chain below may move it again in the same pass.
					if (activeCall.state==STATE_IDLE&&(intCallState==STATE_HOLD||number!=null)) {
						activeCall.state = STATE_INCOMING;
						activeCall.number = number;
						serv.sendMessage("","==OPEN==");
					}
					if (realState==TelephonyManager.CALL_STATE_IDLE && intCallState==STATE_HOLD && number != null) {
						activeCall.state = STATE_INCOMING;
						activeCall.number = number;
						activeCall.incoming = true; 
						serv.sendMessage("","==OPEN==");
					} else if (intCallState==STATE_ACTIVE&&waitingCall.state!=STATE_WAITING) { // трубка брошена
						setNulledCalls();
						serv.sendMessage("","==CLOSE==");

					} else if (activeCall.state==STATE_INCOMING && intCallState==STATE_DIALING) { // поднимаем трубку на входящем звонке
						activeCall.state = STATE_ACTIVE;
						activeCall.number = lastNumber;
					}	else if (activeCall.state==STATE_ACTIVE&&intCallState==STATE_ACTIVE) { // завершили разговор
						if (waitingCall.state==STATE_WAITING) { // есть кто в ожидании
							activeCall.state = STATE_INCOMING;
							activeCall.number = waitingCall.number;
							
							waitingCall.state = STATE_IDLE;
							waitingCall.number = "";
						} else {
							activeCall.state = STATE_IDLE;
							activeCall.number = ""; 
						}
					} else if (activeCall.state==STATE_ACTIVE&&intCallState==STATE_HOLD&&!TextUtils.isEmpty(number)) {
						activeCall.state = STATE_ACTIVE;
						waitingCall.state = STATE_WAITING;
						waitingCall.number = number; 
					} else if (waitingCall.state==STATE_WAITING&&intCallState==STATE_DIALING&&number==null) {
						activeCall.state = STATE_HOLD;
						waitingCall.state = STATE_ACTIVE;//переход по удержанию
					} else if (waitingCall.state==STATE_WAITING&&intCallState==STATE_DIALING&&number!=null) {
						activeCall.state = STATE_ACTIVE;
						waitingCall.state = STATE_IDLE;
					} else if (waitingCall.number.equals(intentExtras.getString(TelephonyManager.EXTRA_INCOMING_NUMBER))&&intCallState==STATE_HOLD) {
						activeCall.state=STATE_INCOMING;
						activeCall.number = intentExtras.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
						waitingCall.state = STATE_IDLE;
						waitingCall.number = "";
					}
					lastNumber = number;
				}
	        }
			
		}  catch (Exception e) { }
	}
		
	public class CustomPhoneStateListener extends PhoneStateListener {
    	private static final String TAG = "CustomPhoneStateListener";
        public void onCallStateChange(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d(TAG,"RINGING");
                    break;
            }
        }
    }

    /**
     * Unknown strings fall back to STATE_ACTIVE, the same code IDLE gets.
     */
    int getCallState (String rawString) {
    	int answer;
    	answer=STATE_ACTIVE;
    	if (rawString.equals("IDLE")||rawString==null) answer=STATE_ACTIVE;
    	if (rawString.equals("OFFHOOK")) answer=STATE_DIALING;
    	if (rawString.equals("RINGING")) answer=STATE_HOLD;
    	return answer;    	
    }
    	
    /**
     * Clears the shared slots in place rather than replacing them; the null checks cover slots not
     * yet created. Only the active slot has incoming and outgoing flags.
     */
    static synchronized void setNulledCalls () {
    	if (activeCall!=null) {
			activeCall.state=STATE_IDLE;
    		activeCall.number="";
    		activeCall.outgoing=false;
    		activeCall.incoming=false;
    	}
    	if (waitingCall!=null) {
			waitingCall.state=STATE_IDLE;
    		waitingCall.number="";
    	}    	
    }

}
