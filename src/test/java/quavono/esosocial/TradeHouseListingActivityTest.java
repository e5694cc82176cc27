/*
 * Fills in the new-listing form, saves it, and checks what is stored and where it shows up
 * afterwards. One test follows a saved listing into my own list and into another user's list.
 * Another test shows that a missing price or type stores nothing and keeps the form open. The last
 * test checks that only my guilds on the chosen platform and server are offered for trader
 * listings.
 */
package quavono.esosocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static quavono.esosocial.Trade.*;

import android.view.View;
import android.widget.ListView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Test;

import java.util.Collections;
import java.util.Map;

public class TradeHouseListingActivityTest extends ScreenTest {

    /**
     * Sets only the three text fields; each test then picks spinner options itself.
     */
    private static TradeHouseListingActivity form(String type, String item, String quantity, String price) {
        TradeHouseListingActivity form = start(TradeHouseListingActivity.class, "Type", type, "Platform", "PC", "Server", "EU");
        form.itemField.setText(item);
        form.quantityField.setText(quantity);
        form.priceField.setText(price);
        return form;
    }

    /**
     * Saved entries get generated keys, so this asserts exactly one entry under the type and
     * returns it.
     */
    private static Map stored(String type) {
        Map<String, Map> listings = (Map) get("tradehouse/" + type);
        assertEquals(1, listings.size());
        return listings.values().iterator().next();
    }

    @Test
    public void savedListingShowsInMyListAndInAnotherUsersList() {
        account(ME, "Alice");
        TradeHouseListingActivity form = form("listings", "Iron Sword", "1", "12500");
        // Picking option 1 in all three spinners builds "Sword, One-Handed, Weapons", narrowest
        // part first.
        choose(form.typeSpinner, 1);
        choose(form.typeOptionsSpinner, 1);
        choose(form.typeOptions2Spinner, 1);
        form.levelField.setText("160");
        click(form.cpCheckBox);
        click(form.findViewById(R.id.save_button));

        assertTrue(form.isFinishing());
        Map listing = stored("listings");
        assertEquals("Sword, One-Handed, Weapons", listing.get("Type"));
        // Numbers typed as text are stored as Long values, not strings.
        assertEquals(12500L, listing.get("Price"));
        assertEquals(160L, listing.get("Level"));
        assertEquals(true, listing.get("ChampPoints"));
        // Lister uid and "PC & EU" are combined into one field, presumably so they can be matched
        // together.
        assertEquals(ME + ", PC & EU", listing.get("Lister, Platform & Server"));

        ListView mine = start(TradeHouseUserListActivity.class, "Type", "listings", "Platform", "PC", "Server", "EU")
                .findViewById(R.id.list);
        assertEquals(Collections.singletonList("Iron Sword"), items(mine));

        // Signs in as a different user so that the contact button appears on Alice's listing.
        FirebaseAuth.getInstance().signIn(new FirebaseUser("other", "Bob"));
        ListView all = start(TradeHouseListActivity.class, "Type", "listings", "Platform", "PC", "Server", "EU")
                .findViewById(R.id.list);
        View row = row(all, 0);
        assertEquals("Iron Sword", text(row, R.id.item));
        assertEquals("CP 160 - Sword, One-Handed, Weapons", text(row, R.id.itemdescription));
        assertEquals("Price: 12,500 g", text(row, R.id.price));
        assertEquals(View.VISIBLE, row.findViewById(R.id.contact).getVisibility());
    }

    @Test
    public void emptyPriceOrNoTypeSavesNothing() {
        // The type is chosen but the price is empty, so nothing may be written and the form must
        // stay open.
        TradeHouseListingActivity form = form("listings", "Iron Sword", "1", "");
        choose(form.typeSpinner, 1);
        click(form.findViewById(R.id.save_button));
        assertNull(get("tradehouse/listings"));
        assertFalse(form.isFinishing());

        form.priceField.setText("12500");
        // Spinner option 0 counts as no type, so even a valid price saves nothing.
        choose(form.typeSpinner, 0);
        click(form.findViewById(R.id.save_button));
        assertNull(get("tradehouse/listings"));
        assertFalse(form.isFinishing());
    }

    @Test
    public void traderListingStoresMyGuildOnThatPlatformAndServer() {
        // g2 is on another server and g3 is not mine, so only Wayrest qualifies.
        put("guild", map(
                "g1", map("Name", "Wayrest", "Platform & Server", "PC & EU", "Members", list(map("key", ME))),
                "g2", map("Name", "Daggerfall", "Platform & Server", "PC & NA", "Members", list(map("key", ME))),
                "g3", map("Name", "Others", "Platform & Server", "PC & EU", "Members", list(map("key", "bob")))));
        TradeHouseListingActivity form = form("traders", "Oak Bow", "1", "300");
        assertEquals(Collections.singletonList("Wayrest"), options(form.guildSpinner));
        choose(form.typeSpinner, 1);
        click(form.findViewById(R.id.save_button));
        // The chosen guild is stored by its key, not by its name.
        assertEquals("g1", stored("traders").get("Guild"));
    }
}
