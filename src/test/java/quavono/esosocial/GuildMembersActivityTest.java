/*
 * Tests GuildMembersActivity in the two modes chosen by the Type extra: Members, listed with their
 * ranks, and Pending Members, whose rows open a dialog to accept or reject. open seeds guild g1
 * with Ranks ordered from highest to lowest, a noticeboard and a chatroom holding only ME, and
 * requests from bob and carol. carol is stored directly instead of through account. An accept is
 * expected to append the member with the last rank, add them to both boards and send a welcome.
 */
package quavono.esosocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;

public class GuildMembersActivityTest extends ScreenTest {

    /** Guild g1 of master me, with requests from bob and carol (who has no notificationID). */
    private static ListView open(String type) {
        account(ME, "Alice");
        account("bob", "Bob");
        put("account/carol", map("Username", "Carol"));
        put("guild/g1", map("Name", "Silver Lanterns", "GuildMaster", ME, "Noticeboard", "nb1", "Chatroom", "cr1",
                "Welcome Message", "Welcome!", "Ranks", list("Guild Master", "Officer", "Recruit"),
                "Members", list(map("key", ME, "Rank", "Guild Master"), map("key", "dave", "Rank", "Officer")),
                "Pending Members", list(map("key", "bob"), map("key", "carol"))));
        put("noticeboard/nb1", map("Name", "Silver Lanterns", "Members", list(ME)));
        put("chatroom/cr1", map("Members", list(ME)));
        return start(GuildMembersActivity.class, "Key", "g1", "Type", type).findViewById(R.id.list);
    }

    private static String cell(ListView rows, int position, int id) {
        return ((TextView) row(rows, position).findViewById(id)).getText().toString();
    }

    @Test
    public void membersAreShownWithTheirRanks() {
        // dave gets an account so that his name resolves.
        account("dave", "Dave");
        ListView rows = open("Members");
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Alice", cell(rows, 0, R.id.name));
        assertEquals("Guild Master", cell(rows, 0, R.id.rank));
        assertEquals("Dave", cell(rows, 1, R.id.name));
        assertEquals("Officer", cell(rows, 1, R.id.rank));

        // erin is appended at index 2. Binding her into row 0's view must clear the name and rank
        // left from Alice.
        put("guild/g1/Members/2", map("key", "erin")); // no account and no rank
        View recycled = rows.getAdapter().getView(2, row(rows, 0), rows);
        assertEquals("", ((TextView) recycled.findViewById(R.id.name)).getText().toString());
        assertEquals("", ((TextView) recycled.findViewById(R.id.rank)).getText().toString());
        // The list's context is the activity, so it can be closed and checked.
        assertClosesCleanly((GuildMembersActivity) rows.getContext());
    }

    @Test
    public void acceptedRequestJoinsWithLowestRankBoardsAndWelcome() throws Exception {
        ListView rows = open("Pending Members");
        assertEquals("Bob", cell(rows, 0, R.id.name));
        tapRow(rows, 0);
        // The neutral button accepts.
        press(AlertDialog.BUTTON_NEUTRAL);

        assertEquals(list(map("key", "carol")), get("guild/g1/Pending Members"));
        // bob is appended at index 2 with Recruit, the last entry of Ranks.
        assertEquals(map("key", "bob", "Rank", "Recruit"), get("guild/g1/Members/2"));
        assertEquals(list(ME, "bob"), get("noticeboard/nb1/Members"));
        assertEquals(list(ME, "bob"), get("chatroom/cr1/Members"));
        assertEquals(1, OneSignal.sent.size());
        JSONObject welcome = OneSignal.sent.get(0);
        // The heading is the guild name and the content is its Welcome Message.
        assertEquals("Silver Lanterns", welcome.getJSONObject("headings").getString("en"));
        assertEquals("Welcome!", welcome.getJSONObject("contents").getString("en"));
        assertEquals("id-bob", welcome.getJSONArray("include_player_ids").getString(0));

        // With bob accepted, carol is now row 0.
        tapRow(rows, 0); // carol has no notificationID: she joins unnotified
        press(AlertDialog.BUTTON_NEUTRAL);
        // carol lands at index 3, and the notification count stays at 1.
        assertEquals(map("key", "carol", "Rank", "Recruit"), get("guild/g1/Members/3"));
        assertEquals(1, OneSignal.sent.size());
    }

    @Test
    public void rejectedRequestIsRemovedOnly() {
        ListView rows = open("Pending Members");
        // Row 1 is carol, and the negative button rejects her.
        tapRow(rows, 1);
        press(AlertDialog.BUTTON_NEGATIVE);

        assertEquals(list(map("key", "bob")), get("guild/g1/Pending Members"));
        assertNull(get("guild/g1/Members/2"));
        assertEquals(list(ME), get("noticeboard/nb1/Members"));
        assertEquals(list(ME), get("chatroom/cr1/Members"));
        assertTrue(OneSignal.sent.isEmpty());
    }
}
