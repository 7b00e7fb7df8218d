/*
 * Carries out phone actions for parsed AT commands and formats their replies. It dials through an
 * ACTION_CALL activity and ends or answers calls through the hidden ITelephony interface, reached
 * by reflection. It plays DTMF tones, switches the speakerphone, and builds a +CLCC call list from
 * the static call records kept by PhoneCallReceiver. The telephony manager and tone generator are
 * static, so all instances share them.
 */
package ua.in.zvonilka.service;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

public class PhoneAdapter {
	
	/**
	 * Set by each constructor. The static getStateCall relies on it, so it fails until an instance
	 * exists.
	 */
	public static TelephonyManager tm ;
	boolean f_dialing=false;
	boolean f_incoming=false;
	boolean f_speaking=false;
	
	Context ctx;
	TelefUMService serv;
	/**
	 * Created lazily on the first dtmf call and then reused.
	 */
	static ToneGenerator toneGenerator;
	 
    static final int STATE_IDLE    =  -1;  // телефон в ждущем режиме (не в разговоре)
    static final int STATE_ACTIVE  =  0;   // телефон в активном режиме (состояние разговора)
    static final int STATE_HOLD    =  1;   // телефонный разговор на удержании (режим удержания вызова)
    static final int STATE_DIALING =  2;   // телефон после набора номера
    static final int STATE_INCOMING = 4;   // телефон когда есть входящий вызов
    static final int STATE_WAITING  = 5;   // телефон когда есть активное соединение и ждет новое

    
	public PhoneAdapter (Context context, TelefUMService parent){
		try {
			ctx = context;
			serv = parent;
			// A failure here only writes to the log. tm is then left as before, and later calls
			// that use it throw.
			tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		} catch (Exception e){
			TelefUMService.saveToLog(" ctx in PhonaAdapter == null\n");
		}
		
	} 

	public String getPhoneModel(){
		return "AT+GMM @" + Build.MODEL + " OK";
	}
	
	/**
	 * Falls back to the device id when the SIM serial is null or empty, giving for example
	 * "AT+CIMI <id> OK".
	 */
	public String getSimCode(){
		String sim = "AT+CIMI ";
		// check if simcard returns null regarding emulators
		// if it is, try to obtain deviceid
		String serial = tm.getSimSerialNumber();
		if (serial == null || serial.equals("")) serial = tm.getDeviceId();
		sim = sim + serial;
		
		sim = sim + " OK";
   	   	
      	
		return sim;
	}
	
   	
	/**
	 * Has a side effect: when the phone is idle, it resets the shared call records before
	 * returning.
	 */
	public static int getStateCall() {
		int state = tm.getCallState();
		if (state == TelephonyManager.CALL_STATE_IDLE) PhoneCallReceiver.setNulledCalls();

				return state;
		
	}	
	
	
	 /**
	  * An empty number gives ERROR. Otherwise ';' characters are removed, so "0501234567;" dials
	  * "tel:0501234567". NEW_TASK is needed because the activity is started from a service
	  * context.
	  */
	 public String call(String msisdn) {
		 
		String resp = "";

		 if (msisdn.equals("")){
			 resp = "ERROR";
		 
		 } else {		 
			 msisdn=msisdn.replace(";", "");
			 resp = "OK";
			 
			 Intent callintent = new Intent(Intent.ACTION_CALL);
 	         callintent.setData(Uri.parse("tel:" + msisdn));
 	         callintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
 	         serv.startActivity(callintent);
 	         // OutgoingCallReceiver checks this flag. For calls dialed here it clears the flag
 	         // rather than sending "==OPEN==".
 	         serv.isDialedByTFUM=true;
 	         
		 }
		 return resp;     
		  
     }

	 /**
	  * If getTS returns null, the call throws, and the catch turns that into ERROR.
	  */
	 public String endCall() {
		 
		 String resp = "";
		 try {
		     	getTS().endCall();
		     	resp = "OK";
		     	
		    } 
		    catch (Exception e) {
		    	e.printStackTrace();
		    	resp = "ERROR";
		    }

			return resp;
	}
	
	public String answerCall() {
		
		
		
		String resp = "";
		 try {
		     	getTS().answerRingingCall();
		     	resp = "OK";
		     	     	
		    } 
		    catch (Exception e) {
		    	e.printStackTrace();
		    	resp = "ERROR";
		    }

			return resp;
	}
	
	/**
	 * Invokes TelephonyManager's non-public getITelephony through reflection. It returns null if
	 * any reflective step fails.
	 */
	ITelephony getTS() {
		
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		ITelephony iTelephony = null;
		try {
		    Class<?> c = Class.forName(tm.getClass().getName());
		    Method m = c.getDeclaredMethod("getITelephony");
		    m.setAccessible(true);
		    iTelephony = (ITelephony) m.invoke(tm);
		} catch (Exception e){
		    e.printStackTrace();
		}
		
		return iTelephony;
	}
	
