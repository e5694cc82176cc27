/*
 * Launches the main screen once under Robolectric with native graphics, after signing in "alice"
 * and writing a small set of linked records. These are two accounts that are friends, a guild
 * whose Noticeboard and Chatroom keys point at the board and room written after it, and one trade
 * listing. The window's decor view is then drawn into a bitmap and saved as a PNG under target.
 * member and write build plain maps from their arguments; nothing is reset before the writes.
 */
package quavono.esosocial;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app the way a phone would, with Robolectric as the phone: signs a user in through the
 * auth stand-in, writes a small data set into the database stand-in, launches MainActivity and
 * saves a picture of its screen as target/main-screen.png. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Sign-in comes first, so any screen that reads the current user finds alice.
        FirebaseAuth.getInstance().signIn(new FirebaseUser("alice", "Alice"));
        write("account/alice", "Username", "Alice", "Friends", Arrays.asList("bob"));
        write("account/bob", "Username", "Bob", "Friends", Arrays.asList("alice"));
        // "Platform & Server" joins the platform and server with " & ", the same form the listing
        // and the guild tests write.
        write("guild/guild1", "Name", "Silver Lanterns", "Alliance", "Aldmeri Dominion", "Platform", "PC",
                "Server", "EU", "Platform & Server", "PC & EU", "GuildMaster", "alice",
                "Members", Arrays.asList(member("alice", "Guild Master"), member("bob", "Recruit")),
                "Ranks", Arrays.asList("Guild Master", "Officer", "Recruit"),
                "Noticeboard", "board1", "Chatroom", "room1", "Welcome Message", "Welcome!");
        write("noticeboard/board1", "Name", "Silver Lanterns", "Members", Arrays.asList("alice", "bob"),
                "Posting Allowed", Collections.singletonList("alice"), "Read By", Collections.singletonList("bob"),
                "Locked", true, "Date", 1700000000L, "Last Post", "Raid on Friday");
        write("chatroom/room1", "Name", "Silver Lanterns", "Members", Arrays.asList("alice", "bob"),
                "Read By", Collections.singletonList("alice"), "Locked", true, "Last Message", "");
        // "Lister, Platform & Server" puts the lister in front of that combined value, here "bob,
        // PC & EU".
        write("tradehouse/listings/listing1", "Item", "Dwarven Sword", "Type", "Sword, One-Handed, Weapons",
                "Quantity", 1, "Price", 12500, "Level", 160, "ChampPoints", true, "Lister", "bob",
                "Platform", "PC", "Server", "EU", "Platform & Server", "PC & EU",
                "Lister, Platform & Server", "bob, PC & EU", "Date Posted", "01/12/26");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Draining the main looper lets the queued database callbacks reach the screen before it
        // is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and ARGB_8888 keeps full colour and
        // alpha.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/main-screen.png");
        // try-with-resources closes the stream even if compression throws; PNG is lossless, so the
        // quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file.getAbsolutePath());
    }

    private static Map<String, Object> member(String uid, String rank) {
        Map<String, Object> member = new HashMap<>();
        member.put("key", uid);
        member.put("Rank", rank);
        return member;
    }

    /**
     * Arguments alternate key then value, so an odd count throws at keysAndValues[i + 1] and a
     * non-string key fails the cast. The write does not idle the looper, so delivery waits for the
     * idle after launch.
     */
    private static void write(String path, Object... keysAndValues) {
        Map<String, Object> value = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            value.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        FirebaseDatabase.getInstance().getReference().child(path).setValue(value);
    }
}
