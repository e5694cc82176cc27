/*
 * Checks the three tabs of FriendsActivity and the friend-request flow over seeded accounts whose
 * lists mirror each other. carl has asked ME (Pending on ME, Requested on carl), ME has asked
 * dave, bob is a mutual friend, and eve is unrelated. Each test clicks a tab or a row button, then
 * reads both sides of the relation back through get. A list that becomes empty is expected to
 * disappear, so get returns null. Requests and accepts must also record a notification in
 * OneSignal.sent.
 */
package quavono.esosocial;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.Map;

public class FriendsActivityTest extends ScreenTest {
    FriendsActivity screen;
    ListView list;

    @Before
    public void seed() {
        account(ME, "Alice", "Friends", list("bob"), "Pending Friends", list("carl"), "Requested Friends", list("dave"));
        account("bob", "Bob", "Friends", list(ME));
        account("carl", "Carl", "Requested Friends", list(ME));
        account("dave", "Dave", "Pending Friends", list(ME));
        account("eve", "Eve");
        screen = start(FriendsActivity.class);
        list = screen.listview;
    }

    /**
     * Each tab is expected to hold exactly one row. Contact shows only on Friends, accept only on
     * Pending, and reject on both Pending and Requested.
     */
    void tab(int button, String title, String name, int contact, int accept, int reject) {
        click(screen.findViewById(button));
        assertEquals(title, screen.titleView.getText().toString());
        assertEquals(1, list.getAdapter().getCount());
        View row = row(list, 0);
        assertEquals(name, ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals(contact, row.findViewById(R.id.contact).getVisibility());
        assertEquals(accept, row.findViewById(R.id.accept).getVisibility());
        assertEquals(reject, row.findViewById(R.id.reject).getVisibility());
    }

    /**
     * Switches to the tab, then clicks the given button on its first row.
     */
    void rowButton(int tab, int button) {
        click(screen.findViewById(tab));
        click(row(list, 0).findViewById(button));
    }

    /**
     * Returns the most recently recorded notification.
     */
    static JSONObject lastNotification() {
        return OneSignal.sent.get(OneSignal.sent.size() - 1);
    }

    @Test
    public void tabsListFriendsPendingAndRequested() {
        tab(R.id.pending_button, "Pending", "Carl", View.GONE, View.VISIBLE, View.VISIBLE);
        tab(R.id.requested_button, "Requested", "Dave", View.GONE, View.GONE, View.VISIBLE);
        tab(R.id.friends_button, "Friends", "Bob", View.VISIBLE, View.GONE, View.GONE);
    }

    @Test
    public void addFriendByUsername() throws Exception {
        click(screen.addButton);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.addView).getVisibility());
        EditText name = screen.findViewById(R.id.guildname_field);
        ImageView check = screen.findViewById(R.id.nameCheck);
        // The check background colour must follow the typed name. Eve gets the same value both
        // times, and Bob, already a friend, gets a different one, so switching back restores the
        // first value.
        String[] names = {"Eve", "Bob", "Eve"};
        int[] colours = {0xFF43A047, 0xFF9E9E9E, 0xFF43A047};
        for (int i = 0; i < 3; i++) {
            name.setText(names[i]);
            assertEquals(colours[i], ((GradientDrawable) check.getBackground()).getColor().getDefaultColor());
        }
        // The last name typed is Eve, so the request goes to eve.
        click(screen.findViewById(R.id.addfriend_button));
        // The new request is appended after the existing one to dave.
        assertEquals(list("dave", "eve"), get("account/me/Requested Friends"));
        assertEquals(list(ME), get("account/eve/Pending Friends"));
        assertEquals("Sent you a friend request", lastNotification().getJSONObject("contents").getString("en"));
        assertEquals("id-eve", lastNotification().getJSONArray("include_player_ids").getString(0));
    }

    @Test
    public void acceptMakesBothFriends() throws Exception {
        rowButton(R.id.pending_button, R.id.accept);
        // carl is appended after bob on ME's side, and ME becomes carl's only friend.
        assertEquals(list("bob", "carl"), get("account/me/Friends"));
        assertEquals(list(ME), get("account/carl/Friends"));
        // Both request lists become empty and are expected to be removed.
        assertNull(get("account/me/Pending Friends"));
        assertNull(get("account/carl/Requested Friends"));
        assertEquals("Accepted your friend request", lastNotification().getJSONObject("contents").getString("en"));
        assertEquals("id-carl", lastNotification().getJSONArray("include_player_ids").getString(0));
    }

    @Test
    public void twoAcceptsBeforeTheListRefreshesKeepBoth() {
        // eve is re-seeded with her own request to ME, so two pending rows exist.
        account("eve", "Eve", "Requested Friends", list(ME));
        put("account/me/Pending Friends", list("carl", "eve"));
        click(screen.findViewById(R.id.pending_button));
        // Both row views are taken before any click, so the later clicks act on rows that the
        // refresh after the first accept has replaced.
        View carl = row(list, 0), eve = row(list, 1);
        carl.findViewById(R.id.accept).performClick();
        eve.findViewById(R.id.accept).performClick();
        // A repeated click on carl must neither add him twice nor drop eve.
        carl.findViewById(R.id.accept).performClick();
        idle();
        // Both accepts survive in click order, with carl listed once.
        assertEquals(list("bob", "carl", "eve"), get("account/me/Friends"));
        assertNull(get("account/me/Pending Friends"));
        assertEquals(list(ME), get("account/eve/Friends"));
    }

    @Test
    public void closingReleasesTheListener() {
        assertClosesCleanly(screen);
    }

    @Test
    public void rejectDropsTheRequest() {
        rowButton(R.id.pending_button, R.id.reject);
        assertNull(get("account/me/Pending Friends"));
        assertNull(get("account/carl/Requested Friends"));
        assertEquals(list("bob"), get("account/me/Friends"));
        // Rejecting must not make carl a friend of anyone.
        assertNull(get("account/carl/Friends"));
    }

    @Test
    public void removeCancelsMyRequest() {
        // On the Requested tab the reject button withdraws ME's request to dave on both sides.
        rowButton(R.id.requested_button, R.id.reject);
        assertNull(get("account/me/Requested Friends"));
        assertNull(get("account/dave/Pending Friends"));
    }

    @Test
    public void contactCreatesTheDirectChatroom() {
        rowButton(R.id.friends_button, R.id.contact);
        Intent intent = opened(screen);
        assertEquals(ChatroomActivity.class.getName(), intent.getComponent().getClassName());
        // The new room has exactly two members, Read By holding only ME, an empty Last Message and
        // no Name.
        assertEquals(map("Members", list(ME, "bob"), "Read By", list(ME), "Last Message", ""),
                get("chatroom/" + intent.getStringExtra("Key")));
    }

    @Test
    public void contactReusesTheDirectChatroom() {
        // The named room and the three-member room do not count as the direct room; direct lists
        // the same two members in reverse order and must still match.
        put("chatroom/named", map("Name", "Raid", "Members", list(ME, "bob")));
        put("chatroom/trio", map("Members", list(ME, "bob", "carl")));
        put("chatroom/direct", map("Members", list("bob", ME), "Read By", list("bob")));
        rowButton(R.id.friends_button, R.id.contact);
        assertEquals("direct", opened(screen).getStringExtra("Key"));
        // Only one screen was opened, so a second read finds nothing.
        assertNull(opened(screen));
        // No new room is created when an existing one is reused.
        assertEquals(3, ((Map) get("chatroom")).size());
    }
}
