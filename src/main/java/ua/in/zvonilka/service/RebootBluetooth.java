/*
 * Power-cycles the default Bluetooth adapter as a one-shot service: onCreate disables it, stops
 * TelefUMService, waits, re-enables it and stops itself; TelefUMService is not started again here.
 */
package ua.in.zvonilka.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class RebootBluetooth extends Service {
	BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
	@Override
	public void onCreate() {		
		super.onCreate();
		try {
			btAdapter.disable();
			Log.d("TELEFUM","ADAPTER DISABLE");
			stopService(new Intent(RebootBluetooth.this,TelefUMService.class));
			Log.d("TELEFUM","STOP SERVICE");
			// Blocks onCreate, which runs on the main thread.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		btAdapter.enable();
		Log.d("TELEFUM","ADAPTER ENABLE");
		stopSelf();
	}
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	
}
