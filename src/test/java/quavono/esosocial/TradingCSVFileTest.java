/*
 * Checks the reader for pipe-separated resource files: how it trims and splits lines, and that it
 * closes its stream even when a line fails. It also checks that each bundled raw file parses, and
 * that every top-level item type has a matching entry.
 */
package quavono.esosocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.Resources;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TradingCSVFileTest extends ScreenTest {

    /**
     * Records close() instead of releasing anything, so the test can see whether the reader closed
     * it.
     */
    private static class Stream extends ByteArrayInputStream {
        boolean closed;

        Stream(String text) {
            super(text.getBytes());
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    @Test
    public void readsTrimmedNameAndOptionsClosesTheStreamAndNeedsAPipe() {
        // Fields are trimmed, blank lines are skipped, a third field is ignored, and an empty
        // Options value is kept as "".
        Stream stream = new Stream(" Weapons | Sword;Axe \n\nArmor|Light|ignored\nRings|\n\n");
        List<Map> rows = new TradingCSVFile(stream).read();
        assertEquals(Arrays.asList(map("Name", "Weapons", "Options", "Sword;Axe"), map("Name", "Armor", "Options", "Light"),
                map("Name", "Rings", "Options", "")), rows);
        assertTrue(stream.closed);

        // A line without a pipe has no second field; the exception must still leave the stream
        // closed.
        Stream noPipe = new Stream("Weapons\n");
        try {
            new TradingCSVFile(noPipe).read();
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
            assertTrue(noPipe.closed);
        }
    }

    @Test
    public void rawFilesReadAndEveryTopTypeHasSubTypes() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        List<Map> types = null;
        for (int raw : new int[]{R.raw.trading_types, R.raw.trading_setups, R.raw.enchants, R.raw.traits}) {
            List<Map> rows = new TradingCSVFile(res.openRawResource(raw)).read();
            assertFalse(rows.isEmpty());
            // Keeps only the first file's rows, which come from trading_types.
            types = types == null ? rows : types;
        }
        List<Object> names = new ArrayList<>();
        for (Map row : types) {
            names.add(row.get("Name"));
        }
        String[] topTypes = res.getStringArray(R.array.itemtype_array);
        // The first entry of the item type array is skipped; every other entry must appear as a
        // Name in trading_types.
        for (String top : Arrays.asList(topTypes).subList(1, topTypes.length)) {
            assertTrue(top, names.contains(top));
        }
    }
}
