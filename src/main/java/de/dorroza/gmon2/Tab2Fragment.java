/*
 * Shows the current WLAN details (header, SSID, channel, level, encryption, status, WPS and, on
 * wide or extra-large screens, the MAC), read from one bound service whenever another bound
 * service reports a change. onResume binds both services and colours the headers. The primary
 * connection registers mCallback, which forwards each change as BUMP_MSG to a Handler, so update()
 * runs on the Handler's thread instead of the binder thread. onPause unregisters the callback and
 * unbinds both, with mIsBound pairing each resume with one teardown.
 */
package de.dorroza.gmon2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Tab2Fragment extends Fragment {

	private static final String TAG = "G-MoN";
	private static final int BUMP_MSG = 1;

	/**
	 * Set by mConnection on connect and cleared on disconnect; null until the service connects
	 * after onResume, and used only to register and unregister mCallback.
	 */
	IRemoteService mService = null;
	/**
	 * Source of every string update() shows; while null, update() throws inside its try and the
	 * views keep their old text.
	 */
	ISecondary mSecondaryService = null;

	DisplayMetrics dm;

	boolean isMetric = true;

	/**
	 * True from onResume until onPause, so the unbind calls in onPause run once after each pair of
	 * binds.
	 */
	private boolean mIsBound;

	TextView tv_simid, tv_imei, tv_imsi, tv_max_aps, tv_max_wlan_rxl,
			tv_max_wlan_time, tv_logtime, tv_memory, tv_tv1000b,
			tv_rxl, tv_rxl_desc, tv_rxq, tv_rxq_desc, tv_net, tv_net_desc,
			tv_cellbear, tv_cellbear_desc, tv_celldist, tv_celldist_desc,
			tv_rsrp, tv_rsrp_desc, tv_rsrq, tv_rsrq_desc, tv_lac, tv_lac_desc,
			tv_cid, tv_cid_desc, tv_lcid, tv_lcid_desc, tv_ecio,
			tv_ecio_desc, tv_clf, tv_timer, tv_wps, tv_type, tv_type_desc,
			tv_callback, tv_desc_rnc, tv_desc_psc,
			tv_callback2, tv3, tv4, tv5, tv6, tv7, tv8, tv9, tv11,
			tv12, tv14, tv15, tv16, tv_header, tv_header_ch, tv_header_rxl,
			tv_header_wps, tv_wlanmac, tv_header_wlanmac, tv_header_crypt,
			tv_header_status, tv_status, tv_wlan_open;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		Log.v(TAG, "Fragment2 onCreateView");

		View rootView = inflater.inflate(R.layout.tab2, container, false);

		tv_cid = (TextView) rootView.findViewById(R.id.tv_cid);
		tv_cid_desc = (TextView) rootView.findViewById(R.id.tv_cid_desc);
		tv_lac = (TextView) rootView.findViewById(R.id.tv_lac);
		tv_lac_desc = (TextView) rootView.findViewById(R.id.tv_lac_desc);
		tv3 = (TextView) rootView.findViewById(R.id.textview3);
		tv4 = (TextView) rootView.findViewById(R.id.textview4);
		tv4.setMovementMethod(ScrollingMovementMethod.getInstance());
		tv5 = (TextView) rootView.findViewById(R.id.textview5);
		tv_header_ch = (TextView) rootView.findViewById(R.id.view5);
		tv6 = (TextView) rootView.findViewById(R.id.textview6);
		tv_header_rxl = (TextView) rootView.findViewById(R.id.view6);
		tv7 = (TextView) rootView.findViewById(R.id.textview7);
		tv8 = (TextView) rootView.findViewById(R.id.textview8);
		tv_header_crypt = (TextView) rootView.findViewById(R.id.view8);
		tv_header = (TextView) rootView.findViewById(R.id.view4);
		tv_header_wps = (TextView) rootView.findViewById(R.id.view_wps);
		tv_status = (TextView) rootView.findViewById(R.id.textview_status);
		tv_header_status = (TextView) rootView.findViewById(R.id.view_status);
		tv_wps = (TextView) rootView.findViewById(R.id.textview_wps);

		tv_callback = (TextView) rootView.findViewById(R.id.text_callback);
		tv_callback2 = (TextView) rootView.findViewById(R.id.text_callback2);
		tv_wlanmac = (TextView) rootView.findViewById(R.id.textview_wlanmac);
		tv_header_wlanmac = (TextView) rootView
				.findViewById(R.id.view_wlanmac);
		tv_wlan_open = (TextView) rootView.findViewById(R.id.text_wlan_open);

		return rootView;
	}

	@Override
	public void onPause() {
		Log.v(TAG, "Fragment2 onPause");

		// The callback is unregistered before unbinding so the service stops calling mCallback; a
		// RemoteException is ignored so both unbinds still run.
		if (mIsBound) {
			if (mService != null) {
				try {
					mService.unregisterCallback(mCallback);
				} catch (RemoteException e) {
				}
			}
			// Unbinding goes through the application context because binding did; Android matches
			// the connection against the context it was bound on.
			getActivity().getApplicationContext().unbindService(mConnection);
			getActivity().getApplicationContext().unbindService(
					mSecondaryConnection);
			mIsBound = false;
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		Log.v(TAG, "Fragment2 onResume");
		
		// Both binds are issued on every resume and complete asynchronously, so mService and
		// mSecondaryService may still be null when this method returns.
		getActivity()
				.getApplicationContext()
				.bindService(new Intent(IRemoteService.class.getName()),
						mConnection, Context.BIND_AUTO_CREATE);
		getActivity()
				.getApplicationContext()
				.bindService(new Intent(ISecondary.class.getName()),
						mSecondaryConnection, Context.BIND_AUTO_CREATE);
		// Marks that the next onPause must unbind both connections.
		mIsBound = true;
		// Runs here, after onCreateView has found the header views, so a theme preference changed
		// while paused is applied on return.
		setTheme();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "Fragment2 onDestroy");
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		Log.v(TAG, "Fragment2 onDestroyView");
		super.onDestroyView();
	}

	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className,
				android.os.IBinder service) {
			// Registering here means updates start only once the service is connected; a
			// RemoteException is ignored and leaves the fragment without updates.
			mService = IRemoteService.Stub.asInterface(service);
			try {
				mService.registerCallback(mCallback);
			} catch (RemoteException e) {
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}

	};

	private ServiceConnection mSecondaryConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className,
				android.os.IBinder service) {
			mSecondaryService = ISecondary.Stub.asInterface(service);
		}

		public void onServiceDisconnected(ComponentName className) {
			mSecondaryService = null;
		}
	};

	/**
	 * Called on a binder thread, so it only posts a message; the int travels as arg1, and update()
	 * re-reads all values from the secondary service.
	 */
	private IRemoteServiceCallback mCallback = new IRemoteServiceCallback.Stub() {

		public void valueChanged(int value) {
			mHandler.sendMessage(mHandler.obtainMessage(BUMP_MSG, value, 0));
		}

	};

	/**
	 * Created without a Looper, so it is bound to the thread that constructed the fragment, which
	 * lets update() touch the views.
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
	 * Any exception, such as a null mSecondaryService before connection or after a disconnect,
	 * stops the remaining steps and is only logged; views already set keep their new text.
	 */
	private void update() {
		try {
			tv_header.setText(mSecondaryService.getWLAN_Header());
			tv4.setText(mSecondaryService.getWLAN_SSID());
			tv5.setText(mSecondaryService.getWLAN_Channel());
			tv6.setText(mSecondaryService.getWLAN_Level());

			tv8.setText(mSecondaryService.getWLAN_Crypt());
			tv_status.setText(mSecondaryService.getWLAN_Status());

			tv_wps.setText(mSecondaryService.getWLAN_WPS());

			// The MAC is only shown in landscape or on extra-large screens
      DisplayMetrics displaymetrics = new DisplayMetrics();
      getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
			int height = displaymetrics.heightPixels;
			int wwidth = displaymetrics.widthPixels;

			// Example: a 1280x720 display gives width 1280 > height 720, so the MAC is shown; at
			// 720x1280 it is shown only if the screen size class is extra-large, otherwise the MAC
			// view keeps its previous text.
			if ((wwidth > height)
					|| (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				// Caught separately so a failing MAC lookup, for example a null string making
				// toUpperCase throw, is logged without reaching the outer handler; the other
				// fields are already set by then.
				try {
					tv_wlanmac.setText(mSecondaryService.getWLAN_MAC()
							.toUpperCase());
				} catch (Exception e) {
					Log.e("G-MoN", "gmon update exception " + e.toString());
				}
			}
		} catch (Exception e) {
			Log.v(TAG, "Puh" + e.toString());
		}
	}

	/**
	 * Gives the seven header labels dark blue when the white-theme preference is on, and blue
	 * otherwise; the preference defaults to false. Needs the views from onCreateView, so it must
	 * not run before it.
	 */
	public void setTheme() {
		SharedPreferences setting = settings
				.getAnwendungsEinstellungen(getActivity());
		boolean whitetheme = setting.getBoolean("chb_gen_whitetheme", false);
		if (whitetheme) {
			tv_header.setTextColor(getResources().getColor(R.color.dunkelblau));
			tv_header_wlanmac.setTextColor(getResources().getColor(
					R.color.dunkelblau));
			tv_header_status.setTextColor(getResources().getColor(
					R.color.dunkelblau));
			tv_header_crypt.setTextColor(getResources().getColor(
					R.color.dunkelblau));
			tv_header_ch.setTextColor(getResources().getColor(
					R.color.dunkelblau));
			tv_header_rxl.setTextColor(getResources().getColor(
					R.color.dunkelblau));
			tv_header_wps.setTextColor(getResources().getColor(
					R.color.dunkelblau));
		} else {
			tv_header.setTextColor(getResources().getColor(R.color.blau));
			tv_header_wlanmac.setTextColor(getResources().getColor(
					R.color.blau));
			tv_header_status.setTextColor(getResources().getColor(
					R.color.blau));
			tv_header_crypt.setTextColor(getResources().getColor(
					R.color.blau));
			tv_header_ch.setTextColor(getResources().getColor(
					R.color.blau));
			tv_header_rxl.setTextColor(getResources().getColor(
					R.color.blau));
			tv_header_wps.setTextColor(getResources().getColor(
					R.color.blau));
		}
	}

}
