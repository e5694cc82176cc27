/*
 * Seeds guild records and checks the guild list screen. It shows only guilds whose platform and
 * server both match its extras, and a tap by a member opens that guild. A tap by a non-member
 * offers a join dialog whose neutral button appends the signed-in user to the guild's pending
 * list, after which the row is highlighted and is not asked about again. guild writes one record
 * under guild/<key>, and name reads the guild name shown in a row.
 */
package quavono.esosocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class GuildsListActivityTest extends ScreenTest {

    /**
     * The alliance and master are fixed, while members and pending are passed straight through;
     * tests pass null for a guild with no pending requests.
     */
    private static void guild(String key, String platform, String server, Object members, Object pending) {
        put("guild/" + key, map("Name", "Guild " + key, "Alliance", "Ebonheart Pact", "Platform", platform,
                "Server", server, "Platform & Server", platform + " & " + server, "GuildMaster", "bob",
                "Members", members, "Pending Members", pending));
    }

    private static String name(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.guildname)).getText().toString();
    }

    @Test
    public void listsGuildsOfPlatformAndServerAndMemberTapOpensGuild() {
        // g3 differs only in server and g4 only in platform, so a count of 2 shows that both
        // fields must match.
        guild("g1", "PC", "EU", list(map("key", "bob"), map("key", ME)), null);
        guild("g2", "PC", "EU", list(map("key", "bob")), null);
        guild("g3", "PC", "NA", list(map("key", ME)), null);
        guild("g4", "XB", "EU", list(map("key", ME)), null);
        GuildsListActivity screen = start(GuildsListActivity.class, "Platform", "PC", "Server", "EU");
        ListView list = screen.findViewById(R.id.list);

        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Guild g1", name(list, 0));
        assertEquals("Guild g2", name(list, 1));

        tapRow(list, 0);
        Intent guild = opened(screen);
        assertEquals(GuildActivity.class.getName(), guild.getComponent().getClassName());
        assertEquals("g1", guild.getStringExtra("Key"));
    }

    @Test
    public void confirmedJoinRequestIsPendingHighlightedAndNotAskedAgain() {
        guild("g1", "PC", "EU", list(map("key", "bob")), null);
        guild("g2", "PC", "EU", list(map("key", "bob")), list(map("key", "carol")));
        GuildsListActivity screen = start(GuildsListActivity.class, "Platform", "PC", "Server", "EU");
        ListView list = screen.findViewById(R.id.list);
        // A pending request from another user leaves the row unhighlighted.
        assertNull(row(list, 1).getBackground()); // carol's request, not mine

        tapRow(list, 1);
        // Cancelling the dialog leaves the pending list exactly as it was.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(list(map("key", "carol")), get("guild/g2/Pending Members"));

        tapRow(list, 1);
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(list(map("key", "carol"), map("key", ME)), get("guild/g2/Pending Members"));
        assertEquals(list(map("key", "bob")), get("guild/g2/Members"));
        // Confirming writes no "key" field onto the guild record itself.
        assertNull(get("guild/g2/key"));
        // The highlight is translucent white, with alpha 102 out of 255.
        assertEquals(Color.argb(102, 255, 255, 255), ((ColorDrawable) row(list, 1).getBackground()).getColor());
        assertNull(opened(screen));

        tapRow(list, 1);
        // A third tap on a request that is already pending opens no new dialog, so the latest
        // dialog stays dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Passing row 1's highlighted view back in for row 0 checks that the adapter clears the
        // background on recycled views.
        assertNull(list.getAdapter().getView(0, row(list, 1), list).getBackground());
        assertClosesCleanly(screen);
    }
}