	/**
	 * "*" and "#" map to the S and P tones, and other input is parsed as an integer. Non-numeric
	 * text throws and yields ERROR, while a number outside 0..9 such as "12" plays nothing but
	 * still yields OK.
	 */
	public String dtmf(String code){
		String res = "ERROR";
		try {
		if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);
		 if (code.equals("*")) toneGenerator.startTone(ToneGenerator.TONE_DTMF_S, 500); 
  	     else if (code.equals("#")) toneGenerator.startTone(ToneGenerator.TONE_DTMF_P, 500);
  	     
  	     else {
  	      
  	      int codeint = Integer.parseInt(code);
  	      
     
           switch(codeint){
           case 0: toneGenerator.startTone(ToneGenerator.TONE_DTMF_0, 500); break;         
           case 1: toneGenerator.startTone(ToneGenerator.TONE_DTMF_1, 250); break;
           case 2: toneGenerator.startTone(ToneGenerator.TONE_DTMF_2, 500); break;
           case 3: toneGenerator.startTone(ToneGenerator.TONE_DTMF_3, 500); break;
           case 4: toneGenerator.startTone(ToneGenerator.TONE_DTMF_4, 500); break;
           case 5: toneGenerator.startTone(ToneGenerator.TONE_DTMF_5, 500); break;
           case 6: toneGenerator.startTone(ToneGenerator.TONE_DTMF_6, 500); break;
           case 7: toneGenerator.startTone(ToneGenerator.TONE_DTMF_7, 500); break;
           case 8: toneGenerator.startTone(ToneGenerator.TONE_DTMF_8, 500); break;
           case 9: toneGenerator.startTone(ToneGenerator.TONE_DTMF_9, 500); break;
           
           }	
  	     }       
         res = "OK";
		} catch (Exception e)
		 { }
		 
   
   return res;
 }	
	
    /**
     * Puts audio in in-call mode before routing to the speaker.
     */
    public String speakerOn(){
    	
   	 	AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		am.setMode(AudioManager.MODE_IN_CALL);
		am.setSpeakerphoneOn(true);

        return "OK";
   }
	
	/**
	 * Only turns the speaker off and leaves the audio mode unchanged.
	 */
	public String speakerOff(){
           AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
			
   			am.setSpeakerphoneOn(false);

  return "OK";
 }
	
	
	public String callSecondSim(String msisdn){
		String resp = "ERROR";
		
	  	 return resp;
	}
	
	
	
	/**
	 * Assumes activeCall and waitingCall are non-null. The idle check calls getStateCall only when
	 * both direction flags are false, because of short-circuit evaluation. A pending
	 * finishOutgoing reply is returned once and then cleared.
	 */
	public String getState(){
		String s = "+CLCC: 1,";
		int activeState = PhoneCallReceiver.activeCall.state;
		int waitingState = PhoneCallReceiver.waitingCall.state;
		if ((PhoneCallReceiver.activeCall.incoming == false) && 
			(PhoneCallReceiver.activeCall.outgoing == false) &&
			(getStateCall() == TelephonyManager.CALL_STATE_IDLE)) s = "OK";
		 else 
			 if (TelefUMService.finishOutgoing != "") {
				 s = TelefUMService.finishOutgoing;
				 TelefUMService.finishOutgoing = "";
			 } else {
		
		// For an outgoing active call to 0501234567 in state 0 with no waiting call, the result is
		// +CLCC: 1,0,0,0,0,"0501234567",145,"",0 OK.
		if (PhoneCallReceiver.activeCall.outgoing) s += "0,";
		 else s+= "1,";
		//  0 = outgoing
		//  1 = incoming
		
		switch (activeState) {
		// Idle is reported as active. Any state not listed appends nothing.
		case -1: s += "0"; break; // idle 0 = ACTIVE
		case 0: s += "0"; break; // 0 = ACTIVE
		case 1: s += "1"; break; // 1 = ON HOLD
		case 2: s += "2"; break; // DIALING
		case 3: s += "3"; break; // ALERTING
		case 4: s += "4"; break; // INCOMING
		case 5: s += "5"; break; // WAITING
		}
		
		s += ",0,0,";
		s += "\"" + PhoneCallReceiver.activeCall.number + "\"";
		s += ",145,\"\",0";
		
		// if we have Waiting Call
		if (waitingState != STATE_IDLE){
			// A waiting call is appended on the same line after a space. Its direction is 0 only
			// for state 3, and the raw state value is written as-is.
			s += " +CLCC: 1,";
			if (waitingState == 3) s+="0,";
			else s+="1,";
			s += Integer.toString(waitingState) + ","; // call type
			s += "0," + "0,"; // mode, multis
			s += "\"" + PhoneCallReceiver.waitingCall.number + "\"";
			s += ",145,\"\",0";
		}
			
		s += " OK";
		Log.d(s,"");
		 }
		return s;
	}
		
	

}
