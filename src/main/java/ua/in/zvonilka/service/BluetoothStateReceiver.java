/*
 * Starts TelefUMService when Bluetooth reports it is on and the service's static created flag is
 * false. It stops the service when Bluetooth is off. Broadcasts with any other action return right
 * after the first startService call.
 */
package ua.in.zvonilka.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BluetoothStateReceiver extends BroadcastReceiver {

	
	Context ctx;
	public static String log = null;
	 
    	
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		
		Intent i = new Intent(context, BluetoothClass.class);
		context.startService(i);
		ctx = context;                    
		// Filter out everything except Bluetooth State
		// Exit if not
		
		if (!(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))){
			return;
		
		} else {
		
				
			// Obtain Adapter
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		
			// This reads the adapter's current state rather than the intent extra. Intermediate
			// states such as turning on or turning off therefore match neither branch below.
			int state = btAdapter.getState();      
			Log.d("TELEFUM", "BLUETOOTH STATE = " + Integer.toString(state)); 
			
			if ((state == BluetoothAdapter.STATE_ON) && (isServiceRunning() == false)){
				
				
				try {
					// Waits three seconds on the broadcast thread before starting the service.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}	
				
				context.startService(new Intent(context,TelefUMService.class));
				Log.d("TELEFUM", "STARTING SERVICE"); 
			}
		
			// Runs whether or not the service flag is set.
			if (state == BluetoothAdapter.STATE_OFF)
			{
				context.stopService(new Intent(context,TelefUMService.class));  
			}
		}  
		
    }

	
	private boolean isServiceRunning() {
		// TelefUMService keeps this flag while it exists
        return TelefUMService.serviceCreated;
    }
	
	
	
	
	

}
