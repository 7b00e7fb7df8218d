package ua.in.zvonilka.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

public class LoadActivity extends Activity {
	
	
	private BluetoothAdapter btAdapter = null;
	
	// Buttons to start the service and enable bluetooth
	public static Button btnConnect;
	public static Button btnService;
	
	// Refreshes the buttons when bluetooth state changes
	private final  BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
	    @Override
		public void onReceive(Context ctx, Intent intent) {
			Intent i = new Intent(ctx, BluetoothClass.class);
			ctx.startService(i);
			refreshButtons();
	    }
	};

	Activity act;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;

		setContentView(R.layout.activity_load);
		
		// Obtain instance of bluetooth adapter
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// Filter for bluetooth state changes and register it
		// needed to change button states if bluetooth turned on/off
		IntentFilter intentparam = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		this.registerReceiver(mStateReceiver, intentparam);
	
		// when user pressed "Exit" button - activity finishes
		Button btn  = (Button) findViewById(R.id.btnExit);
		btn.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View arg0) {
		              finish();
		        }
		});
		
		btnService = (Button) findViewById(R.id.btnActService);
		refreshBtnService(); // make proper reaction to this button
		
		// Enable bluetooth
		btnConnect  = (Button) findViewById(R.id.btnBTConnect);
		btnConnect.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View arg0) {
	              btAdapter.enable();
	        }
		});
		
		refreshButtons();
		
		
		// Setting Check Box "Auto Start"
		CheckBox chb = (CheckBox) act.findViewById(R.id.chbAutoStart);
		chb.setChecked(loadAutoPref()); // set the same state as stored in preferences
		chb.setOnCheckedChangeListener(check_listener);
       
    
	}
	
	CompoundButton.OnCheckedChangeListener check_listener =
		new CompoundButton.OnCheckedChangeListener() {

			// react to checked box.
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				savePref(buttonView.isChecked());
			}
      
	};
     

     @Override
     public void onDestroy() {
    	unregisterReceiver(mStateReceiver);
    	super.onDestroy();
    }

     @Override
     public void onResume() {
    	super.onResume();
    	refreshButtons();
    }
	
    
	public void refreshButtons(){
		
		
		
		// check if bluetooth supported by the phone and adapter is not null
		// Show error if not
        if (btAdapter==null) Toast.makeText(act,"Bluetooth Not supported. Aborting.", Toast.LENGTH_LONG).show();
        else {        
            	// check if bluetooth enabled
        	  
            	// adapter not enabled - Button "Turn on" enabled
        		if (!btAdapter.isEnabled()) {
        			btnConnect.setEnabled(true);
        			btnConnect.setText("Включить Bluetooth");
        		}
        		// adapter enabled - Button "Turn on" is set to "Disabled"
        		else if (btAdapter.isEnabled()) {
        			btnConnect.setText("Bluetooth включен");
        			btnConnect.setEnabled(false);
        		}
                   
        		btnService.setEnabled(true);
                if (!isServiceRunning()) {
                	btnService.setText("Активировать службу...");
                	if (!btAdapter.isEnabled()) btnService.setEnabled(false);
                }    
                else {
                		btnService.setText("Выключить службу...");
                }
        }
     }
	
	// Action for btnService
	// It starts/stops TelefUMService.
	// It won't start without Bluetooth.
	public void refreshBtnService(){
		btnService.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View arg0) {
	        	if (!isServiceRunning()) {
	            	if (!btAdapter.isEnabled()) {
	            		Toast.makeText(getApplicationContext(), "Сначала включите Bluetooth", Toast.LENGTH_SHORT).show();
	            	}
	            	else {
	            	   act.startService(new Intent(act, TelefUMService.class));
	            	   refreshButtons();
	            	}
	            }
	            else {
	            		act.stopService(new Intent(act, TelefUMService.class));
	            		refreshButtons();
	            }
	            
	        	
	        	
	        }
		});
		
	}
	
	// check is service running?
	private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("ua.in.zvonilka.service.TelefUMService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
	

	
	void savePref(boolean chk){

		   SharedPreferences prefs;
		   Context ctx = act.getApplicationContext();
		   prefs = ctx.getSharedPreferences("ua.in.zvonilka.service", MODE_PRIVATE);
		   SharedPreferences.Editor editor = prefs.edit();
		   editor.putBoolean("autostart", chk);
		   editor.commit();

	}
	
	boolean loadAutoPref() {
		SharedPreferences prefs;
		Context ctx = act.getApplicationContext();
		prefs = ctx.getSharedPreferences("ua.in.zvonilka.service", MODE_PRIVATE);
		
	   return prefs.getBoolean("autostart", false);
	}


}
