/*
 * Covers where the company contacts screen gets its list and how its search filters it. The first
 * test lets a stored login fetch the list from the server. It then reopens the screen against a
 * server URL that fails and still sees the stored rows, while a manual refresh shows the error
 * dialog. The second test closes the screen while its request still waits on a local socket,
 * answers afterwards, and checks that a fresh screen still loads and, once recreated, still
 * searches.
 */
package com.dradalix.pbx;

import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.dradalix.pbx.ui.ContactDetailsActivity;
import com.dradalix.pbx.ui.ContactsActivity;
import com.dradalix.pbx.ui.MainActivity;
import com.dradalix.pbx.ui.util.ActivityHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: company contacts, from the server when none are stored and from the database otherwise. */
public class CompanyContactsTest extends AppTestBase {

    @Test
    public void fromServerThenDatabaseRefreshAgainAndFilterByNamePrefix() throws Exception {
        // A stored login whose registration has not fetched the contacts yet.
        ActivityHelper.setDomain("acme.pbx.test");
        ActivityHelper.setApiKey("acme-api-key-7f3a");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // contacts(main) is called again below for a second screen, so the two lists are separate
        // views.
        ListView fetched = contacts(main).findViewById(R.id.company_contacts);
        waitFor(() -> fetched.getChildCount() == 4);
        assertEquals("Alice Adams", name(fetched, 0));
        assertEquals("Dave Dunn", name(fetched, 3));

        // From here on the server URL is one the refresh is expected to fail on, so four rows
        // after reopening can only come from the database.
        app.saveToSecureStorage(ActivityHelper.SERVER_URL, "http://127.0.0.1:1");
        ContactsActivity contacts = contacts(main);
        ListView list = contacts.findViewById(R.id.company_contacts);
        assertEquals(4, list.getChildCount());
        ((SwipeRefreshLayout.OnRefreshListener) contacts.getSupportFragmentManager().getFragments().get(0)).onRefresh();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Error Fetching Company Contacts", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        search(contacts, "cl");
        // The filter matches from the start of the full name, so "cl" finds nothing even though
        // Carol's surname starts with it; case is ignored, since "carol c" matches "Carol Clark".
        assertEquals(0, list.getChildCount());
        search(contacts, "carol c");
        assertEquals(1, list.getChildCount());
        Spanned carol = (Spanned) ((TextView) list.getChildAt(0).findViewById(R.id.text_view)).getText();
        TextAppearanceSpan highlight = carol.getSpans(0, carol.length(), TextAppearanceSpan.class)[0];
        assertEquals("Carol Clark", carol.toString());
        assertEquals(0, carol.getSpanStart(highlight));
        // The highlight spans the matched prefix: "carol c" is 7 characters, so it covers offsets
        // 0 to 7, "Carol C".
        assertEquals(7, carol.getSpanEnd(highlight));

        list.performItemClick(list.getChildAt(0), 0, 0);
        TextView shown = follow(ContactDetailsActivity.class).findViewById(R.id.contact_name);
        assertEquals("Carol Clark", shown.getText().toString());
        // An empty query brings all four rows back.
        search(contacts, "");
        assertEquals(4, list.getChildCount());
    }

    private static String name(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.text_view)).getText().toString();
    }

    @Test
    public void leavingBeforeTheServerAnswersIsHarmlessAndSearchWorksAfterRecreation() throws Exception {
        ActivityHelper.setDomain("acme.pbx.test");
        ActivityHelper.setApiKey("acme-api-key-7f3a");
        // The configured server URL is kept so the second half can switch back to it.
        String pbx = ActivityHelper.getServerUrl();
        // Port 0 lets the system pick a free port; the socket accepts the request but answers only
        // after the screen is destroyed.
        try (ServerSocket slow = new ServerSocket(0)) {
            app.saveToSecureStorage(ActivityHelper.SERVER_URL, "http://127.0.0.1:" + slow.getLocalPort());
            // A one-element array lets the listener lambda set a flag the test can read.
            boolean[] answered = {false};
            app.getRequestQueue().addRequestFinishedListener(request -> answered[0] = true);
            Robolectric.buildActivity(ContactsActivity.class).setup().pause().stop().destroy();
            try (Socket request = slow.accept()) {
                // A 503 with an empty body ends the request without contacts; waiting for the
                // listener keeps that request from finishing during the next screen's setup.
                request.getOutputStream().write("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\n\r\n".getBytes());
                waitFor(() -> answered[0]);
            }
        }

        app.saveToSecureStorage(ActivityHelper.SERVER_URL, pbx);
        ActivityController<ContactsActivity> contacts = Robolectric.buildActivity(ContactsActivity.class).setup();
        waitFor(() -> ((ListView) contacts.get().findViewById(R.id.company_contacts)).getChildCount() == 4);
        // After recreation, search must still work on the list the new instance shows; "bo" leaves
        // only Bob Brown.
        contacts.recreate();
        search(contacts.get(), "bo");
        assertEquals(1, ((ListView) contacts.get().findViewById(R.id.company_contacts)).getChildCount());
    }
}
