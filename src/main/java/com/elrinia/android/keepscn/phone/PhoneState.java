/*
 * Keeps whether a phone call is ringing or in progress, updated by the telephony call-state
 * callbacks this listener receives once registered. Ringing and off-hook set the flag, idle clears
 * it, and other states leave it as it was.
 */
package com.elrinia.android.keepscn.phone;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.elrinia.android.log.Log;

/**
 * This class represents phone call state.
 * 
 */
public class PhoneState extends PhoneStateListener {

    private PhoneState() {
    }

    private static PhoneState instance;

    /**
     * Created lazily on first call; later calls return the same object, so every caller reads one
     * shared state.
     */
    public static PhoneState getInstance() {
        if (instance == null) {
            instance = new PhoneState();
        }

        return instance;
    }

    private static final String TAG = PhoneState.class.getSimpleName();
    /**
     * False until the first call-state callback arrives.
     */
    private boolean inCall;

    public boolean isInCall() {
        return inCall;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        switch (state) {
        case TelephonyManager.CALL_STATE_IDLE:
            Log.d(TAG, "Phone state idle.");
            this.inCall = false;
            break;
        case TelephonyManager.CALL_STATE_OFFHOOK:
            Log.d(TAG, "Phone state off hook.");
            this.inCall = true;
            break;
        // A ringing call counts as in a call even before it is answered.
        case TelephonyManager.CALL_STATE_RINGING:
            Log.d(TAG, "Phone state ringing.");
            this.inCall = true;
            break;
        default:
            break;
        }
    }
}
