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
 * Tab showing serving-cell data. It reuses the binding and callback pattern of Tab4Fragment and
 * relabels shared views according to the network type.
 */
public class Tab5Fragment extends Fragment {
	
	private static final String TAG="G-MoN";
	
	IRemoteService mService=null;
	ISecondary     mSecondaryService=null;
	TextView       tv_value_acc,tv_value_speed,tv_value_wlan_open,tv_value_alt,
	               tv_text_wlan_open,tv_text_alt,tv_text_speed,
	 	           tv_value_wlan_time,tv_value_net,tv_value_cell,
	 		       tv_value_max_aps,tv_value_max_wlan_rxl;
	private boolean mIsBound,isMetric = true;	
	private final static int BUMP_MSG = 1;

	/** Inflates the layout and looks up the value and label views. */
	public View onCreateView(LayoutInflater pinflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG,"Fragment5 onCreateView");		
	    View v= pinflater.inflate(R.layout.tab5,container,false);

        tv_value_acc     = (TextView)v.findViewById(R.id.value_acc);
        tv_value_speed   = (TextView)v.findViewById(R.id.value_speed);
        tv_text_speed   	= (TextView)v.findViewById(R.id.text_speed);
        tv_text_alt   	= (TextView)v.findViewById(R.id.text_alt);
        tv_value_alt     = (TextView)v.findViewById(R.id.value_alt);
        tv_value_wlan_open     = (TextView)v.findViewById(R.id.value_wlan_open);
        tv_text_wlan_open     = (TextView)v.findViewById(R.id.text_wlan_open);
        tv_value_max_aps = (TextView)v.findViewById(R.id.value_max_aps);
        tv_value_max_wlan_rxl = (TextView)v.findViewById(R.id.value_max_wlan_rxl);
        tv_value_wlan_time = (TextView)v.findViewById(R.id.value_wlan_time);
        tv_value_cell    = (TextView)v.findViewById(R.id.value_cell);
        tv_value_net     = (TextView)v.findViewById(R.id.value_net);    
    
	    return v;
	}
    
	@Override
	public void onPause(){
		Log.v(TAG,"Fragment5 onPause");
		// mIsBound keeps onPause from unbinding twice, which the platform rejects.
		if (mIsBound) {
	        // If we have received the service, and hence registered with
	        // it, then now is the time to unregister.
	        if (mService != null) {
	            try {	            	
	                // Unregister before unbinding so no callback arrives after pause.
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
		Log.v(TAG,"Fragment5 onResume");
        getActivity().getApplicationContext().bindService(new Intent(IRemoteService.class.getName()), mConnection, Context.BIND_AUTO_CREATE);
       	getActivity().getApplicationContext().bindService(new Intent(ISecondary.class.getName()), mSecondaryConnection,Context.BIND_AUTO_CREATE);
        mIsBound=true;
  
	    // read configured settings : units   	
		SharedPreferences setting = settings.getAnwendungsEinstellungen(getActivity());
		
		// "0" selects metric and any other number selects imperial; a non-numeric value throws.
		if(Integer.parseInt(setting.getString("listunits", "0"))==0){
			isMetric = true;
		}
		else {
			isMetric = false;
		}		
		
		boolean whitetheme=setting.getBoolean("chb_gen_whitetheme", false);
		if(whitetheme){
		}
		else {
		}	
		
        super.onResume();     
    }
	
	
	@Override
	public void onDestroy() {
		Log.v(TAG,"Fragment5 onDestroy");
		super.onDestroy();
	}
	@Override
	public void onDestroyView() {
		Log.v(TAG,"Fragment5 onDestroyView");
		super.onDestroyView();
	}
	
	
	/**
	 * Class for interacting with the main interface of the service.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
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
            mHandler.sendMessage(mHandler.obtainMessage(BUMP_MSG, value, 0));
        }
    };

    private Handler mHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
                case BUMP_MSG:
                	// arg1 is ignored here, so each callback only triggers a refresh.
                	update();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };
	
    
   private void update(){  
	  // A null mSecondaryService or a failed remote call is only logged, and views not yet reached
	  // keep their old text.
	  try  {
	    tv_value_net.setText(mSecondaryService.getNET() + " " + mSecondaryService.getNETWORK_TYPE());
	    // The labels are rewritten on every pass because the network type can change between
	    // callbacks. LTE shows TAC/PCI/RSRP, and any other type shows LAC/PSC/RXL. A null network
	    // type throws and is caught below.
	    if(mSecondaryService.getNETWORK_TYPE().equals("LTE")){
	    	// On LTE the cell shows as CID and RNC joined by a dash, so CID 1234 and RNC 5 give
	    	// "1234-5".
	    	tv_value_acc.setText(mSecondaryService.getCID() + "-" + mSecondaryService.getRNC());
	    	tv_text_speed.setText("TAC :");
	    	tv_text_alt.setText("PCI :");
	    	tv_value_wlan_open.setText(String.valueOf(mSecondaryService.getRSRP()));
	    	tv_text_wlan_open.setText("RSRP:");
	    	// RSRQ and GSM_QUAL share one view, so RSRQ -11 and quality "3" give "-11 / 3".
	    	tv_value_max_aps.setText(mSecondaryService.getRSRQ() + " / " + mSecondaryService.getGSM_QUAL());
	    }
	    else {
	    	tv_value_acc.setText(mSecondaryService.getCID());
	    	tv_text_speed.setText("LAC :");
	    	tv_text_alt.setText("PSC :");	 
	    	tv_value_wlan_open.setText(String.valueOf(mSecondaryService.getGSM_RXL()));
	    	tv_text_wlan_open.setText("RXL :");
	    	tv_value_max_aps.setText(mSecondaryService.getGSM_QUAL());
	    }	    
	    tv_value_cell.setText(mSecondaryService.getCLFLabel());
	   
	    // The distance suffix has no space before it, unlike the other units: "850m" or "850yd".
	    if(isMetric){
	    	tv_value_max_wlan_rxl.setText(mSecondaryService.getCellDistance() + "m");
	    }
	    else {
	    	tv_value_max_wlan_rxl.setText(mSecondaryService.getCellDistance() + "yd");
	    	tv_value_alt.setText(mSecondaryService.getHeight() + " ft");
	    }
	    
	    // These values come from getLAC and getPSC under whichever label was set above. Because
	    // this runs last, it replaces any earlier text in tv_value_alt during this pass.
	    tv_value_speed.setText(mSecondaryService.getLAC());
	    tv_value_alt.setText(mSecondaryService.getPSC());
	    tv_value_wlan_time.setText(mSecondaryService.getDirection() + "°");

	 } catch(Exception e){
		Log.v(TAG,e.toString());
	 }
   }
   
}
