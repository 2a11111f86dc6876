/*
 * Shows live cell-radio readings in a tab, filled from two bound services. onCreateView looks up
 * every text view. onResume binds both services through the application context, reads the units
 * and theme settings, and registers a callback once the first service connects. Each callback
 * posts a message to mHandler, whose update() reads every value from the secondary service and
 * then relabels the description views by network type, operator code and phone type. onPause
 * unregisters the callback and unbinds both services, with mIsBound keeping unbinding paired with
 * an earlier bind.
 */
package de.dorroza.gmon2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Tab1Fragment extends Fragment {

	private static final String TAG = "G-MoN";
	/**
	 * Message code the callback posts and handleMessage matches to run update(); any other code
	 * goes to the base Handler.
	 */
	private static final int BUMP_MSG = 1;
	/**
	 * Set right after both bindService calls in onResume and cleared in onPause, so unbindService
	 * runs only after a bind.
	 */
	private boolean mIsBound;
	TextView tv_cid;
	TextView tv_cid_desc;
	TextView tv_lac;
	TextView tv_lac_desc;
	TextView tv3;
	TextView tv4;
	TextView tv5;
	TextView tv6;
	TextView tv7;
	TextView tv8;
	TextView tv9;
	TextView tv_rxl;
	TextView tv_rxl_desc;
	TextView tv_rxq;
	TextView tv_rxq_desc;
	TextView tv_rsrp;
	TextView tv_rsrp_desc;
	TextView tv_rsrq;
	TextView tv_rsrq_desc;
	TextView tv11;
	TextView tv12;
	TextView tv_net;
	TextView tv_net_desc;
	TextView tv14;
	TextView tv15;
	TextView tv16;
	TextView tv_imsi;
	TextView tv_imei;
	TextView tv_memory;
	TextView tv_type;
	TextView tv_type_desc;
	TextView tv_logtime;
	TextView tv_max_aps;
	TextView tv_tv1000b;
	TextView tv_desc_psc;
	TextView tv_desc_rnc;
	TextView tv_simid;
	TextView tv_status;
	TextView tv_callback;
	TextView tv_callback2;
	TextView tv_wlanmac;
	TextView tv_wlan_open;
	TextView tv_clf;
	TextView tv_celldist;
	TextView tv_cellbear;
	TextView tv_celldist_desc;
	TextView tv_cellbear_desc;
	TextView tv_max_wlan_rxl;
	TextView tv_max_wlan_time;
	TextView tv_lcid;
	TextView tv_lcid_desc;
	TextView tv_ecio;
	TextView tv_ecio_desc;
	TextView tv_sep_clf_top;
	TextView tv_sep_clf_bot;

	View rview;
	View sview;
	DisplayMetrics dm;

	/**
	 * Both service proxies stay null until their onServiceConnected runs, and return to null on
	 * disconnect.
	 */
	IRemoteService mService = null;
	ISecondary mSecondaryService = null;

	/**
	 * Chosen in onResume from the units setting; update() uses it only to pick the "m" or "yd"
	 * suffix, without converting the number.
	 */
	boolean isMetric = true;
	public void onCreate() {
		Log.v(TAG, "Fragment onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.v(TAG, "Fragment1 onCreateView");

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater
				.inflate(R.layout.tab1, container, false);
		tv_cid = (TextView) rootView.findViewById(R.id.tv_cid);
		tv_cid_desc = (TextView) rootView.findViewById(R.id.tv_cid_desc);
		tv_lac = (TextView) rootView.findViewById(R.id.tv_lac);
		tv_lac_desc = (TextView) rootView.findViewById(R.id.tv_lac_desc);
		tv3 = (TextView) rootView.findViewById(R.id.textview3);
		// rview and sview are only stored here; nothing else in this class reads them.
		rview = rootView.findViewById(R.id.ta1);
		sview = rootView.findViewById(R.id.tabview1);
		tv5 = (TextView) rootView.findViewById(R.id.textview5);
		tv6 = (TextView) rootView.findViewById(R.id.textview6);
		tv7 = (TextView) rootView.findViewById(R.id.textview7);
		tv8 = (TextView) rootView.findViewById(R.id.textview8);
		tv9 = (TextView) rootView.findViewById(R.id.textview9);
		tv_rxl = (TextView) rootView.findViewById(R.id.tv_rxl);
		tv_rxl_desc = (TextView) rootView.findViewById(R.id.tv_rxl_desc);
		tv_rsrp = (TextView) rootView.findViewById(R.id.tv_rsrp);
		tv_rsrp_desc = (TextView) rootView.findViewById(R.id.tv_rsrp_desc);
		tv_rsrq = (TextView) rootView.findViewById(R.id.tv_rsrq);
		tv_rsrq_desc = (TextView) rootView.findViewById(R.id.tv_rsrq_desc);
		tv11 = (TextView) rootView.findViewById(R.id.textview11);
		tv12 = (TextView) rootView.findViewById(R.id.textview12);
		tv_net = (TextView) rootView.findViewById(R.id.tv_net);
		tv_net_desc = (TextView) rootView.findViewById(R.id.tv_net_desc);
		tv14 = (TextView) rootView.findViewById(R.id.textview14);
		tv15 = (TextView) rootView.findViewById(R.id.textview15);
		tv16 = (TextView) rootView.findViewById(R.id.textview16);
		tv_imsi = (TextView) rootView.findViewById(R.id.text_imsi);
		tv_imei = (TextView) rootView.findViewById(R.id.text_imei);
		tv_type = (TextView) rootView.findViewById(R.id.tv_type);
		tv_type_desc = (TextView) rootView.findViewById(R.id.tv_type_desc);

		// tv_memory is bound to the text_test view id, not a memory-named id.
		tv_memory = (TextView) rootView.findViewById(R.id.text_test);
		tv_logtime = (TextView) rootView.findViewById(R.id.text_logtime);
		tv_max_aps = (TextView) rootView.findViewById(R.id.text_max_aps);
		tv_simid = (TextView) rootView.findViewById(R.id.text_simid);
		tv_status = (TextView) rootView.findViewById(R.id.textview_status);

		tv_callback = (TextView) rootView.findViewById(R.id.text_callback);
		tv_callback2 = (TextView) rootView.findViewById(R.id.text_callback2);
		tv_wlanmac = (TextView) rootView.findViewById(R.id.textview_wlanmac);
		tv_wlan_open = (TextView) rootView.findViewById(R.id.text_wlan_open);
		tv_max_wlan_rxl = (TextView) rootView.findViewById(R.id.text_max_wlan_rxl);
		tv_max_wlan_time = (TextView) rootView.findViewById(R.id.text_max_wlan_time);
		tv_clf = (TextView) rootView.findViewById(R.id.tv_clf);
		tv_celldist = (TextView) rootView.findViewById(R.id.tv_celldist);
		tv_cellbear = (TextView) rootView.findViewById(R.id.tv_cellbear);
		tv_celldist_desc = (TextView) rootView.findViewById(R.id.tv_celldist_desc);
		tv_cellbear_desc = (TextView) rootView.findViewById(R.id.tv_cellbear_desc);
		tv_rxq = (TextView) rootView.findViewById(R.id.tv_rxq);
		tv_rxq_desc = (TextView) rootView.findViewById(R.id.tv_rxq_desc);
		// The value views pair with their label views through these ids: tv1000b shows the PSC
		// value labelled by tv1000a, and textview3 (tv3) shows the RNC value labelled by
		// textview03.
		tv_tv1000b = (TextView)rootView.findViewById(R.id.tv1000b);
		tv_desc_psc = (TextView)rootView.findViewById(R.id.tv1000a);
		tv_desc_rnc = (TextView)rootView.findViewById(R.id.textview03);
		tv_lcid = (TextView)rootView.findViewById(R.id.tv_lcid);
		tv_lcid_desc = (TextView)rootView.findViewById(R.id.tv_lcid_desc);
		tv_ecio = (TextView)rootView.findViewById(R.id.tv_ecio);
		tv_ecio_desc = (TextView)rootView.findViewById(R.id.tv_ecio_desc);
		tv_sep_clf_top = (TextView)rootView.findViewById(R.id.sep_clf_top);
		tv_sep_clf_bot = (TextView)rootView.findViewById(R.id.sep_clf_bot);

		return rootView;
	}

	@Override
	public void onPause() {
		Log.v(TAG, "Fragment1 onPause");
		// Skips unbinding when no bind happened since the last pause.
		if (mIsBound) {
			if (mService != null) {
				try {
					// Unregisters before unbinding so the service stops calling valueChanged on
					// this fragment; a RemoteException means the service process is gone, so there
					// is nothing to unregister.
					mService.unregisterCallback(mCallback);
				} catch (RemoteException e) {

				}
			}
			// Unbinds through the same application context used in onResume, since a connection
			// must be unbound from the context that bound it.
			getActivity().getApplicationContext().unbindService(mConnection);
			getActivity().getApplicationContext().unbindService(mSecondaryConnection);
			mIsBound = false;
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		Log.v(TAG, "Fragment onResume");
		// Binding is asynchronous: mService and mSecondaryService stay null until
		// onServiceConnected runs, so updates begin only after that.
		getActivity().getApplicationContext().bindService(
				new Intent(IRemoteService.class.getName()), mConnection,
				Context.BIND_AUTO_CREATE);
		getActivity().getApplicationContext().bindService(
				new Intent(ISecondary.class.getName()), mSecondaryConnection,
				Context.BIND_AUTO_CREATE);
		mIsBound = true;

		// The units choice is stored as a string, defaulting to "0". For example "0" gives metres
		// and "1" gives yards; a non-numeric value makes parseInt throw NumberFormatException out
		// of onResume.
		String setting_units = settings.getAnwendungsEinstellungen(getActivity()).getString("listunits", "0");
		
		if (Integer.parseInt(setting_units) == 0){
			isMetric = true;
		} else {
			isMetric = false;
		}
		// Runs after onCreateView has filled tv11, tv16 and the separator fields, which setTheme
		// dereferences.
		setTheme();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "Fragment1 onDestroy");
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		Log.v(TAG, "Fragment1 onDestroyView");
		super.onDestroyView();
	}

	public void onActivityCreated() {
		Log.v(TAG, "Fragment1 onActivityCreated");
	}

	public void onAttach() {
		Log.v(TAG, "Fragment1 onAttach");
	}

	@Override
	public void onDetach() {
		Log.v(TAG, "Fragment1 onDetach");
		super.onDetach();
	}

	/**
	 * Reads the white-theme checkbox, default false. When it is set, the two neighbour-cell fields
	 * and the two CLF separators get the dunkelblau colour; otherwise they get blau. It is re-run
	 * on every resume, so a changed setting takes effect when the tab returns.
	 */
	public void setTheme() {

		boolean whitetheme = settings.getAnwendungsEinstellungen(getActivity()).
					getBoolean("chb_gen_whitetheme", false);

		if (whitetheme) {
			tv11.setTextColor(getResources().getColor(R.color.dunkelblau));
			tv16.setTextColor(getResources().getColor(R.color.dunkelblau));
			tv_sep_clf_top.setTextColor(getResources().getColor(
					R.color.dunkelblau));
			tv_sep_clf_bot.setTextColor(getResources().getColor(
					R.color.dunkelblau));
		} else {
			tv11.setTextColor(getResources().getColor(R.color.blau));
			tv16.setTextColor(getResources().getColor(R.color.blau));
			tv_sep_clf_top.setTextColor(getResources().getColor(R.color.blau));
			tv_sep_clf_bot.setTextColor(getResources().getColor(R.color.blau));
	}


	}

	/**
	 * Connection for the primary service, which is used only to register and unregister the update
	 * callback.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				android.os.IBinder service) {
			mService = IRemoteService.Stub.asInterface(service);
			try {
				// Registering here rather than in onResume ensures the proxy exists before
				// registerCallback is called.
				mService.registerCallback(mCallback);
			} catch (RemoteException e) {
				// There is nothing special we need to do if the service has
				// crashed.
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mService = null;

		}
	};

	private ServiceConnection mSecondaryConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				android.os.IBinder service) {
			// The secondary service gets no callback; update() only pulls values from it.
			mSecondaryService = ISecondary.Stub.asInterface(service);
		}

		public void onServiceDisconnected(ComponentName className) {
			mSecondaryService = null;
		};
	};

	/**
	 * valueChanged runs on a binder thread, so it posts to mHandler instead of touching views;
	 * value travels as arg1, but update() ignores it and rereads everything.
	 */
	private IRemoteServiceCallback mCallback = new IRemoteServiceCallback.Stub() {
		public void valueChanged(int value) {
			mHandler.sendMessage(mHandler.obtainMessage(BUMP_MSG, value, 0));
		}
	};
	/**
	 * A Handler built without a Looper uses the looper of the thread that creates this fragment,
	 * so handleMessage, and with it update(), runs there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BUMP_MSG:
				update();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Pulls every reading from the secondary service on each call and overwrites the views;
	 * nothing is cached between calls.
	 */
	private void update() {
		try {
			tv_cid.setText(mSecondaryService.getCID());
			tv_tv1000b.setText(mSecondaryService.getPSC());
			tv3.setText(mSecondaryService.getRNC());
			// The signal level gets a dBm suffix, so a reading of -85 shows as "-85dBm".
			tv_rxl.setText(String.valueOf(mSecondaryService.getGSM_RXL())+"dBm");
			tv_type.setText(String.valueOf(mSecondaryService.getNETWORK_TYPE()));
			tv_lac.setText(mSecondaryService.getLAC());
			tv_net.setText(mSecondaryService.getNET());
			tv_lcid.setText(mSecondaryService.getLCID());
			tv_clf.setText(mSecondaryService.getCLFDescription());
			
			if (isMetric){
				// A distance of 1200 shows as "1200m" when metric or "1200yd" otherwise; the
				// number is the same in both cases.
				tv_celldist.setText(mSecondaryService.getCellDistance()+"m");
			} else {
				tv_celldist.setText(mSecondaryService.getCellDistance()+"yd");
				
			}
			tv_cellbear.setText(mSecondaryService.getCellBearing()+"°");			
			tv_rxq.setText(mSecondaryService.getGSM_QUAL());
			tv_rsrp.setText(String.valueOf(mSecondaryService.getRSRP()));
			tv_rsrq.setText(String.valueOf(mSecondaryService.getRSRQ()));
			tv_ecio.setText(String.valueOf(mSecondaryService.getECIO()));
			tv16.setText(mSecondaryService.getNeighCellNo());
			tv11.setText(mSecondaryService.getNeighCellCount());
			tv12.setText(mSecondaryService.getNeighCellCID());
			tv14.setText(mSecondaryService.getNeighCellLAC());
			tv15.setText(mSecondaryService.getNeighCellRXL());
			
			// The non-short-circuit & evaluates both equals calls even when the type is not LTE.
			// LTE with operator code "26200" labels the PSC and RNC slots SEC and BAND; other LTE
			// uses PCI and CLID.
			if (mSecondaryService.getNETWORK_TYPE().equals("LTE") & (mSecondaryService.getNET().equals("26200"))){
			
									// Each branch sets only the labels it lists. Labels a branch
									// leaves out keep whatever text they were given last; the LTE
									// branches restore the RSRP and RSRQ labels that CDMA renames.
									tv_lac_desc.setText("TAC :");
									tv_desc_psc.setText("SEC :");
									tv_desc_rnc.setText("BAND:");
									tv_cid_desc.setText("eNBI:");
									tv_lcid_desc.setText("ECI :");
									tv_ecio_desc.setText("BW  :");	
									tv_rxq_desc.setText(mSecondaryService.getGSM_QUAL_DESC());
									tv_rxl_desc.setText(mSecondaryService.getGSM_RXL_DESC());										
									tv_rsrp_desc.setText("RSRP:");
									tv_rsrq_desc.setText("RSRQ:");
									
			} else if (mSecondaryService.getNETWORK_TYPE().equals("LTE")){
									
									tv_lac_desc.setText("TAC :");
									tv_desc_rnc.setText("CLID:");
									tv_cid_desc.setText("eNBI:");
									tv_lcid_desc.setText("ECI :");
									tv_ecio_desc.setText("BW  :");	
									tv_desc_psc.setText("PCI :");
									tv_rxq_desc.setText(mSecondaryService.getGSM_QUAL_DESC());
									tv_rxl_desc.setText(mSecondaryService.getGSM_RXL_DESC());										
									tv_rsrp_desc.setText("RSRP:");
									tv_rsrq_desc.setText("RSRQ:");

					
			} else { 				

				// For non-LTE networks the phone type picks the labels: CDMA phones get SID, BID
				// and NID plus base-station latitude and longitude, and other phones get LAC, CID,
				// LCID, PSC and RNC.
				if (mSecondaryService.getPHONETYPE() == TelephonyManager.PHONE_TYPE_CDMA){
						tv_lac_desc.setText("SID :");
						tv_cid_desc.setText("BID :");
						tv_lcid_desc.setText("NID :");
						tv_desc_psc.setText("BLAT:");
						tv_desc_rnc.setText("BLON:");
						tv_rxl_desc.setText("CRXL:");
						tv_rxq_desc.setText("EcIo:");
						tv_rsrp_desc.setText("ERXL:");
						tv_ecio_desc.setText("ESNR:");				
						tv_rsrq_desc.setText("EcIo:");

						
				} else {
						tv_lac_desc.setText("LAC :");
						tv_cid_desc.setText("CID :");
						tv_lcid_desc.setText("LCID:");
						tv_desc_psc.setText("PSC :");
						tv_desc_rnc.setText("RNC :");
						tv_ecio_desc.setText("EcNo:");				
						tv_rxq_desc.setText(mSecondaryService.getGSM_QUAL_DESC());
						tv_rxl_desc.setText(mSecondaryService.getGSM_RXL_DESC());										
				}
			}

		} catch (Exception e) {
			// Any exception, such as a NullPointerException when the callback fires before the
			// secondary service connects or a getter returns null, is only logged. The views set
			// before it keep their new text, and the rest keep their old text.
			Log.v(TAG, e.toString());
		}
	}
		
}
