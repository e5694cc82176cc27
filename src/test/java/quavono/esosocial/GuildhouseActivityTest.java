/*
 * Checks that each of the hub's three buttons starts its own screen when the hub was started with
 * platform "PC" and server "EU", and that the guilds screen receives both values as extras.
 */
package quavono.esosocial;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

public class GuildhouseActivityTest extends ScreenTest {

    @Test
    public void buttonsOpenGuildsWithPlatformAndServerFriendsAndGroups() {
        GuildhouseActivity hub = start(GuildhouseActivity.class, "Platform", "PC", "Server", "EU");

        click(hub.findViewById(R.id.guilds_button));
        // opened takes the next started intent off the queue, so each click is checked before the
        // next one or the intents would be read in the wrong order.
        Intent guilds = opened(hub);
        assertEquals(GuildsListActivity.class.getName(), guilds.getComponent().getClassName());
        assertEquals("PC", guilds.getStringExtra("Platform"));
        assertEquals("EU", guilds.getStringExtra("Server"));

        click(hub.findViewById(R.id.friends_button));
        assertEquals(FriendsActivity.class.getName(), opened(hub).getComponent().getClassName());

        click(hub.findViewById(R.id.groups_button));
        assertEquals(GroupsListActivity.class.getName(), opened(hub).getComponent().getClassName());
    }
}
