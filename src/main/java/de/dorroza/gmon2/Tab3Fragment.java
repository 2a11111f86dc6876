/*
 * Shows a cell history text from a bound service, refreshed each time another bound service
 * signals a change through a callback. onResume binds both services, reads the unit and theme
 * preferences and colours the header. The primary connection registers mCallback, which posts
 * BUMP_MSG to a Handler that calls update() on the Handler's thread. onPause unregisters the
 * callback and unbinds both, guarded by mIsBound so teardown happens once per resume.
 */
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

public class Tab3Fragment extends Fragment {

	private static final String TAG = "G-MoN";
	private static final int BUMP_MSG = 1;

	IRemoteService mService = null;
	ISecondary mSecondaryService = null;

	/**
	 * Set from the listunits preference on each resume: true when it parses to 0, false for any
	 * other number.
	 */
	private boolean isMetric = true;

	private boolean mIsBound;

	TextView tv_callback2, tv_header;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		Log.v(TAG, "Fragment3 onCreateView");

		View rootView = inflater.inflate(R.layout.tab3, container, false);

		tv_callback2 = (TextView) rootView.findViewById(R.id.text_callback2);
		tv_header = (TextView) rootView.findViewById(R.id.text_header);

		return rootView;
	}

	@Override
	public void onPause() {
		Log.v(TAG, "Fragment3 onPause");

		// The callback is unregistered before unbinding so the service stops calling mCallback; a
		// RemoteException is ignored so both unbinds still happen.
		if (mIsBound) {
			if (mService != null) {
				try {
					mService.unregisterCallback(mCallback);
				} catch (RemoteException e) {
				}
			}
			getActivity().getApplicationContext().unbindService(mConnection);
			getActivity().getApplicationContext().unbindService(
					mSecondaryConnection);
			mIsBound = false;
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		Log.v(TAG, "Fragment3 onResume");
		getActivity()
				.getApplicationContext()
				.bindService(new Intent(IRemoteService.class.getName()),
						mConnection, Context.BIND_AUTO_CREATE);
		getActivity()
				.getApplicationContext()
				.bindService(new Intent(ISecondary.class.getName()),
						mSecondaryConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
		SharedPreferences setting = settings
				.getAnwendungsEinstellungen(getActivity());
		// The preference is stored as a string and defaults to "0"; for example "1" parses to 1
		// and makes isMetric false.
		int unit = Integer.parseInt(setting.getString("listunits", "0"));
		if (unit == 0) {
			isMetric = true;
		} else {
			isMetric = false;
		}

		// Same colour choice as setTheme(), done inline with the preferences already loaded.
		boolean whitetheme = setting.getBoolean("chb_gen_whitetheme", false);
		if (whitetheme) {
			tv_header.setTextColor(getResources().getColor(R.color.dunkelblau));
		} else {
			tv_header.setTextColor(getResources().getColor(R.color.blau));
		}

		super.onResume();
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "Fragment3 onDestroy");
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		Log.v(TAG, "Fragment3 onDestroyView");
		super.onDestroyView();
	}

	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className,
				android.os.IBinder service) {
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
	 * Runs on a binder thread, so it only hands off to mHandler instead of touching the view.
	 */
	private IRemoteServiceCallback mCallback = new IRemoteServiceCallback.Stub() {

		public void valueChanged(int value) {
			mHandler.sendMessage(mHandler.obtainMessage(BUMP_MSG, value, 0));
		}
	};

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
	 * A null mSecondaryService, before connection or after a disconnect, throws here and is only
	 * logged, leaving the previous history text in place.
	 */
	private void update() {
		try {
			tv_callback2.setText(mSecondaryService.getCellHistory());
		} catch (Exception e) {
			Log.v(TAG, e.toString());
		}
	}

	/**
	 * Reads only the theme preference, unlike onResume, and recolours the header; tv_header must
	 * already be set by onCreateView.
	 */
	public void setTheme() {
		SharedPreferences setting = settings
				.getAnwendungsEinstellungen(getActivity());
		boolean whitetheme = setting.getBoolean("chb_gen_whitetheme", false);
		if (whitetheme) {
			tv_header.setTextColor(getResources().getColor(R.color.dunkelblau));
		} else {
			tv_header.setTextColor(getResources().getColor(R.color.blau));
		}
	}

}
