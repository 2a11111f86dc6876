package de.dorroza.gmon2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Tab showing GPS, SIM, WLAN and heap figures, refreshed each time the remote service fires its
 * callback while the fragment is resumed.
 */
public class Tab4Fragment extends Fragment {
	
	private static final String TAG="G-MoN";
	
	IRemoteService mService=null;
	ISecondary     mSecondaryService=null;
	TextView       tv_value_acc,tv_value_speed,tv_value_wlan_open,tv_value_alt,
	               tv_value_uptime,tv_value_freememory,tv_value_memory,tv_value_logtime,
	 	           tv_value_wlan_time,tv_value_simid,tv_value_imsi,tv_value_imei,
	 		       tv_value_max_aps,tv_value_lat,tv_value_lon,tv_value_max_wlan_rxl,
	 		       tv_value_max_wlan_time;
	TextView       tv_title1,tv_title2,tv_title3;
	private boolean mIsBound,isMetric = true;	
	private final static int BUMP_MSG = 1;

	/** Inflates the layout and looks up the value views. */
	public View onCreateView(LayoutInflater pinflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG,"Fragment4 onCreateView");
		View v= pinflater.inflate(R.layout.tab4,container,false);

	    tv_value_lat     = (TextView)v.findViewById(R.id.value_lat);
        tv_value_lon     = (TextView)v.findViewById(R.id.value_lon);
        tv_value_acc     = (TextView)v.findViewById(R.id.value_acc);
        tv_value_speed   = (TextView)v.findViewById(R.id.value_speed);
        tv_value_alt     = (TextView)v.findViewById(R.id.value_alt);
        tv_value_wlan_open     = (TextView)v.findViewById(R.id.value_wlan_open);
        tv_value_imsi    = (TextView)v.findViewById(R.id.value_imsi);
        tv_value_imei    = (TextView)v.findViewById(R.id.value_imei);
        tv_value_memory  = (TextView)v.findViewById(R.id.value_max_heap);
        tv_value_freememory  = (TextView)v.findViewById(R.id.value_free_heap);
        tv_value_logtime = (TextView)v.findViewById(R.id.value_logtime);
        tv_value_max_aps = (TextView)v.findViewById(R.id.value_max_aps);
        tv_value_simid   = (TextView)v.findViewById(R.id.value_simid);
        tv_value_uptime  = (TextView)v.findViewById(R.id.value_uptime);
        tv_value_max_wlan_rxl = (TextView)v.findViewById(R.id.value_max_wlan_rxl);
        tv_value_max_wlan_time = (TextView)v.findViewById(R.id.value_max_wlan_time);
        tv_value_wlan_time = (TextView)v.findViewById(R.id.value_wlan_time);
        
        tv_title1        = (TextView)v.findViewById(R.id.title1);
        tv_title2        = (TextView)v.findViewById(R.id.title2);
        tv_title3        = (TextView)v.findViewById(R.id.title3);
    
