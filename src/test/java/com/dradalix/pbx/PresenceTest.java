/*
 * Tests that each company contact's row shows a presence colour and that changes on the PBX
 * recolour the list. assertColours() compares row i's indicator colour with the i-th expected
 * colour, naming the row when one differs. After bob-mobile goes offline and 1003 becomes busy,
 * the second and third rows must swap red and gray.
 */
package com.dradalix.pbx;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

import org.junit.Test;
import org.pjsip.pjsua2.FarEnd;

import static org.junit.Assert.assertEquals;

/** Job 17: company contacts' buddies subscribe to presence; a change on the PBX recolours the list. */
public class PresenceTest extends AppTestBase {

    @Test
    public void colourFollowsEachContactsPresence() throws Exception {
        ListView list = companyContacts();
        assertColours(list, Color.GREEN, Color.RED, Color.GRAY, Color.GREEN);

        FarEnd.setPresence("bob-mobile", "offline");
        FarEnd.setPresence("1003", "busy");
        idle();
        assertColours(list, Color.GREEN, Color.GRAY, Color.RED, Color.GREEN);
    }

    private static void assertColours(ListView list, int... colours) {
        for (int i = 0; i < colours.length; i++) {
            // Each indicator's background is a ColorDrawable; the message "row i" names the row
            // that failed.
            assertEquals("row " + i, colours[i], ((ColorDrawable) list.getChildAt(i).findViewById(R.id.presence_indicator).getBackground()).getColor());
        }
    }
}
