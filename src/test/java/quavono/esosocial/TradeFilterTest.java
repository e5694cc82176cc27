/*
 * Drives the trade house list's filters through its own views, over five PC EU listings that
 * differ in type, price, level, CP, trait and enchant. open seeds the listings, starts the screen
 * for the "listings" type and clicks the type control. The tests then set search text, price
 * bounds, the three nested type spinners, enchant, trait, level and CP, and check which items
 * remain. With no filter set the screen shows these keys from Chair down to Iron Sword, which
 * fixes the expected order. enter types into a field and then sends Enter.
 */
package quavono.esosocial;

import static org.junit.Assert.assertEquals;
import static quavono.esosocial.Trade.*;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** The filter rules of TradeHouseListActivity, driven through its views. */
public class TradeFilterTest extends ScreenTest {

    private TradeHouseListActivity open() {
        // Only Iron Sword and Old Axe carry a level of 160, a trait and an enchant, and Bread has
        // level 10; Oak Bow and Chair have none of these, which the level, trait and enchant tests
        // rely on.
        put("tradehouse/listings", map(
                "k1", listing("bob", "Iron Sword", "Sword, One-Handed, Weapons", 12500, "Level", 160L, "ChampPoints", true, "Trait", "Sharpened", "Enchant", "Flame"),
                "k2", listing("bob", "Old Axe", "Axe, One-Handed, Weapons", 2000, "Level", 160L, "ChampPoints", false, "Trait", "Precise", "Enchant", "Frost"),
                "k3", listing("bob", "Oak Bow", "Bow, Weapons", 3000),
                "k4", listing("bob", "Bread", "Food, Consumables", 100, "Level", 10L, "ChampPoints", false),
                "k5", listing("bob", "Chair", "Dining, Furnishings", 800)));
        TradeHouseListActivity a = start(TradeHouseListActivity.class, "Type", "listings", "Platform", "PC", "Server", "EU");
        click(a.findViewById(R.id.type));
        return a;
    }

    private static void enter(EditText field, String text) {
        field.setText(text);
        // Only a key-down event is sent, so the field must act on that alone.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    private static void assertShown(TradeHouseListActivity a, String... items) {
        assertEquals(Arrays.asList(items), items(a.listview));
    }

    @Test
    public void searchMatchesItemTextIgnoringCase() {
        TradeHouseListActivity a = open();
        // The search applies as the text changes, with no Enter, and "SWORD" still matches "Iron
        // Sword".
        a.searchField.setText("SWORD");
        idle();
        assertShown(a, "Iron Sword");
        a.searchField.setText("");
        idle();
        assertShown(a, "Chair", "Bread", "Oak Bow", "Old Axe", "Iron Sword");
    }

    @Test
    public void priceBoundsFilterAndEachClearsTheOther() {
        TradeHouseListActivity a = open();
        // A minimum of 1000 drops Bread at 100 and Chair at 800; adding a maximum of 5000 then
        // drops Iron Sword at 12500.
        enter(a.minPrice, "1000");
        assertShown(a, "Oak Bow", "Old Axe", "Iron Sword");
        enter(a.maxPrice, "5000");
        assertShown(a, "Oak Bow", "Old Axe");

        // Entering a minimum of 6000 clears the maximum of 5000, so only Iron Sword at 12500
        // remains.
        enter(a.minPrice, "6000");
        assertEquals("", a.maxPrice.getText().toString());
        assertShown(a, "Iron Sword");

        // The maximum also applies when the field loses focus; 900 clears the minimum and keeps
        // Chair at 800 and Bread at 100.
        a.maxPrice.setText("900");
        a.maxPrice.getOnFocusChangeListener().onFocusChange(a.maxPrice, false);
        idle();
        assertEquals("", a.minPrice.getText().toString());
        assertShown(a, "Chair", "Bread");

        enter(a.minPrice, "12345678901"); // more digits than a price can have
        // With an eleven-digit minimum no listing qualifies, and the list empties without failing.
        assertShown(a);
    }

    @Test
    public void typeSpinnersNarrowThePathAndItemTypeShowsAll() {
        TradeHouseListActivity a = open();
        // Position 1 keeps the three weapons, and each deeper choice narrows the match to more of
        // the Type path, ending at the full "Sword, One-Handed, Weapons".
        choose(a.typeSpinner, 1);
        assertEquals(View.VISIBLE, a.typeOptionsView.getVisibility());
        assertShown(a, "Oak Bow", "Old Axe", "Iron Sword");
        choose(a.typeOptionsSpinner, 1);
        assertShown(a, "Old Axe", "Iron Sword");
        choose(a.typeOptions2Spinner, 1);
        assertEquals("Sword, One-Handed, Weapons", a.typeString);
        assertShown(a, "Iron Sword");
        // Position 0 of a nested spinner steps back up one level; resetting the second level also
        // hides the third.
        choose(a.typeOptions2Spinner, 0);
        assertShown(a, "Old Axe", "Iron Sword");
        choose(a.typeOptionsSpinner, 0);
        assertEquals(View.GONE, a.typeOptions2View.getVisibility());
        assertShown(a, "Oak Bow", "Old Axe", "Iron Sword");

        // Position 0 of the top spinner hides the nested spinners and shows all five listings
        // again.
        choose(a.typeSpinner, 0);
        assertEquals(View.GONE, a.typeOptionsView.getVisibility());
        assertShown(a, "Chair", "Bread", "Oak Bow", "Old Axe", "Iron Sword");
    }