	    return v;
	}  
    
	@Override
	public void onPause(){
		Log.v(TAG,"Fragment4 onPause");
		// mIsBound keeps onPause from unbinding twice, which the platform rejects with an
		// IllegalArgumentException.
		if (mIsBound) {
	        // If we have received the service, and hence registered with
	        // it, then now is the time to unregister.
	        if (mService != null) {
	            try {	            	
	                // Unregister before unbinding so the service stops calling mCallback once the
	                // fragment is paused.
	                mService.unregisterCallback(mCallback);
	            } catch (RemoteException e) {
	                // There is nothing special we need to do if the service
	                // has crashed.
	            }
	        }
	        // Detach our existing connection.
	        getActivity().getApplicationContext().unbindService(mConnection);
	        getActivity().getApplicationContext().unbindService(mSecondaryConnection);
	        mIsBound = false;
	    }
	    super.onPause();
	}
	
	
	@Override
    public void onResume() {
		Log.v(TAG,"Fragment4 onResume");
        // Both bindings go through the application context, so onPause must unbind through the
        // same context. mIsBound is set without checking what bindService returns.
        getActivity().getApplicationContext().bindService(new Intent(IRemoteService.class.getName()), mConnection, Context.BIND_AUTO_CREATE);
       	getActivity().getApplicationContext().bindService(new Intent(ISecondary.class.getName()), mSecondaryConnection,Context.BIND_AUTO_CREATE);
        mIsBound=true;
  
	    // read configured settings : units   	
		SharedPreferences setting = settings.getAnwendungsEinstellungen(getActivity());
		
		// "listunits" is stored as a string. "0" selects metric and any other number selects
		// imperial; a non-numeric value makes parseInt throw out of onResume.
		if(Integer.parseInt(setting.getString("listunits", "0"))==0){
			isMetric = true;
		}
		else {
			isMetric = false;
		}		
		
		// The title views are set in onCreateView, which always runs before onResume.
		boolean whitetheme=setting.getBoolean("chb_gen_whitetheme", false);
		if(whitetheme){
			tv_title1.setTextColor(getResources().getColor(R.color.dunkelblau));
			tv_title2.setTextColor(getResources().getColor(R.color.dunkelblau));
			tv_title3.setTextColor(getResources().getColor(R.color.dunkelblau));
		}
		else {
			tv_title1.setTextColor(getResources().getColor(R.color.blau));
			tv_title2.setTextColor(getResources().getColor(R.color.blau));
			tv_title3.setTextColor(getResources().getColor(R.color.blau));
		}	
		
        super.onResume();     
    }
	
	
	@Override
	public void onDestroy() {
		Log.v(TAG,"Fragment4 onDestroy");
		super.onDestroy();		
	}
	@Override
	public void onDestroyView() {
		Log.v(TAG,"Fragment4 onDestroyView");
		super.onDestroyView();
	}
	
	
	/**
	 * Class for interacting with the main interface of the service.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
	    // This runs on the main thread. Callbacks can arrive as soon as registerCallback returns.
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // This is called when the connection with the service has been
	        // established; get the client-side interface from the raw IBinder
	        // and register for callbacks.
	        mService = IRemoteService.Stub.asInterface(service);
	        
	        
	        try {
	            mService.registerCallback(mCallback);
	        } catch (RemoteException e) {
	            // In this case the service has crashed before we could even do anything with it; we can count on soon being disconnected anyway
	        }
	    }

	    public void onServiceDisconnected(ComponentName className) {
	        // This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed.
	        mService = null;
	        Toast.makeText(getActivity(), "G-Mon remote service disconnected unexpectedly", Toast.LENGTH_SHORT).show();
	    }
	};
	
	
	
	private ServiceConnection mSecondaryConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // This is called when the connection with the service has been
	        // established; get the client-side interface from the raw IBinder.
	        mSecondaryService = ISecondary.Stub.asInterface(service);

	    }

	    public void onServiceDisconnected(ComponentName className) {
	        // This is called when the connection with the service has been
	        // unexpectedly disconnected -- that is, its process crashed.
	        mSecondaryService = null;
	    }
	};
	
	
	
    /**
     * This implementation is used to receive callbacks from the remote service.
     */
    private IRemoteServiceCallback mCallback = new IRemoteServiceCallback.Stub() {

        public void valueChanged(int value) {
            // This runs on a binder thread, so it only posts; the views are touched in mHandler,
            // on the looper of the thread that built this fragment. arg1 carries the value and
            // arg2 is unused.
            mHandler.sendMessage(mHandler.obtainMessage(BUMP_MSG, value, 0));
        }
    };

    private Handler mHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
                case BUMP_MSG:
                	// arg1 is shown in seconds, so 125 gives "125 s"; the remaining views are then
                	// read fresh from the secondary service.
                	tv_value_uptime.setText(msg.arg1 + " s");
                	update();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

    };
	
    
   private void update(){  
	  // mSecondaryService is null until its binding connects, and any remote call can fail. The
	  // exception is only logged, and views not yet reached keep their previous text until the
	  // next callback.
	  try  {
		tv_value_lon.setText(mSecondaryService.getGPS_LON() + " °");
		tv_value_lat.setText(mSecondaryService.getGPS_LAT() + " °");	    		
		// Only the unit suffix depends on isMetric; the numbers are appended exactly as the
		// service returns them.
		if(isMetric){
			tv_value_acc.setText(mSecondaryService.getGPS_ACC() + " m");
			tv_value_alt.setText(mSecondaryService.getHeight() + " m");
		}
		else {
			tv_value_acc.setText(mSecondaryService.getGPS_ACC() + " yd");
			tv_value_alt.setText(mSecondaryService.getHeight() + " ft");
		}
		tv_value_speed.setText(mSecondaryService.getSpeed());
		tv_value_imsi.setText(mSecondaryService.getIMSI());
		tv_value_imei.setText(mSecondaryService.getIMEI());
		tv_value_simid.setText(mSecondaryService.getSIMID());
		tv_value_wlan_open.setText(String.valueOf(mSecondaryService.getWLAN_OPEN()));
		tv_value_max_aps.setText(String.valueOf(mSecondaryService.getMAX_AP()));
	    tv_value_max_wlan_rxl.setText(mSecondaryService.getMAX_WLAN_RXL() + " dBm");
	    tv_value_wlan_time.setText(mSecondaryService.getWLAN_SCAN_TIME() + " ms");
		tv_value_max_wlan_time.setText(mSecondaryService.getMAX_WLAN_SCAN_TIME() + " ms");
	    tv_value_logtime.setText(mSecondaryService.getLOG_TIME() + " ms");
	    
	    // Integer division by 1048576 (1024*1024) truncates, so 201326592 bytes shows "192 MB" and
	    // 100000000 bytes shows "95 MB".
	    tv_value_memory.setText(Runtime.getRuntime().maxMemory()/1048576 + " MB");
	 	// The double division keeps the fraction, so 13107200 bytes shows "12.5 MB".
	 	tv_value_freememory.setText((double)Runtime.getRuntime().freeMemory()/(1024*1024) + " MB");


	 } catch(Exception e){
		Log.v(TAG,e.toString());
	 }
   }
   
}
