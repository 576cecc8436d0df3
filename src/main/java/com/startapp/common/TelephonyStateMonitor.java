/*
 * Keeps the latest GSM signal strength reading as a string for callers to read. initialize creates
 * one shared instance and starts a thread that registers a signal-strength listener and then
 * loops, so callbacks keep arriving on that thread. Each callback overwrites status, which starts
 * as "e106" and becomes "e107" if setup throws. stopListening unregisters the listener and quits
 * that thread's looper.
 */
package com.startapp.common;

import android.content.Context;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/**
 * This class handles the collection of telephony state.
 *
 */
public final class TelephonyStateMonitor {

    private volatile PhoneStateListener listener = null;

    private volatile Looper looper;

    /**
     * Volatile because the looper thread writes it while callers read it from other threads.
     */
    volatile String status = "e106";

    private static volatile TelephonyStateMonitor instance;

    public void stopListening(Context context) {
        // looper is set only after registration succeeds, so while it is null there is nothing to
        // stop.
        if (looper != null) {
            listen(context, PhoneStateListener.LISTEN_NONE);
            looper.quit();
        }
    }

    private void listen(Context context, int events) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(listener, events);
    }


    // Creates the singleton once and registers the listener on a dedicated looper thread.
    public static synchronized void initialize(final Context context) {
        if (instance == null) {
            instance = new TelephonyStateMonitor();


            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    try {
                        // This local shadows the static field but is the same object, which was
                        // assigned before the thread started.
                        final TelephonyStateMonitor instance = getInstance();
                        instance.listener = new PhoneStateListener() {
                            @Override
                            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                                instance.status = String.valueOf(signalStrength.getGsmSignalStrength());
                            }
                        };
                        instance.listen(context, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                        // Stored only after listen returns, so stopListening never finds a looper
                        // whose listener was not registered.
                        instance.looper = Looper.myLooper();
                    } catch (Throwable e) {
                        getInstance().status = "e107";
                        return;
                    }
                    // Blocks for the life of the thread so signal-strength callbacks keep
                    // arriving.
                    Looper.loop();
                }
            });
            thread.start();
        }
    }

    /**
     * Returns null until initialize has been called.
     */
    public static TelephonyStateMonitor getInstance() {
        return instance;
    }

    public String getStatus() {
        return status;
    }
}
