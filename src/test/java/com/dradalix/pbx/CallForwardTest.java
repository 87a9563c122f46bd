/*
 * Opens the call-forward screen from the settings tab after signing in, then drives its switch and
 * number dialog. It checks the forwarding state both in the app through ActivityHelper and on the
 * server through forwardingOf. One test turns forwarding on to a number and off again. The other
 * checks that a rejected number and a rejected API key each show an alert and leave forwarding
 * off.
 */
package com.dradalix.pbx;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.dradalix.pbx.ui.CallForwardActivity;
import com.dradalix.pbx.ui.util.ActivityHelper;
import com.dradalix.pbx.ui.util.CustomDialogueClass;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: call forwarding, from the settings tab. */
public class CallForwardTest extends AppTestBase {

    private CallForwardActivity open() throws Exception {
        tab(signIn(), R.id.menu_settings).getView().findViewById(R.id.call_forward_button).performClick();
        return follow(CallForwardActivity.class);
    }

    private static void enterNumber(CallForwardActivity screen, String number) {
        screen.findViewById(R.id.number_cell).performClick();
        // Tapping the number cell opens the custom number dialog; the type check fails the test
        // early if some other dialog came up.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomDialogueClass);
        ((TextView) dialog.findViewById(R.id.forward_number)).setText(number);
        dialog.findViewById(R.id.forward_ok).performClick();
    }

    /**
     * Waits because the answer arrives through the server and Volley threads, then returns the
     * newest alert's text.
     */
    private static String alertMessage() throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void forwardingGoesOnToTheNumberAndOff() throws Exception {
        CallForwardActivity screen = open();
        View numberCell = screen.findViewById(R.id.number_cell);
        // The number cell stays invisible until the switch is on.
        assertEquals(View.INVISIBLE, numberCell.getVisibility());
        screen.findViewById(R.id.call_forward_switch).performClick();
        assertEquals(View.VISIBLE, numberCell.getVisibility());

        enterNumber(screen, "5550100");
        waitFor(() -> ActivityHelper.isCallForwarding());
        assertEquals("5550100", server.forwardingOf("alice-mobile"));
        assertEquals("5550100", ((TextView) screen.findViewById(R.id.number_field)).getText().toString());

        screen.findViewById(R.id.call_forward_switch).performClick();
        waitFor(() -> !ActivityHelper.isCallForwarding());
        assertNull(server.forwardingOf("alice-mobile"));
    }

    @Test
    public void aRefusalShowsAnAlert() throws Exception {
        CallForwardActivity screen = open();
        screen.findViewById(R.id.call_forward_switch).performClick();
        enterNumber(screen, "555-0100");
        assertEquals("Invalid number", alertMessage());
        assertFalse(ActivityHelper.isCallForwarding());

        // Clears the shown alert so that alertMessage waits for a new one instead of returning the
        // earlier one.
        ShadowAlertDialog.reset();
        // With a key the server does not accept, even a valid number is refused.
        ActivityHelper.setApiKey("not-a-key");
        enterNumber(screen, "5550100");
        assertEquals("Call forwarding failed", alertMessage());
        assertNull(server.forwardingOf("alice-mobile"));
        assertFalse(ActivityHelper.isCallForwarding());
    }
}
