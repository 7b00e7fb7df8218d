/*
 * Turns one AT-style command string into a reply string. ATE1 and the two reboot commands are
 * handled here, other exact commands and the ATD, AT+VTS= and AT+CLCC prefixes go to a
 * PhoneAdapter, and anything unmatched or throwing becomes ERROR. The constructor must run before
 * makeReboot, because it stores the service in the static field that makeReboot uses.
 */
package ua.in.zvonilka.service;

import android.content.Context;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;

public class ATParser {

	PhoneAdapter phAdapter;
	/**
	 * Static, so each new ATParser replaces the service that makeReboot and every other instance
	 * use.
	 */
	static TelefUMService serv;

	Context ctx;
	
	public ATParser(Context context, TelefUMService parent){
		phAdapter = new PhoneAdapter(context,parent);
		this.ctx=context;
		serv = parent;
	}

	/**
	 * Needs serv set by a prior constructor call. It closes the service's connection before
	 * starting the reboot service.
	 */
	public static String makeReboot(Context context){
		serv.closeConnection(true, true);
		TelefUMService.saveToLog("Closing Connection from makeReboot \n");
		context.startService(new Intent(context,RebootService.class));
		return "OK";
	}

	public static String makeRebootBth(Context context){
		context.startService(new Intent(context,RebootBluetooth.class));
		return "OK";
	}




	/**
	 * Exact commands other than ATE1 set res but still fall through to the prefix checks. Those
	 * checks leave res alone for them; for example, "AT+GMM" gives secondword "AT+" and param
	 * "AT+GM", and it is too short for the seven-character test.
	 */
	public String parseMessage (String message) throws
	IllegalArgumentException, SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		String res = "";
		String param = "";
		String secondword = "";
		try {


			// ATE1 is the only command that returns at once. It sets the shared echo flag.
			if (message.equals("ATE1")){
				TelefUMService.saveToLog("PARSING ATE1 \n");
				TelefUMService.ate = true;

				res = "OK";
				return res;
			}


			if (message.equals("AT+REBSERV")) {
				res = makeReboot(ctx);    
			}

			if (message.equals("AT+REBBTH")) {
				res = makeRebootBth(ctx);    
			}


			if (message.equals("AT+GMM")) {
				res = phAdapter.getPhoneModel();         
			}

			if (message.equals("AT+CIMI")) {
				res = phAdapter.getSimCode();            
			}

			if (message.equals("AT+CHUP")) {
				res = phAdapter.endCall();               
			}

			if (message.equals("ATA")) {
				res = phAdapter.answerCall();            
			}

			if (message.equals("AT+SP")) {
				res = phAdapter.speakerOn();            
			}

			if (message.equals("AT+PH")) {
				res = phAdapter.speakerOff();            
			}

			// The length guards keep substring from throwing on short input. For example,
			// "ATD0501234567;" gives secondword "ATD" and param "ATD05", so call receives
			// "0501234567;".
			if (message.length()>2) secondword = message.substring(0, 3);
			if (message.length()>4) param = message.substring(0, 5);

			if (secondword.equals("ATD") && ! param.equals("ATD>>")) {                
				String msisdn = message.substring(3, message.length()) ;
				res = phAdapter.call(msisdn);
			} else if (param.equals("ATD>>")) {                    
				// This cuts after "ATD" only, so "ATD>>123" passes ">>123" to callSecondSim.
				String msisdn = message.substring(3, message.length()) ;                              
				res = phAdapter.callSecondSim(msisdn);
			} else {

				// "AT+VTS=5" sends "5" to dtmf. AT+CLCC matches any message that starts with those
				// seven characters.
				if (message.length()>6) param = message.substring(0, 7);
				if (param.equals("AT+VTS=")) {                    
					String dtmf = message.substring(7, message.length());
					res = phAdapter.dtmf(dtmf);
				}
				
				if (param.equals("AT+CLCC")) {

					res = phAdapter.getState();
				}
				// Only this branch turns an empty result into ERROR. The ATD branches keep
				// whatever call or callSecondSim returned.
				if (res == "")  res = "ERROR";                                



			}  
		} catch (Exception e) {
			// Any runtime failure becomes ERROR instead of propagating, such as a null message or
			// a null call record read by getState.
			res = "ERROR";
		}

		return res;
	}







}
