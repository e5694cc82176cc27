/*
 * Verifies that GroupsListActivity lists only chatrooms containing ME, newest Date first, and
 * keeps the list live as rooms are added. It also checks that a tap opens a room and that a new
 * group can be built from selected friends. The room theirs lacks ME and must never appear. rows
 * checks the adapter count and, for each row, the title and member count, passed as alternating
 * pairs.
 */
package quavono.esosocial;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

import java.util.Map;

public class GroupsListActivityTest extends ScreenTest {
    GroupsListActivity screen;

    @Before
    public void seed() {
        account(ME, "Alice", "Friends", list("bob", "carl"));
        account("bob", "Bob");
        account("carl", "Carl");
        put("chatroom/raid", map("Name", "Raid", "Members", list(ME, "bob"), "Date", 100));
        put("chatroom/group", map("Members", list("bob", ME, "carl"), "Date", 300));
        put("chatroom/theirs", map("Members", list("bob", "carl"), "Date", 200));
        screen = start(GroupsListActivity.class);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Arguments come in title/count pairs, so four strings mean two rows; each count is checked as
     * the text after MEMBERS: .
     */
    void rows(String... titlesAndCounts) {
        ListView list = screen.listview;
        assertEquals(titlesAndCounts.length / 2, list.getAdapter().getCount());
        for (int i = 0; i < titlesAndCounts.length; i += 2) {
            View row = row(list, i / 2);
            assertEquals(titlesAndCounts[i], text(row, R.id.groupname));
            assertEquals("MEMBERS: " + titlesAndCounts[i + 1], text(row, R.id.members));
        }
    }

    @Test
    public void listsMyRoomsNewestFirstAndLive() {
        // group (Date 300) comes before raid (Date 100). Its title is built from its first other
        // member plus one more, because it has no Name.
        rows("Bob + 1", "3", "Raid", "2");
        // Date 400 puts the new room on top as soon as it is stored.
        put("chatroom/new", map("Name", "New", "Members", list("carl", ME), "Date", 400));
        rows("New", "2", "Bob + 1", "3", "Raid", "2");
    }

    @Test
    public void rowCountStaysWhenBoundAgain() {
        rows("Bob + 1", "3", "Raid", "2");
        rows("Bob + 1", "3", "Raid", "2");
        // Refreshing or binding again must not duplicate rows.
        screen.refreshList();
        rows("Bob + 1", "3", "Raid", "2");
        View row = row(screen.listview, 0);
        // Rebinding row 0 into its own view must still show 3, not a doubled count.
        assertEquals("MEMBERS: 3", text(screen.listview.getAdapter().getView(0, row, screen.listview), R.id.members));
    }

    @Test
    public void closingReleasesListeners() {
        assertClosesCleanly(screen);
    }

    @Test
    public void tapOpensTheChatroom() {
        // Row 1 is raid, because group sorts above it.
        tapRow(screen.listview, 1);
        Intent intent = opened(screen);
        assertEquals(ChatroomActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("raid", intent.getStringExtra("Key"));
    }

    int tick(int position) {
        return row(screen.friendsListview, position).findViewById(R.id.selected).getVisibility();
    }

    @Test
    public void createsAGroupWithTheChosenFriends() {
        click(screen.findViewById(R.id.addButton));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.addView).getVisibility());
        ListView friends = screen.friendsListview;
        // Only ME's two friends are offered.
        assertEquals(2, friends.getAdapter().getCount());
        assertEquals("Bob", text(row(friends, 0), R.id.name));
        assertEquals(View.GONE, tick(0));
        tapRow(screen.friendsListview, 0);
        tapRow(screen.friendsListview, 1);
        assertEquals(View.VISIBLE, tick(0));
        assertEquals(View.VISIBLE, tick(1));
        // A second tap clears the selection; the next tap selects carl again.
        tapRow(screen.friendsListview, 1);
        assertEquals(View.GONE, tick(1));
        tapRow(screen.friendsListview, 1);
        click(screen.findViewById(R.id.creategroup_button));
        Intent intent = opened(screen);
        assertEquals(ChatroomActivity.class.getName(), intent.getComponent().getClassName());
        Map room = (Map) get("chatroom/" + intent.getStringExtra("Key"));
        // The creator comes first, then the chosen friends in list order.
        assertEquals(list(ME, "bob", "carl"), room.get("Members"));
        assertEquals(list(ME), room.get("Read By"));
    }

    @Test
    public void createWithNobodySelectedDoesNothing() {
        click(screen.findViewById(R.id.addButton));
        click(screen.findViewById(R.id.creategroup_button));
        assertNull(opened(screen));
        // Still only the three seeded rooms.
        assertEquals(3, ((Map) get("chatroom")).size());
    }
}
