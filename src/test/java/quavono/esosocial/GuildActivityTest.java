/*
 * Drives GuildActivity for guild g1, whose noticeboard nb1 and chatroom cr1 list ME and bob. It
 * checks the header text, the screens the buttons open, and the settings popup, whose items depend
 * on whether ME is GuildMaster. It also checks the delete and leave flows, each confirmed through
 * an AlertDialog. The helpers read the latest dialog and popup menu from Robolectric shadows, so
 * each check applies to whatever was shown last. Campaigns must show a Feature Locked dialog
 * instead of opening a screen.
 */
package quavono.esosocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Map;

public class GuildActivityTest extends ScreenTest {

    /** Guild g1 with members me and bob, noticeboard nb1 and chatroom cr1, shown by GuildActivity. */
    private static GuildActivity guild(String master, Object... more) {
        // Guild members are maps holding key and Rank, while nb1 and cr1 hold plain key lists.
        // Pairs in more replace these defaults through putAll.
        Map<String, Object> guild = map("Name", "Silver Lanterns", "Platform", "PC", "Server", "EU",
                "GuildMaster", master, "Noticeboard", "nb1", "Chatroom", "cr1",
                "Members", list(map("key", ME, "Rank", "Officer"), map("key", "bob", "Rank", "Recruit")));
        guild.putAll(map(more));
        put("guild/g1", guild);
        put("noticeboard/nb1", map("Name", "Silver Lanterns", "Members", list(ME, "bob")));
        put("chatroom/cr1", map("Name", "Silver Lanterns", "Members", list(ME, "bob")));
        return start(GuildActivity.class, "Key", "g1");
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Returns the intent so callers can check further extras.
     */
    private static Intent assertOpened(Activity screen, Class<?> next, String key) {
        Intent intent = opened(screen);
        assertEquals(next.getName(), intent.getComponent().getClassName());
        assertEquals(key, intent.getStringExtra("Key"));
        return intent;
    }

    private static void assertLocked(Activity screen) {
        // Reads the title view of the most recent dialog.
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
        assertEquals("Feature Locked", title.getText().toString());
        assertNull(opened(screen));
    }

    private static Menu settings(Activity screen) {
        click(screen.findViewById(R.id.settings_button));
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    private static void choose(Activity screen, int item) {
        settings(screen).performIdentifierAction(item, 0);
        idle();
    }

    /**
     * Joins the titles of visible items, each followed by a semicolon; for example, one visible
     * Leave item gives Leave Guild; .
     */
    private static String shown(Menu menu) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.append(menu.getItem(i).getTitle()).append(';');
            }
        }
        return titles.toString();
    }

    @Test
    public void showsGuildAndButtonsOpenItsScreensButCampaignsStayLocked() {
        GuildActivity screen = guild("bob", "Trader", "Vivec City", "Message", "Raid on Friday");
        assertEquals("Silver Lanterns", text(screen, R.id.guildName));
        // Platform and Server are separated by two spaces.
        assertEquals("Platform: PC  Server: EU", text(screen, R.id.guildLocation));
        assertEquals("Guild Trader: Vivec City", text(screen, R.id.guildTrader));
        assertEquals("Raid on Friday", text(screen, R.id.guildMessage));
        // The count comes from the size of the Members list.
        assertEquals("Members (2)", text(screen, R.id.members_button));

        click(screen.findViewById(R.id.members_button));
        assertEquals("Members", assertOpened(screen, GuildMembersActivity.class, "g1").getStringExtra("Type"));
        click(screen.findViewById(R.id.noticeboard_button));
        assertOpened(screen, NoticeboardActivity.class, "nb1");
        click(screen.findViewById(R.id.chatroom_button));
        assertOpened(screen, ChatroomActivity.class, "cr1");
        click(screen.findViewById(R.id.campaigns_button));
        assertLocked(screen);
    }

    @Test
    public void tapsBeforeTheGuildArrivesOpenNothing() {
        // No Members entry is stored here, and pausing the main looper keeps loaded data from
        // being delivered. The clicks below therefore happen before the guild is known.
        put("guild/g1", map("Name", "Silver Lanterns", "GuildMaster", ME, "Noticeboard", "nb1", "Chatroom", "cr1"));
        shadowOf(Looper.getMainLooper()).pause();
        GuildActivity screen = Robolectric.buildActivity(GuildActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), GuildActivity.class).putExtra("Key", "g1")).create().get();
        screen.findViewById(R.id.noticeboard_button).performClick();
        screen.findViewById(R.id.chatroom_button).performClick();
        screen.findViewById(R.id.settings_button).performClick();
        assertNull(opened(screen));
        // Settings must not show a popup before the guild is known.
        assertNull(ShadowPopupMenu.getLatestPopupMenu());
    }

    @Test
    public void settingsShowMasterItemsToTheGuildMasterAndOnlyLeaveToOthers() {
        GuildActivity master = guild(ME);
        // The master sees four items and no Leave item.
        assertEquals("Edit Guild;Pending Members;Campaigns;Delete Guild;", shown(settings(master)));
        choose(master, R.id.action_editguild);
        assertOpened(master, GuildEditActivity.class, "g1");
        choose(master, R.id.action_pendingmembers);
        assertEquals("Pending Members",
                assertOpened(master, GuildMembersActivity.class, "g1").getStringExtra("Type"));
        choose(master, R.id.action_campaigns);
        assertLocked(master);

        // With bob as master, ME sees only Leave.
        assertEquals("Leave Guild;", shown(settings(guild("bob"))));
    }

    @Test
    public void confirmedDeleteRemovesGuildWithItsNoticeboardAndChatroom() {
        GuildActivity screen = guild(ME);
        click(screen.findViewById(R.id.members_button));
        // Visiting the members screen and going back first must not stop the delete flow from
        // working.
        start(GuildMembersActivity.class, opened(screen)).onBackPressed();
        choose(screen, R.id.action_deleteguild);
        // The negative button cancels, leaving the guild stored.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(get("guild/g1"));

        choose(screen, R.id.action_deleteguild);
        // The neutral button confirms, and the noticeboard and chatroom are deleted along with the
        // guild.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertNull(get("guild/g1"));
        assertNull(get("noticeboard/nb1"));
        assertNull(get("chatroom/cr1"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void deletedByTheMasterClosesForOthersAndClosingReleasesTheListener() {
        GuildActivity screen = guild("bob");
        // Removing the record from outside must close the open screen.
        put("guild/g1", null);
        assertTrue(screen.isFinishing());
        assertClosesCleanly(screen);
    }

    @Test
    public void leaveRemovesMemberFromGuildNoticeboardAndChatroom() {
        GuildActivity screen = guild("bob");
        choose(screen, R.id.action_leaveguild);
        press(AlertDialog.BUTTON_NEUTRAL);

        // Only ME's entry is removed; bob's rank and the guild's other fields stay.
        assertEquals(list(map("key", "bob", "Rank", "Recruit")), get("guild/g1/Members"));
        assertEquals("Silver Lanterns", get("guild/g1/Name"));
        assertEquals(list("bob"), get("noticeboard/nb1/Members"));
        assertEquals(list("bob"), get("chatroom/cr1/Members"));
        assertEquals("Silver Lanterns", get("chatroom/cr1/Name"));
        assertTrue(screen.isFinishing());
    }
}
