package quavono.esosocial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.onesignal.OneSignal;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the app's screens under Robolectric with user "me" (Alice) signed in through the auth
 * stand-in and a fresh database stand-in that each test seeds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    static final String ME = "me";
    static final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    @Before
    public void signIn() {
        FirebaseDatabase.reset();
        screens.clear();
        OneSignal.sent.clear();
        FirebaseAuth.getInstance().signIn(new FirebaseUser(ME, "Alice"));
    }

    static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    static void put(String path, Object value) {
        ref(path).setValue(value);
        idle();
    }

    /** Reads the value at path, as a screen would get it. */
    static Object get(String path) {
        final Object[] value = new Object[1];
        ref(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return value[0];
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static List<Object> list(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /** An account with the given username and, optionally, "Friends", "Pending Friends", ... lists. */
    static void account(String uid, String username, Object... more) {
        Map<String, Object> account = map(more);
        account.put("Username", username);
        account.put("notificationID", "id-" + uid);
        put("account/" + uid, account);
    }

    /** Starts a screen with string extras, as its caller does, and delivers the first data. */
    static <T extends Activity> T start(Class<T> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return start(screen, intent);
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** Closes the screen as the system does (rotation, finish) and checks that it left no listener. */
    static void assertClosesCleanly(Activity screen) {
        screens.remove(screen).pause().stop().destroy();
        idle();
        assertEquals(0, FirebaseDatabase.listenerCount());
    }

    /** The next screen the activity opened, or null. */
    static Intent opened(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    /** Presses a button of the dialog shown last. */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static void tapRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, 0);
        idle();
    }
}