    @Test
    public void enchantAndTraitApplyOnlyWhileTheirButtonsShow() {
        TradeHouseListActivity a = open();
        choose(a.typeSpinner, 1);
        click(a.enchantButton);
        choose(a.enchantSpinner, options(a.enchantSpinner).indexOf("Flame"));
        // Flame keeps Iron Sword and also Oak Bow, which has no enchant, so listings without the
        // field pass; Precise then drops Iron Sword because its trait is Sharpened.
        assertShown(a, "Oak Bow", "Iron Sword");
        click(a.traitButton);
        choose(a.traitSpinner, options(a.traitSpinner).indexOf("Precise"));
        assertShown(a, "Oak Bow");

        // Resetting the top type hides the enchant button and clears both chosen strings, so
        // neither filter applies any longer.
        choose(a.typeSpinner, 0);
        assertEquals(View.GONE, a.enchantButton.getVisibility());
        assertEquals("", a.enchantString);
        assertEquals("", a.traitString);
        assertShown(a, "Chair", "Bread", "Oak Bow", "Old Axe", "Iron Sword");
    }

    @Test
    public void setupViewShowsTheFiltersEachTypeHas() {
        TradeHouseListActivity a = open();
        choose(a.typeSpinner, 1);
        choose(a.typeOptionsSpinner, 1);
        choose(a.typeOptions2Spinner, 1);
        assertButtons(a, View.VISIBLE, View.VISIBLE, View.VISIBLE);
        // The top positions are taken by index, and the assertion on typeString pins position 6 to
        // Furnishings; Food and Potion are found by name, so their positions do not matter.
        choose(a.typeSpinner, 4);
        choose(a.typeOptionsSpinner, options(a.typeOptionsSpinner).indexOf("Food"));
        assertButtons(a, View.VISIBLE, View.GONE, View.GONE);
        choose(a.typeOptionsSpinner, options(a.typeOptionsSpinner).indexOf("Potion"));
        assertButtons(a, View.VISIBLE, View.GONE, View.GONE);
        choose(a.typeSpinner, 6);
        assertEquals("Furnishings", a.typeString);
        assertButtons(a, View.GONE, View.GONE, View.GONE);
    }

    private static void assertButtons(TradeHouseListActivity a, int level, int enchant, int trait) {
        assertEquals(level, a.levelButton.getVisibility());
        assertEquals(enchant, a.enchantButton.getVisibility());
        assertEquals(trait, a.traitButton.getVisibility());
    }

    @Test
    public void levelMatchesExactlyWithCpAndKeepsListingsWithoutLevel() {
        TradeHouseListActivity a = open();
        choose(a.typeSpinner, 1);
        click(a.levelButton);
        enter(a.levelField, "160");
        // Level 160 without CP keeps Old Axe but not Iron Sword, which has ChampPoints set, and
        // turning CP on swaps them; Oak Bow has no level and stays both times.
        assertShown(a, "Oak Bow", "Old Axe");
        click(a.cpButton);
        assertShown(a, "Oak Bow", "Iron Sword");
    }

    @Test
    public void enchantAndTraitChoicesFollowTheType() {
        TradeHouseListActivity a = open();
        // type position, enchant count with "All Enchants", first enchant, first trait
        String[][] cases = {{"1", "15", "Flame", "Powered"}, {"2", "5", "Health", "Sturdy"}, {"3", "20", "Health Recovery", "Arcane"}};
        for (String[] c : cases) {
            choose(a.typeSpinner, Integer.parseInt(c[0]));
            // setupEnchants and setupTraits are called directly after each choice; each count
            // includes the "All Enchants" entry, which always comes first.
            a.setupEnchants();
            a.setupTraits();
            assertEquals(Integer.parseInt(c[1]), options(a.enchantSpinner).size());
            assertEquals(Arrays.asList("All Enchants", c[2]), options(a.enchantSpinner).subList(0, 2));
            assertEquals(Arrays.asList("All Traits", c[3]), options(a.traitSpinner).subList(0, 2));
        }
        // Position 6 gets only the "All" entries for both enchants and traits.
        choose(a.typeSpinner, 6);
        a.setupEnchants();
        a.setupTraits();
        assertEquals(Collections.singletonList("All Enchants"), options(a.enchantSpinner));
        assertEquals(Collections.singletonList("All Traits"), options(a.traitSpinner));
    }
}
