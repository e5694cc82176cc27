package quavono.esosocial;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Seeding and reading helpers for the trade house tests. */
final class Trade {
    private Trade() {
    }

    /** A PC EU listing of one item at the given price, posted 01/01/20; more fields override. */
    static Map<String, Object> listing(String lister, String item, String type, long price, Object... more) {
        Map<String, Object> m = ScreenTest.map("Item", item, "Type", type, "Quantity", 1L, "Price", price,
                "Lister", lister, "Platform", "PC", "Server", "EU", "Platform & Server", "PC & EU",
                "Lister, Platform & Server", lister + ", PC & EU", "Date Posted", "01/01/20");
        m.putAll(ScreenTest.map(more));
        return m;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The Item of every row shown, top first. */
    static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(text(ScreenTest.row(list, i), R.id.item));
        }
        return items;
    }

    static void choose(Spinner spinner, int position) {
        spinner.setSelection(position);
        ScreenTest.idle();
    }

    static List<String> options(Spinner spinner) {
        List<String> options = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            options.add(spinner.getAdapter().getItem(i).toString());
        }
        return options;
    }
}
