/*
 * Exercises the screen that lists only my own listings of one type on one platform and server.
 * Tests complete a listing through a date picker, delete one, decide when the add button shows,
 * and combine the search, price and type filters. A shared helper seeds a mix of my listings and
 * others' listings and opens the screen.
 */
package quavono.esosocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static quavono.esosocial.Trade.*;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class TradeHouseUserListActivityTest extends ScreenTest {

    private static TradeHouseUserListActivity open(String type) {
        return start(TradeHouseUserListActivity.class, "Type", type, "Platform", "PC", "Server", "EU");
    }

    /**
     * Of the four listings, k2 is bob's and k3 is on PC & NA, so only k4 (Bread) and k1 (Iron
     * Sword) should show.
     */
    private static ListView mine() {
        account(ME, "Alice");
        put("tradehouse/listings", map("k1", listing(ME, "Iron Sword", "Sword, One-Handed, Weapons", 12500),
                "k2", listing("bob", "Oak Bow", "Bow, Weapons", 300),
                "k3", listing(ME, "Far Axe", "Axe, One-Handed, Weapons", 5, "Lister, Platform & Server", ME + ", PC & NA"),
                "k4", listing(ME, "Bread", "Food, Consumables", 100)));
        return open("listings").findViewById(R.id.list);
    }

    @Test
    public void completePicksADateAndMovesMyListingToCompleted() {
        ListView list = mine();
        assertEquals(Arrays.asList("Bread", "Iron Sword"), items(list));

        click(row(list, 1).findViewById(R.id.complete));
        // Sets a date on the picker, confirms it, lets posted work run, then confirms the
        // follow-up dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based here: 1 is February, so the stored date reads "15/02/20".
        picker.updateDate(2020, 1, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        press(AlertDialog.BUTTON_POSITIVE);

        // k1 leaves listings and reappears once under completed, without its posting date or its
        // own key.
        assertNull(get("tradehouse/listings/k1"));
        Map<String, Map> completed = (Map) get("tradehouse/completed");
        assertEquals(1, completed.size());
        Map done = completed.values().iterator().next();
        assertEquals("Iron Sword", done.get("Item"));
        assertEquals("15/02/20", done.get("Date Completed"));
        assertFalse(done.containsKey("Date Posted"));
        assertFalse(done.containsKey("key"));
        assertEquals(Collections.singletonList("Bread"), items(list));
    }

    @Test
    public void deleteRemovesMyListing() {
        ListView list = mine();
        click(row(list, 0).findViewById(R.id.delete));
        // Delete is confirmed with the neutral button, and row 0 is Bread (k4).
        press(AlertDialog.BUTTON_NEUTRAL);
        assertNull(get("tradehouse/listings/k4"));
        assertEquals(Collections.singletonList("Iron Sword"), items(list));
    }

    /**
     * Seeds the given number of my listings under a type and returns the add button of the opened
     * screen; beta sets the Beta User flag.
     */
    private static View addButton(String type, int listings, boolean beta) {
        if (beta) {
            account(ME, "Alice", "Beta User", true);
        } else {
            account(ME, "Alice");
        }
        Map<String, Object> mine = map();
        for (int i = 0; i < listings; i++) {
            mine.put("k" + i, listing(ME, "Item " + i, "Bow, Weapons", 5));
        }
        put("tradehouse/" + type, mine);
        return open(type).findViewById(R.id.addListing);
    }

    @Test
    public void addButtonShowsUnderTenOrThirtyForBetaUsersNeverForCompleted() {
        View add = addButton("listings", 9, false);
        assertEquals(View.VISIBLE, add.getVisibility());
        click(add);
        Intent next = opened((TradeHouseUserListActivity) add.getContext());
        assertEquals(TradeHouseListingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("listings", next.getStringExtra("Type"));
        assertEquals("PC", next.getStringExtra("Platform"));
        assertEquals("EU", next.getStringExtra("Server"));

        // The limits are 10 for normal users and 30 for beta users, and the button never shows for
        // completed.
        assertEquals(View.GONE, addButton("listings", 10, false).getVisibility());
        assertEquals(View.VISIBLE, addButton("listings", 29, true).getVisibility());
        assertEquals(View.GONE, addButton("listings", 30, true).getVisibility());
        assertEquals(View.GONE, addButton("completed", 0, false).getVisibility());
        assertEquals(View.GONE, addButton("completed", 0, true).getVisibility());
    }

    @Test
    public void filtersWorkOnMyListings() {
        TradeHouseUserListActivity screen = (TradeHouseUserListActivity) mine().getContext();
        // "r" matches both Bread and Iron Sword; the listings it would drop are already hidden.
        screen.searchField.setText("r");
        idle();
        assertEquals(Arrays.asList("Bread", "Iron Sword"), items(screen.listview));
        screen.minPrice.setText("1000");
        // The Enter key applies the minimum; 1000 drops Bread at 100 and keeps Iron Sword at
        // 12500.
        screen.minPrice.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
        assertEquals(Collections.singletonList("Iron Sword"), items(screen.listview));

        put("tradehouse/listings/k5", listing(ME, "Old Axe", "Axe, One-Handed, Weapons", 2000));
        put("tradehouse/listings/k6", listing(ME, "Short Bow", "Bow, Weapons", 3000));
        // Listings written while the screen is open get the same filters: Old Axe has no "r",
        // while Short Bow at 3000 passes.
        assertEquals(Arrays.asList("Short Bow", "Iron Sword"), items(screen.listview));
        // A value beyond int range, above every price here, so this maximum removes nothing.
        screen.maxPrice.setText("12345678901");
        screen.maxPrice.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
        screen.searchField.setText("");
        choose(screen.typeSpinner, 1);
        choose(screen.typeOptionsSpinner, 1);
        choose(screen.typeOptions2Spinner, 1);
        // Option 1 in all three type spinners narrows the list to Sword, One-Handed, Weapons.
        assertEquals(Collections.singletonList("Iron Sword"), items(screen.listview));
        choose(screen.typeOptions2Spinner, 0);
        // Resetting the narrowest spinner widens to One-Handed Weapons, which adds Old Axe.
        assertEquals(Arrays.asList("Old Axe", "Iron Sword"), items(screen.listview));
        choose(screen.typeOptionsSpinner, 0);
        // Resetting the middle spinner hides the third and widens to all Weapons; Bread stays out
        // because of the 1000 minimum.
        assertEquals(View.GONE, screen.typeOptions2View.getVisibility());
        assertEquals(Arrays.asList("Short Bow", "Old Axe", "Iron Sword"), items(screen.listview));
        assertClosesCleanly(screen);
    }
}
