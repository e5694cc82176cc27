package quavono.esosocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

public class GuildEditActivityTest extends ScreenTest {

    private GuildActivity guild;
    private GuildEditActivity edit;

    /** The guild is shown, then edited, as its master does from the settings menu. */
    @Before
    public void openGuildThenEdit() {
        put("guild/g1", map("Name", "Silver Lanterns", "Platform", "PC", "Server", "EU", "GuildMaster", ME,
                "Members", list(map("key", ME, "Rank", "Master")), "Trader", "Vivec City", "Message", "Raid"));
        guild = start(GuildActivity.class, "Key", "g1");
        edit = start(GuildEditActivity.class, "Key", "g1");
    }

    private static TextView view(Activity screen, int id) {
        return screen.findViewById(id);
    }

    private void save(String name, String trader, String message) {
        view(edit, R.id.guildname_field).setText(name);
        view(edit, R.id.guildtrader_field).setText(trader);
        view(edit, R.id.guildmessage_field).setText(message);
        click(edit.findViewById(R.id.save_button));
    }

    @Test
    public void savedEditShowsOnTheGuild() {
        // The edit fields start filled from the stored guild.
        assertEquals("Vivec City", view(edit, R.id.guildtrader_field).getText().toString());
        view(edit, R.id.guildwelcome_field).setText("Welcome aboard");
        save("Golden Lanterns", "Mournhold", "Trial at eight");

        assertEquals("Golden Lanterns", view(guild, R.id.guildName).getText().toString());
        assertEquals("Guild Trader: Mournhold", view(guild, R.id.guildTrader).getText().toString());
        assertEquals("Trial at eight", view(guild, R.id.guildMessage).getText().toString());
        // Saving leaves the member count unchanged.
        assertEquals("Members (1)", view(guild, R.id.members_button).getText().toString());
        assertEquals("Welcome aboard", get("guild/g1/Welcome Message"));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void blankNameSavesNothingAndBlankTraderAndMessageAreLeftOut() {
        // A name of two spaces counts as blank, so nothing is written and the screen stays open.
        save("  ", "Mournhold", "Trial");
        assertEquals("Silver Lanterns", get("guild/g1/Name"));
        assertEquals("Vivec City", get("guild/g1/Trader"));
        assertFalse(edit.isFinishing());

        // A trader of one space counts as blank, so it is removed, and the label then shows its
        // prefix alone.
        save("Silver Lanterns", " ", "");
        assertNull(get("guild/g1/Trader"));
        assertEquals("Guild Trader:", view(guild, R.id.guildTrader).getText().toString());
        assertEquals("", view(guild, R.id.guildMessage).getText().toString());
    }
}
