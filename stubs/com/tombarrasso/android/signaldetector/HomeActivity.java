/*
 * Listens only while resumed; a GSM value of 99 shows unknown, otherwise dBm is 2 * ASU - 113, so
 * ASU 20 shows -73 dBm.
 */
package com.tombarrasso.android.signaldetector;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the signal detector app's main screen: shows the phone's current signal strength
 * and follows it through the telephony listener.
 */
public class HomeActivity extends Activity {

    private TextView signal;
    private TelephonyManager tm;

    private final PhoneStateListener listener = new PhoneStateListener() {
        @Override
        public void onSignalStrengthsChanged(SignalStrength s) {
            if (s.isGsm()) {
                int asu = s.getGsmSignalStrength();
                signal.setText(asu == 99 ? "RXL: unknown" : "RXL: " + (2 * asu - 113) + " dBm\nASU: " + asu);
            } else {
                signal.setText("RXL: " + s.getCdmaDbm() + " dBm");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        signal = new TextView(this);
        signal.setTextSize(32);
        signal.setGravity(Gravity.CENTER);
        signal.setText("RXL: unknown");
        setContentView(signal);
        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        tm.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    @Override
    protected void onPause() {
        tm.listen(listener, PhoneStateListener.LISTEN_NONE);
        super.onPause();
    }
}
