/*
 * Checks the screen for a single noticeboard, opened with "Key" and "Name" extras. It lists only
 * the notices whose Noticeboard field matches the key, shows each sender's username, adds the
 * signed-in user to Read By, and hides the input row unless that user may post. Sending writes a
 * notice, updates the board's last post, date and readers, and queues one push to the
 * notificationID of every other member. open seeds three accounts and the board, with posting and
 * locking set by each test.
 */
package quavono.esosocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Map;

public class NoticeboardActivityTest extends ScreenTest {

    /**
     * Read By starts as just bob, so a test can see the screen append the viewer after him.
     */
    private static NoticeboardActivity open(Object posting, Object locked) {
        account(ME, "Alice");
        account("bob", "Bob");
        account("cat", "Cat");
        put("noticeboard/nb", map("Name", "News", "Date", 100L, "Members", list(ME, "bob", "cat"),
                "Posting Allowed", posting, "Read By", list("bob"), "Locked", locked));
        return start(NoticeboardActivity.class, "Key", "nb", "Name", "News");
    }

    private static int shown(NoticeboardActivity board, int id) {
        return board.findViewById(id).getVisibility();
    }

    @Test
    public void showsPostsWithSendersAndMarksItselfRead() {
        // n2 belongs to another board, so a count of 1 shows that the screen filters notices by
        // key.
        put("notices/n1", map("Post", "Raid at eight", "Sent By", "bob", "Date", 90L, "Noticeboard", "nb"));
        put("notices/n2", map("Post", "Elsewhere", "Sent By", "bob", "Date", 95L, "Noticeboard", "other"));
        NoticeboardActivity board = open(list("bob"), null);

        ListView posts = board.findViewById(R.id.list);
        assertEquals(1, posts.getAdapter().getCount());
        View post = row(posts, 0);
        assertEquals("Bob", ((TextView) post.findViewById(R.id.nameLabel)).getText().toString());
        assertEquals("Raid at eight", ((TextView) post.findViewById(R.id.postLabel)).getText().toString());
        // The viewer is appended after the existing readers.
        assertEquals(list("bob", ME), get("noticeboard/nb/Read By"));
        // ME is not in Posting Allowed here, so the input row is hidden.
        assertEquals(View.GONE, shown(board, R.id.inputView));
    }

    @Test
    public void sendPostsUpdatesBoardAndNotifiesOtherMembers() throws Exception {
        NoticeboardActivity board = open(list(ME), null);
        assertEquals(View.VISIBLE, shown(board, R.id.inputView));
        // The dates are whole seconds, so this timestamp is taken before sending and every written
        // date must be at or after it.
        long now = System.currentTimeMillis() / 1000L;

        board.textInput.setText("Meet at Chalman");
        click(board.findViewById(R.id.sendButton));

        Map notices = (Map) get("notices");
        assertEquals(1, notices.size());
        Map post = (Map) notices.values().iterator().next();
        assertEquals("Meet at Chalman", post.get("Post"));
        assertEquals(ME, post.get("Sent By"));
        assertEquals("nb", post.get("Noticeboard"));
        assertTrue((Long) post.get("Date") >= now);
        assertEquals("Meet at Chalman", get("noticeboard/nb/Last Post"));
        // Sending resets Read By to the sender alone, so the other members see the board as
        // unread.
        assertEquals(list(ME), get("noticeboard/nb/Read By"));
        assertTrue((Long) get("noticeboard/nb/Date") >= now);
        assertEquals(1, OneSignal.sent.size());
        JSONObject sent = OneSignal.sent.get(0);
        // The sender is left out, so only bob's and cat's ids appear, formed as "id-" plus the uid
        // and given in member order.
        assertEquals("[\"id-bob\",\"id-cat\"]", sent.getJSONArray("include_player_ids").toString());
        assertEquals("Meet at Chalman", sent.getJSONObject("contents").getString("en"));
    }

    @Test
    public void aBoardThatIsGoneClosesAndClosingReleasesListeners() {
        account(ME, "Alice");
        // No board is seeded under "gone", so the screen finishes as soon as its first data
        // arrives.
        NoticeboardActivity gone = start(NoticeboardActivity.class, "Key", "gone", "Name", "");
        assertTrue(gone.isFinishing());
        assertClosesCleanly(gone);
    }

    @Test
    public void emptyPostSendsNothing() {
        NoticeboardActivity board = open(list(ME), null);
        click(board.findViewById(R.id.sendButton));
        assertEquals(null, get("notices"));
        assertEquals(0, OneSignal.sent.size());
    }

    @Test
    public void leaveRemovesMeUnlessLocked() {
        // With Locked true the leave button is gone; with Locked false, leaving removes only ME
        // from Members and finishes the screen.
        assertEquals(View.GONE, shown(open(list("bob"), true), R.id.leaveButton));

        NoticeboardActivity board = open(list("bob"), false);
        click(board.findViewById(R.id.leaveButton));
        assertEquals(list("bob", "cat"), get("noticeboard/nb/Members"));
        assertTrue(board.isFinishing());
    }
}
