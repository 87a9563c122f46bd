/*
 * Tests the outgoing call screen dialled from the keypad: its status texts, the timer once the far
 * end answers, hanging up and the call-log row, a number the PBX rejects, and the proximity
 * sensor's wake lock. dial() signs in, dials, and builds the call screen from the started intent
 * only up to onResume, so each test chooses when the screen becomes visible. System properties set
 * in @Before are cleared in @After so they do not leak into other tests.
 */
package com.dradalix.pbx;

import android.content.Context;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.CallLog;
import android.view.View;
import android.widget.TextView;

import com.dradalix.pbx.ui.CallActivity;
import com.dradalix.pbx.ui.MainActivity;
import com.dradalix.pbx.util.MyCall;
import com.dradalix.pbx.util.Pjsua2Manager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: the outgoing call screen: Calling..., Ringing..., the timer once answered, hang up; an unknown number. */
public class OutgoingCallTest extends AppTestBase {

    /** Android shows the call screen's window, so its timer ticks; Robolectric marks windows visible only when asked. */
    @Before
    public void markWindowsVisible() {
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
    }

    @After
    public void unmarkWindowsVisible() {
        System.clearProperty("robolectric.areWindowsMarkedVisible");
    }

    /** Calls number from the keypad; the call screen opens up to onResume, before the PBX answers. */
    private ActivityController<CallActivity> dial(String number) throws Exception {
        MainActivity main = signIn();
        ((TextView) main.findViewById(R.id.text_box)).setText(number);
        main.findViewById(R.id.call_button).performClick();
        // Building the screen from the recorded intent, instead of letting Android launch it, lets
        // the test stop before visible().
        return Robolectric.buildActivity(CallActivity.class, shadowOf(app).getNextStartedActivity()).create().start().resume();
    }

    private static String text(CallActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void callingRingingAnsweredWithATimerThenHungUpAndLogged() throws Exception {
        DeviceProviders.callLog();
        ActivityController<CallActivity> opening = dial("1002");
        MyCall call = Pjsua2Manager.getInstance().currentCall;
        // Before the window is visible the status is "Calling..."; after visible() it turns to
        // "Ringing...".
        assertEquals("Calling...", text(opening.get(), R.id.status_field));
        CallActivity screen = opening.visible().get();
        assertEquals("Ringing...", text(screen, R.id.status_field));

        // The far end answers by the call's id; the status hides and the timer shows.
        FarEnd.answer(call.getId());
        idle();
        assertEquals(View.GONE, screen.findViewById(R.id.status_field).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.timer_field).getVisibility());
        // Advances 5500 ms of fake time; the timer is expected to read whole seconds, 00:05.
        ShadowLooper.idleMainLooper(5500, TimeUnit.MILLISECONDS);
        assertEquals("00:05", text(screen, R.id.timer_field));

        screen.findViewById(R.id.hangup_button).performClick();
        idle();
        assertFalse(call.isActive());
        assertTrue(screen.isFinishing());
        Cursor log = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] {"number", "type", "duration"}, null, null, null);
        assertTrue(log.moveToFirst());
        // Type 2 is CallLog.Calls.OUTGOING_TYPE, and the duration is 5 seconds, matching the
        // timer.
        assertEquals("1002 2 5", log.getString(0) + " " + log.getInt(1) + " " + log.getInt(2));
    }

    @Test
    public void aNumberThePbxDoesNotKnowIsDisconnected() throws Exception {
        CallActivity screen = dial("5555").visible().get();
        // The status only has to start with "Call disconnected", and the screen closes itself.
        assertTrue(text(screen, R.id.status_field).startsWith("Call disconnected"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutBluetoothTheScreenOpensAndAFarReadingAtTheSensorsRangeKeepsTheScreenOn() throws Exception {
        // With no Bluetooth, the call screen must still open.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // A sensor that only tells near (0) from far (its maximum range, 1).
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(1f);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(proximity);

        CallActivity screen = dial("1002").visible().get();
        assertEquals("Ringing...", text(screen, R.id.status_field));
        // A reading of 0 means near, so the screen-off wake lock must be held.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {0f}).setTimestamp(1).build());
        // The screen-off lock, made after the bright one.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // A reading equal to the maximum range, 1, means far, so the latest lock must be released;
        // the later timestamp keeps the events in order.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {1f}).setTimestamp(2).build());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
