/*
 * Checks the list of noticeboards. Only boards whose Members include the signed-in user are shown,
 * with the newest Date first. The names of boards the user has not read are drawn in the blue
 * colour, and a tap opens the board with its key and name as extras.
 */
package quavono.esosocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class NoticeboardsActivityTest extends ScreenTest {

    private static void board(String key, String name, long date, Object members, Object readBy) {
        put("noticeboard/" + key, map("Name", name, "Date", date, "Members", members, "Read By", readBy));
    }

    private static TextView name(ListView list, int position) {
        return row(list, position).findViewById(R.id.noticeboardname);
    }

    @Test
    public void listsMyBoardsNewestFirstHighlightsUnreadAndOpensTapped() {
        // "theirs" lacks ME and "empty" has no members, so only old and new should show; new has
        // the later date and ME has not read it.
        board("old", "Old", 100, list(ME, "bob"), list(ME));
        board("new", "New", 200, list("bob", ME), list("bob"));
        board("theirs", "Theirs", 300, list("bob"), list("bob"));
        board("empty", "Empty", 400, null, list("bob"));

        NoticeboardsActivity screen = start(NoticeboardsActivity.class);
        ListView list = screen.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("New", name(list, 0).getText().toString());
        assertEquals("Old", name(list, 1).getText().toString());
        int blue = ContextCompat.getColor(screen, R.color.colourBlue);
        assertEquals(blue, name(list, 0).getCurrentTextColor());
        assertNotEquals(blue, name(list, 1).getCurrentTextColor());
        // Handing row 0's blue view to the adapter as the recycled view for row 1 checks that the
        // name colour, the last-post colour and the background are all reset rather than carried
        // over.
        View recycled = list.getAdapter().getView(1, row(list, 0), list);
        assertEquals(name(list, 1).getCurrentTextColor(), ((TextView) recycled.findViewById(R.id.noticeboardname)).getCurrentTextColor());
        assertEquals(((TextView) row(list, 1).findViewById(R.id.lastpost)).getCurrentTextColor(),
                ((TextView) recycled.findViewById(R.id.lastpost)).getCurrentTextColor());
        assertNull(recycled.getBackground());

        tapRow(list, 0);
        Intent board = opened(screen);
        assertEquals(NoticeboardActivity.class.getName(), board.getComponent().getClassName());
        assertEquals("new", board.getStringExtra("Key"));
        assertEquals("New", board.getStringExtra("Name"));
    }

    @Test
    public void closingReleasesTheListener() {
        // Starting the screen with no data and closing it must still leave no database listener
        // behind.
        assertClosesCleanly(start(NoticeboardsActivity.class));
    }
}
