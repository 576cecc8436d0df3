/*
 * Robolectric tests for a singleton telephony monitor: repeated initialize calls keep one
 * instance, its status string follows signal strengths pushed through the shadow TelephonyManager,
 * and it stops following them after stopListening. A context wrapping null must end in status
 * "e107". Listener registration happens asynchronously, so both tests poll with short sleeps,
 * bounded by a 5-second timeout.
 */
package com.startapp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.ContextWrapper;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import java.lang.reflect.Field;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

@RunWith(RobolectricTestRunner.class)
public class TelephonyStateMonitorTest {

    /**
     * Clears the private static field so each test's initialize builds a fresh monitor; otherwise
     * one test's instance would leak into the next.
     */
    @Before
    public void resetInstance() throws Exception {
        Field instance = TelephonyStateMonitor.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Wraps one GSM cell reading with the given RSSI in dBm into a SignalStrength the shadow can
     * deliver.
     */
    private static SignalStrength signal(int dBm) {
        return SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(
                CellSignalStrengthGsmBuilder.newBuilder().setRssi(dBm).build())).build();
    }

    @Test(timeout = 5000)
    public void collectsSignalStrengthUntilStopped() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager telephony = Shadows.shadowOf(context.getSystemService(TelephonyManager.class));
        TelephonyStateMonitor.initialize(context);
        TelephonyStateMonitor monitor = TelephonyStateMonitor.getInstance();
        // A second initialize must not replace the instance, as the assertSame below checks.
        TelephonyStateMonitor.initialize(context);
        assertSame(monitor, TelephonyStateMonitor.getInstance());
        assertEquals("e106", monitor.getStatus());
        // Signals set before a listener exists reach nobody, so wait for registration first.
        while (telephony.getListener() == null) {
            Thread.sleep(10);
        }
        telephony.setSignalStrength(signal(-73));
        assertEquals("20", monitor.getStatus());
        telephony.setSignalStrength(signal(-91));
        assertEquals("11", monitor.getStatus());
        monitor.stopListening(context);
        // A -51 reading after stopping must leave the last status, "11", unchanged.
        telephony.setSignalStrength(signal(-51));
        assertEquals("11", monitor.getStatus());
    }

    @Test(timeout = 5000)
    public void reportsFailedRegistration() throws Exception {
        // A wrapper with a null base makes registration fail; the loop spins until "e107" appears,
        // and the timeout fails the test if it never does.
        TelephonyStateMonitor.initialize(new ContextWrapper(null));
        while (!"e107".equals(TelephonyStateMonitor.getInstance().getStatus())) {
            Thread.sleep(10);
        }
    }
}
