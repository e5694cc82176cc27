package quavono.esosocial;

import static org.junit.Assert.assertEquals;
import static quavono.esosocial.Trade.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Map;

public class TradeHouseListActivityTest extends ScreenTest {
    /**
     * Expected first chat message: platform and server from the screen's extras, then the item
     * name, then the price with a thousands separator (12500 becomes "12,500").
     */
    private static final String GREETING = "Hello\nI would like to discuss your listing on the PC EU server.\n\nIron Sword\nPrice: 12,500";

    /**
     * Every screen here is opened on PC and EU, so seeded data on any other server should not
     * show.
     */
    private static TradeHouseListActivity open(String type) {
        return start(TradeHouseListActivity.class, "Type", type, "Platform", "PC", "Server", "EU");
    }

    /**
     * Level 160 with ChampPoints true should be worded "CP 160"; Trait and Enchant should fill
     * their own row fields.
     */
    private static Map<String, Object> sword() {
        return listing("bob", "Iron Sword", "Sword, One-Handed, Weapons", 12500, "Level", 160L, "ChampPoints", true,
                "Trait", "Sharpened", "Enchant", "Flame");
    }

    @Test
    public void listsTypeOnPlatformAndServerNewestFirstWithRowDetails() {
        // k4 is on PC & NA and the entry under orders is a different type, so only k1 to k3 should
        // be listed.
        put("tradehouse/listings", map("k1", sword(),
                "k2", listing("bob", "Oak Bow", "Bow, Weapons", 300, "Level", 50L, "ChampPoints", false),
                "k3", listing("bob", "Bread", "Food, Consumables", 5),
                "k4", listing("bob", "Far Axe", "Axe, One-Handed, Weapons", 5, "Platform & Server", "PC & NA")));
        put("tradehouse/orders/k5", listing("bob", "Wanted Mace", "Mace, One-Handed, Weapons", 5));
        ListView list = open("listings").findViewById(R.id.list);

        // The expected order is the reverse of k1, k2, k3, so the newest listing is the first row.
        assertEquals(Arrays.asList("Bread", "Oak Bow", "Iron Sword"), items(list));
        View sword = row(list, 2);
        // With ChampPoints true the level is prefixed "CP"; compare row 1, where false gives "Lvl
        // 50".
        assertEquals("CP 160 - Sword, One-Handed, Weapons", text(sword, R.id.itemdescription));
        assertEquals("Quantity: 1", text(sword, R.id.quantity));
        // Quantity should default to 1 when the listing gives none, and the price gets grouping
        // and a " g" suffix.
        assertEquals("Price: 12,500 g", text(sword, R.id.price));
        assertEquals("Trait: Sharpened", text(sword, R.id.trait));
        assertEquals("Enchant: Flame", text(sword, R.id.enchant));
        assertEquals(View.VISIBLE, sword.findViewById(R.id.contact).getVisibility());
        assertEquals("Lvl 50 - Bow, Weapons", text(row(list, 1), R.id.itemdescription));
        // The bow has no Trait, so the trait field is hidden rather than left empty.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.trait).getVisibility());
        // With no Level at all, the description is just the type path.
        assertEquals("Food, Consumables", text(row(list, 0), R.id.itemdescription));
    }

    @Test
    public void contactCreatesRoomGreetsNotifiesAndOpensItOnce() throws Exception {
        // Sets up bob's account; the notification below is expected to reach the player id
        // "id-bob".
        account("bob", "Bob");
        put("tradehouse/listings/k1", sword());
        TradeHouseListActivity screen = open("listings");
        ListView list = screen.findViewById(R.id.list);

        // The first press should create exactly one room for ME and bob, store one greeting
        // message tied to item k1, and send one push notification.
        click(row(list, 0).findViewById(R.id.contact));
        Map<String, Map> rooms = (Map) get("chatroom");
        assertEquals(1, rooms.size());
        String key = rooms.keySet().iterator().next();
        assertEquals(Arrays.asList(ME, "bob"), rooms.get(key).get("Members"));
        assertEquals(GREETING, rooms.get(key).get("Last Message"));
        Map<String, Map> messages = (Map) get("messages");
        assertEquals(1, messages.size());
        Map message = messages.values().iterator().next();
        // Date depends on the clock, so it is copied from the stored message and only the other
        // fields are compared.
        assertEquals(map("Message", GREETING, "Sent By", ME, "Chatroom", key, "Item", "k1", "Date", message.get("Date")), message);
        assertEquals(1, OneSignal.sent.size());
        JSONObject sent = OneSignal.sent.get(0);
        assertEquals("id-bob", sent.getJSONArray("include_player_ids").get(0));
        assertEquals(GREETING, sent.getJSONObject("contents").get("en"));
        assertChatOpened(screen, key);

        // A second press on the same row must reuse the room; the message and notification counts
        // stay at 1.
        click(row(list, 0).findViewById(R.id.contact));
        assertEquals(1, ((Map) get("messages")).size());
        assertEquals(1, OneSignal.sent.size());
        assertChatOpened(screen, key);
    }

    @Test
    public void contactReusesTheDirectRoomNotANamedOne() {
        account("bob", "Bob");
        // r1 is a plain two-member room; r2 has the same members but carries a Name, which marks
        // it as a group room.
        put("chatroom/r1", map("Members", list(ME, "bob"), "Last Message", "hi"));
        put("chatroom/r2", map("Members", list(ME, "bob"), "Name", "Crafters", "Last Message", "yo"));
        put("tradehouse/listings/k1", sword());
        TradeHouseListActivity screen = open("listings");

        click(row((ListView) screen.findViewById(R.id.list), 0).findViewById(R.id.contact));
        // No new room is made: the greeting goes to r1 only, and r2's last message stays "yo".
        assertEquals(2, ((Map) get("chatroom")).size());
        assertEquals(GREETING, get("chatroom/r1/Last Message"));
        assertEquals("yo", get("chatroom/r2/Last Message"));
        Map message = (Map) ((Map) get("messages")).values().iterator().next();
        assertEquals("r1", message.get("Chatroom"));
        assertChatOpened(screen, "r1");
    }

    @Test
    public void closingReleasesListeners() {
        assertClosesCleanly(open("listings"));
    }

    /**
     * Checks that the last started intent targets the chat screen and carries the room key under
     * "Key".
     */
    private static void assertChatOpened(TradeHouseListActivity screen, String key) {
        Intent chat = opened(screen);
        assertEquals(ChatroomActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(key, chat.getStringExtra("Key"));
    }

    @Test
    public void traderRowShowsTheLocationOfMyGuild() {
        // Only g1 lists ME as a member; g2 has the same server but only bob.
        put("guild/g1", map("Name", "Wayrest", "Trader", "Ferone", "Platform & Server", "PC & EU",
                "Members", list(map("key", ME))));
        put("guild/g2", map("Name", "Others", "Trader", "Zaven", "Platform & Server", "PC & EU",
                "Members", list(map("key", "bob"))));
        put("tradehouse/traders", map("k1", listing("bob", "Iron Sword", "Sword", 5, "Guild", "g1"),
                "k2", listing("bob", "Oak Bow", "Bow", 5, "Guild", "g2")));
        ListView list = open("traders").findViewById(R.id.list);

        // k1 is row 1 because the newest row comes first; its location joins g1's Name and Trader.
        assertEquals("Guild: Wayrest Trader: Ferone", text(row(list, 1), R.id.location));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.location).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.location).getVisibility());
    }
}
