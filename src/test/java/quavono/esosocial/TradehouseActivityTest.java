/*
 * Checks that each button on the trade-house hub opens the right list screen. Each one passes its
 * list type along with the hub's own platform and server.
 */
package quavono.esosocial;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

public class TradehouseActivityTest extends ScreenTest {

    @Test
    public void eachButtonOpensItsListTypeWithPlatformAndServer() {
        TradehouseActivity hub = start(TradehouseActivity.class, "Platform", "Xbox", "Server", "NA");
        // Each row holds the button id, the screen it must open, and the Type extra it must pass.
        Object[][] buttons = {
                {R.id.trader_listing_button, TradeHouseListActivity.class, "traders"},
                {R.id.listings_button, TradeHouseListActivity.class, "listings"},
                {R.id.order_button, TradeHouseListActivity.class, "orders"},
                {R.id.completed_button, TradeHouseListActivity.class, "completed"},
                {R.id.user_trader_listing_button, TradeHouseUserListActivity.class, "traders"},
                {R.id.user_listings_button, TradeHouseUserListActivity.class, "listings"},
                {R.id.user_order_button, TradeHouseUserListActivity.class, "orders"},
                {R.id.user_completed_button, TradeHouseUserListActivity.class, "completed"}};
        // A single hub serves every row, so each check must read the intent started by that row's
        // click.
        for (Object[] button : buttons) {
            click(hub.findViewById((Integer) button[0]));
            Intent list = opened(hub);
            assertEquals(((Class<?>) button[1]).getName(), list.getComponent().getClassName());
            assertEquals(button[2], list.getStringExtra("Type"));
            // Xbox and NA are passed through unchanged rather than replaced by any default.
            assertEquals("Xbox", list.getStringExtra("Platform"));
            assertEquals("NA", list.getStringExtra("Server"));
        }
    }
}
