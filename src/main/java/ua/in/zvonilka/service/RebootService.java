/*
 * Restarts TelefUMService as a one-shot service: onCreate stops it, writes to TelefUMService's
 * log, waits one second, starts it again, logs, and stops itself.
 */
package ua.in.zvonilka.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class RebootService extends Service {
	
	@Override
	public void onCreate() {		
		super.onCreate();
		stopService(new Intent(RebootService.this,TelefUMService.class));
		Log.d("TELEFUM","Service stopping from reboot");
		TelefUMService.saveToLog("SERVICE STOPPED BY REBOOT \n");
		
		try {
			// Also blocks the main thread; the pause separates the stop from the new start.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		startService(new Intent(RebootService.this,TelefUMService.class));
		TelefUMService.saveToLog("SERVICE STARTED BY REBOOT \n");
		Log.d("TELEFUM","Service started from reboot");
		stopSelf();

	}
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	
}
