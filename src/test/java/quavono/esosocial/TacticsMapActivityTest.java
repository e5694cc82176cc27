/*
 * Drives the tactics map with synthetic touch events. Markers appear as image buttons on the map
 * view, a click opens a popup with the marker's name and lister, and a long press on the popup
 * removes the marker. One-finger drags move the markers with the map, but only within the map's
 * pan bounds, and two-finger pinches clamp the scale between minScale and maxScale. mapWith builds
 * the screen, lets delayed work run, and then adds count markers; touch builds one MotionEvent
 * from the x of each finger and a shared y.
 */
package quavono.esosocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;

public class TacticsMapActivityTest extends ScreenTest {

    /**
     * idleFor moves the looper clock ahead 200 ms, so posted delayed tasks run before the markers
     * are placed.
     */
    private static TacticsMapActivity mapWith(int count) {
        TacticsMapActivity activity = Robolectric.buildActivity(TacticsMapActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        for (int i = 0; i < count; i++) {
            // Markers sit 50 apart along x starting at 100, all at y 200, with their index as Tag.
            Map marker = map("X", 100 + 50 * i, "Y", 200, "Tag", i, "Name", "Keep " + i, "Lister", "Bob");
            // Each marker goes both into the markers list and through addMarker, which creates the
            // button that the tests inspect.
            activity.markers.add(marker);
            activity.addMarker(marker);
        }
        return activity;
    }

    /** Dispatches one event to the map; x and y hold one coordinate per finger. */
    private static void touch(TacticsMapActivity activity, int action, float[] x, float y) {
        // Each pointer id equals its index, so the second finger is id 1, matching the pointer
        // index encoded into the POINTER_DOWN action.
        PointerProperties[] props = new PointerProperties[x.length];
        PointerCoords[] coords = new PointerCoords[x.length];
        for (int i = 0; i < x.length; i++) {
            props[i] = new PointerProperties();
            props[i].id = i;
            coords[i] = new PointerCoords();
            coords[i].x = x[i];
            coords[i].y = y;
        }
        long now = SystemClock.uptimeMillis();
        activity.map.dispatchTouchEvent(
                MotionEvent.obtain(now, now, action, x.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * A drag is a down, a single move and an up, so the whole offset arrives in one move event.
     */
    private static void drag(TacticsMapActivity activity, float dx, float dy) {
        touch(activity, MotionEvent.ACTION_DOWN, new float[] {200}, 200);
        touch(activity, MotionEvent.ACTION_MOVE, new float[] {200 + dx}, 200 + dy);
        touch(activity, MotionEvent.ACTION_UP, new float[] {200 + dx}, 200 + dy);
    }

    @Test
    public void markersShowTapShowsNameAndListerLongPressRemovesIt() {
        TacticsMapActivity activity = mapWith(2);
        ViewGroup mapview = activity.findViewById(R.id.objectmapview);
        // The map view holds one other child before the markers, so two markers make three
        // children and the first marker is child 1.
        assertEquals(3, mapview.getChildCount());
        ImageButton first = (ImageButton) mapview.getChildAt(1);

        first.performClick();
        View popup = activity.findViewById(R.id.popup);
        assertEquals(mapview, popup.getParent());
        assertEquals("Keep 0", ((TextView) popup.findViewById(R.id.popuptitle)).getText().toString());
        assertEquals("Bob", ((TextView) popup.findViewById(R.id.popupdescription)).getText().toString());

        // The long press removes the marker's button and detaches the popup from the map view.
        popup.performLongClick();
        assertEquals(2, mapview.getChildCount());
        assertEquals(-1, mapview.indexOfChild(first));
        assertEquals(null, popup.getParent());
    }

    @Test
    public void dragMovesMarkersWithMapOnlyWhereItCanPan() {
        // The square map fills the taller-than-wide view, so it pans sideways only, leftwards first.
        TacticsMapActivity activity = mapWith(1);
        ImageButton marker = activity.markerbuttons.get(0);
        float x = marker.getX(), y = marker.getY();
        // Panning needs the fitted width to exceed the view width; otherwise a sideways drag would
        // have nothing to move.
        assertTrue(activity.origWidth > activity.viewWidth);

        drag(activity, -40, -30);
        // Only x follows the drag, because the map pans sideways only, so the -30 in y is dropped.
        assertEquals(x - 40, marker.getX(), 0.01);
        assertEquals(y, marker.getY(), 0.01);

        drag(activity, -1000, 0);
        // A drag of -1000 overshoots, so the marker stops at the pan limit, viewWidth minus
        // origWidth from its start; a drag of +1000 brings it back exactly to x, the other bound.
        assertEquals(x + activity.viewWidth - activity.origWidth, marker.getX(), 0.01);
        drag(activity, 1000, 0);
        assertEquals(x, marker.getX(), 0.01);
    }

    @Test
    public void mapIsFittedEvenWhenLayoutComesLate() {
        // The activity is created and started, then 200 ms pass before the rest of its lifecycle
        // runs, which checks that fitting still happens when layout completes late.
        ActivityController<TacticsMapActivity> slow = Robolectric.buildActivity(TacticsMapActivity.class).create().start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TacticsMapActivity activity = slow.postCreate(null).resume().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.origWidth > activity.viewWidth);
    }

    @Test
    public void pinchZoomStaysWithinLimits() {
        TacticsMapActivity activity = mapWith(0);
        // The two fingers start 20 apart, are spread to 320 apart, and are then pulled to 2 apart;
        // each step goes well past a limit, so the saved scale lands exactly on maxScale and then
        // on minScale.
        touch(activity, MotionEvent.ACTION_DOWN, new float[] {150}, 200);
        touch(activity, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[] {150, 170}, 200);
        touch(activity, MotionEvent.ACTION_MOVE, new float[] {0, 320}, 200);
        assertEquals(activity.maxScale, activity.savescale, 0.001);
        touch(activity, MotionEvent.ACTION_MOVE, new float[] {159, 161}, 200);
        assertEquals(activity.minScale, activity.savescale, 0.001);
        // Unequal limits keep the two clamping checks from passing trivially.
        assertFalse(activity.maxScale == activity.minScale);
    }
}
