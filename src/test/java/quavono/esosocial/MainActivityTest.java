/*
 * Checks that the platform and server chosen with the start screen's radio buttons reach both hub
 * screens as "Platform" and "Server" extras, and that the noticeboards button opens its list.
 */
package quavono.esosocial;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

public class MainActivityTest extends ScreenTest {

    @Test
    public void buttonsOpenHubsWithChosenPlatformAndServerAndNoticeboards() {
        MainActivity main = start(MainActivity.class);
        click(main.findViewById(R.id.xbox_radio));
        click(main.findViewById(R.id.na_radio));

        // Each pair holds a button id and a 0 for the guild house or a 1 for the trade house,
        // which picks the class the opened intent must name.
        for (int[] pair : new int[][] {{R.id.guildhouse_button, 0}, {R.id.tradehouse_button, 1}}) {
            click(main.findViewById(pair[0]));
            Intent hub = opened(main);
            assertEquals((pair[1] == 0 ? GuildhouseActivity.class : TradehouseActivity.class).getName(),
                    hub.getComponent().getClassName());
            assertEquals("Xbox", hub.getStringExtra("Platform"));
            assertEquals("NA", hub.getStringExtra("Server"));
        }

        click(main.findViewById(R.id.noticeboards_button));
        assertEquals(NoticeboardsActivity.class.getName(), opened(main).getComponent().getClassName());
    }
}
