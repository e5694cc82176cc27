/*
 * Exercises ChatroomActivity against seeded accounts, messages and one chatroom record. Each test
 * seeds data, opens the screen through open or trio, drives clicks, and then checks both the
 * rendered rows and the stored data read back with get. open always rewrites chatroom/room with
 * Read By holding only bob and Last Message yo, so the tests can see how opening, sending and
 * leaving change those fields. Notifications are checked through the list recorded in
 * OneSignal.sent.
 */
package quavono.esosocial;

import static org.junit.Assert.*;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.onesignal.OneSignal;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

import java.util.Map;

public class ChatroomActivityTest extends ScreenTest {

    @Before
    public void seed() {
        account(ME, "Alice");
        account("bob", "Bob");
        account("carl", "Carl");
        // m2 is stored before m1 but carries the later Date, so the oldest-first order the tests
        // expect must come from Date and not from insertion order. m0 belongs to room other and
        // must never show in room.
        put("messages/m2", map("Message", "yo", "Sent By", ME, "Date", 2, "Chatroom", "room"));
        put("messages/m1", map("Message", "hello", "Sent By", "bob", "Date", 1, "Chatroom", "room"));
        put("messages/m0", map("Message", "elsewhere", "Sent By", "bob", "Date", 1, "Chatroom", "other"));
    }

    /**
     * more holds alternating keys and values for the room; Read By and Last Message are set after
     * it, so they override anything passed in. The Name extra is empty, so the title comes from
     * the members unless the room itself has a Name.
     */
    ChatroomActivity open(Object... more) {
        Map<String, Object> room = map(more);
        room.put("Read By", list("bob"));
        room.put("Last Message", "yo");
        put("chatroom/room", room);
        return start(ChatroomActivity.class, "Key", "room", "Name", "");
    }

    ChatroomActivity trio() {
        return open("Members", list(ME, "bob", "carl"));
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void showsThisRoomsMessagesOldestFirstInBubbles() {
        ListView list = trio().listview;
        // Two rows, not three, because m0 belongs to another room.
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is bob's hello with Date 1, ahead of ME's yo with Date 2.
        View other = row(list, 0);
        assertEquals("Bob", text(other, R.id.nameLabel));
        assertEquals("hello", text(other, R.id.messageLabel));
        assertEquals(View.VISIBLE, other.findViewById(R.id.messageView).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.userMessageView).getVisibility());
        View own = row(list, 1);
        assertEquals("yo", text(own, R.id.userMessageLabel));
        assertEquals(View.VISIBLE, own.findViewById(R.id.userMessageView).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.messageView).getVisibility());
        // An own message uses the user bubble and hides the sender name.
        assertEquals(View.GONE, own.findViewById(R.id.nameLabel).getVisibility());
    }

    @Test
    public void openingMarksTheRoomRead() {
        trio();
        // Opening appends ME after the existing reader bob.
        assertEquals(list("bob", ME), get("chatroom/room/Read By"));
    }

    @Test
    public void sendWritesMessageUpdatesRoomAndNotifiesOthers() throws Exception {
        ChatroomActivity screen = trio();
        screen.textInput.setText("ping");
        click(screen.findViewById(R.id.sendButton));
        Map messages = (Map) get("messages");
        // Three seeded messages plus the new one give 4.
        assertEquals(4, messages.size());
        Map sent = null;
        for (Object m : messages.values()) {
            if ("ping".equals(((Map) m).get("Message"))) sent = (Map) m;
        }
        assertEquals(ME, sent.get("Sent By"));
        assertEquals("room", sent.get("Chatroom"));
        assertTrue(sent.get("Date") instanceof Long);
        Map room = (Map) get("chatroom/room");
        assertEquals("ping", room.get("Last Message"));
        // After a send, Read By holds only the sender again.
        assertEquals(list(ME), room.get("Read By"));
        assertEquals(sent.get("Date"), room.get("Date"));
        JSONArray ids = OneSignal.sent.get(0).getJSONArray("include_player_ids");
        // Only the other members are notified, in member order: bob, then carl.
        assertEquals("[\"id-bob\",\"id-carl\"]", ids.toString());
        assertEquals(3, screen.listview.getAdapter().getCount());
        assertEquals("", screen.textInput.getText().toString());

        // The input is now empty, so a second click must store nothing and send no notification.
        click(screen.findViewById(R.id.sendButton));
        assertEquals(4, ((Map) get("messages")).size());
        assertEquals(1, OneSignal.sent.size());
    }

    @Test
    public void leaveRemovesMeUnlessLocked() {
        // A Locked room hides the leave button.
        assertEquals(View.GONE, open("Members", list(ME, "bob"), "Locked", true).leaveButton.getVisibility());
        ChatroomActivity screen = trio();
        assertEquals(View.VISIBLE, screen.leaveButton.getVisibility());
        click(screen.leaveButton);
        assertEquals(list("bob", "carl"), get("chatroom/room/Members"));
        assertTrue(screen.isFinishing());
    }

    void title(String expected, ChatroomActivity screen) {
        assertEquals(expected, text(screen.getWindow().getDecorView(), R.id.chatroom_title));
    }

    @Test
    public void titleIsNameOrOtherMembers() {
        // With no Name and others bob and carl, the title is the first other member's name plus
        // the count of the rest: Bob + 1.
        title("Bob + 1", trio());
        ChatroomActivity direct = open("Members", list(ME, "bob"));
        title("Bob", direct);
        // Rewriting Members while the screen is open must reach it; with bob gone, no notification
        // ids remain.
        put("chatroom/room/Members", list(ME)); // bob leaves
        assertTrue(direct.notificationids.isEmpty());
        // An explicit Name takes precedence over the member-based title.
        title("Raid", open("Name", "Raid", "Members", list(ME, "bob", "carl")));
    }

    static int bubble(View row) {
        return ((GradientDrawable) row.findViewById(R.id.messageView).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void recycledRowDropsTheItemStyle() {
        // m3 carries an Item and Date 3, so it becomes row 2. Its view is then reused for plain
        // row 0, which must get back the plain text colour and bubble colour.
        put("messages/m3", map("Message", "Iron Sword?", "Sent By", "bob", "Date", 3, "Chatroom", "room", "Item", "k1"));
        ListView list = trio().listview;
        View plain = row(list, 0);
        View recycled = list.getAdapter().getView(0, row(list, 2), list);
        assertEquals(((TextView) plain.findViewById(R.id.messageLabel)).getCurrentTextColor(),
                ((TextView) recycled.findViewById(R.id.messageLabel)).getCurrentTextColor());
        assertEquals(bubble(plain), bubble(recycled));
    }

    @Test
    public void aRoomThatIsGoneClosesAndClosingReleasesListeners() {
        // No chatroom/gone record is seeded, so the screen must finish by itself.
        ChatroomActivity gone = start(ChatroomActivity.class, "Key", "gone", "Name", "");
        assertTrue(gone.isFinishing());
        assertClosesCleanly(gone);
    }

    @Test
    public void optionsShowMembers() {
        ChatroomActivity screen = trio();
        click(screen.findViewById(R.id.chatOptions));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.chatroomOptions).getVisibility());
        ListView members = screen.findViewById(R.id.memberlist);
        assertEquals(3, members.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            // Member names are expected in the order of the Members list.
            assertEquals(new String[] {"Alice", "Bob", "Carl"}[i], text(row(members, i), R.id.nameLabel));
        }
    }
}
