package quavono.esosocial;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base activity class to hold Tactics map view
 */
public class TacticsMapActivity extends AppCompatActivity {
    // Map ID
    /**
     * ID value of the map
     */
    @SuppressWarnings("unused")
    public int mapID;
    // Map type
    /**
     * String representing type of map, passed in the intent
     */
    public String type;

    // Map markers
    /**
     * List of markers to place on the map.
     *
     * Every Map entry in this list contains X, Y, Tag, Name and Lister entries
     */
    public List<Map> markers = new ArrayList<>();
    /**
     * List of ImageButton views, representing the placed markers
     */
    public List<ImageButton> markerbuttons = new ArrayList<>();

    // Tag
    /**
     * Implementation specific Tag value passed to this activity
     */
    public String tag;

    // Whether or not the map finished loading yet
    Boolean loaded;

    // Panning stuff
    /**
     * Layout holding the map, the markers and the popup.
     */
    RelativeLayout mapview;
    /**
     * The view of the map itself, which the image layers onto
     */
    ImageView map;
    /**
     * Matrix for use in panning and zooming the map.
     */
    Matrix matrix = new Matrix();
    /**
     * Matrix set up when the map is first measured.
     */
    Matrix startmatrix = new Matrix();
    /**
     * Copy of the matrix taken at the start of a gesture.
     */
    Matrix savedMatrix = new Matrix();
    /**
     * Matrix the marker offsets are measured against.
     */
    Matrix objectmatrix = new Matrix();

    /**
     * Starting point for a touch event. Is only set when a finger first hits the screen.
     */
    PointF startPoint = new PointF();
    /**
     * Midpoint between the two fingers, used in pinch zooming.
     */
    PointF midpoint = new PointF();

    /**
     * Upper limit for the scale.
     */
    @SuppressWarnings("FieldCanBeLocal")
    float maxScale = 4.0f;
    /**
     * Lower limit for the scale.
     */
    @SuppressWarnings("FieldCanBeLocal")
    float minScale = 1.0f;
    /**
     * Disance value used in pinch zooming
     */
    float oldDist = 1.0f;
    /**
     * Value for all of the scaling that has been done to the map.
     */
    float savescale = 1.0f;

    // Width and height of the view containing the map, and the last measured values.
    int viewWidth, viewHeight, oldMeasuredHeight, oldMeasuredWidth;

    // Width and height of the viewing window of the display of the screen.
    int displayWidth, displayHeight;

    // Height of the map image divided by the screen density.
    float pixels;

    // Width and height of the original bitmap.
    int bmWidth, bmHeight;

    // Width and height of the visible bitmap, accounting for transformation.
    protected float origWidth, origHeight;
    // Intial scaling.
    float origscale;

    /**
     * Gesture states: NONE ignores moves, DRAG pans and ZOOM pinch-scales.
     */
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    @SuppressWarnings("FieldCanBeLocal")
    int mode = NONE;

    TextView popuptitle, popupdescription;
    LinearLayout popupview;

    /**
     * Main method. Handles all the initial things the activity needs, before setting itself most of the way up to run.
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // First do a lot of setting up with the initial values in the associated intent
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        this.displayWidth = displaymetrics.widthPixels;
        this.displayHeight = displaymetrics.heightPixels;

        this.type = this.getIntent().getStringExtra("Type");
        this.tag = this.getIntent().getStringExtra("Tag");

        this.loaded = false;

        // Now call the real onCreate() with the saved instance
        super.onCreate(savedInstanceState);

        // Now we set the layout of the actual view, and grab mapview details
        this.setContentView(R.layout.activity_tactics_map);
        this.mapview = (RelativeLayout)this.findViewById(R.id.objectmapview);
        this.map = (ImageView)this.findViewById(R.id.objectmapView);
        this.popupview = (LinearLayout)this.findViewById(R.id.popup);
        this.popuptitle = (TextView)this.findViewById(R.id.popuptitle);
        this.popupdescription = (TextView)this.findViewById(R.id.popupdescription);
        // Hide the popup view until a marker is clicked
        this.mapview.removeView(this.popupview);

        // Remember to set the object matrix to match the other matrix, or it wont follow along.
        this.objectmatrix.set(this.matrix);

        // Set the touch listener to be for this
        this.map.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Remove the popup view whenever the map is touched
                mapview.removeView(popupview);

                // Setup the variables used
                float x, y, scale, fixTransX, fixTransY;
                ImageView view = (ImageView) v;

                // Mask out the pointer index to get the plain action
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    // first finger down only
                    // Basic on-set of panning
                    case MotionEvent.ACTION_DOWN:
                        savedMatrix.set(matrix);
                        startPoint.set(event.getX(),event.getY());
                        mode = DRAG;
                        break;
                    // first and second finger down
                    // Second finger down, transfer from panning to zooming
                    case MotionEvent.ACTION_POINTER_DOWN:
                        oldDist = spacing(event);
                        savedMatrix.set(matrix);
                        // spacing and midPoint read pointers 0 and 1, so they need at least two
                        // fingers down.
                        midPoint(midpoint, event);
                        mode = ZOOM;
                        break;
                    // first and second finger up
                    // One of the fingers has been removed from contact with the screen
                    case MotionEvent.ACTION_POINTER_UP:
                        // Lifting either finger of a pinch ends the gesture. The remaining finger
                        // does not pan until a fresh ACTION_DOWN resets startPoint.
                        mode = NONE;
                        break;
                    // first finger lifted
                    // The last finger has been lifted, stop the gesture
                    case MotionEvent.ACTION_UP:
                        mode = NONE;
                        break;
                    // first and/or second finger still down
                    // A finger is still on the screen and moving, the action to take depends on current mode
                    case MotionEvent.ACTION_MOVE:
                        if (mode == DRAG) {
                            // Each move restarts from the matrix saved at ACTION_DOWN and applies
                            // the total offset from startPoint, so deltas never accumulate.
                            matrix.set(savedMatrix);
                            x = event.getX() - startPoint.x;
                            y = event.getY() - startPoint.y;
                            fixTransX = getFixDragTrans(x, viewWidth, origWidth * savescale);
                            fixTransY = getFixDragTrans(y, viewHeight, origHeight * savescale);
                            matrix.postTranslate(fixTransX, fixTransY);
                        } else if (mode == ZOOM) {
                            float newDist = spacing(event);
                            // oldDist is replaced on every move, so scale is relative to the
                            // previous move. savescale keeps the running product that is clamped.
                            scale = newDist / oldDist;
                            float overallscale = scale * savescale;
                            // For example, with savescale 3.5 and a step of 1.25 the product 4.375
                            // exceeds 4, so the step is cut to 4 / 3.5 ≈ 1.143.
                            if (overallscale > maxScale) {
                                scale = maxScale / savescale;
                                overallscale = maxScale;
                            } else if (overallscale < minScale) {
                                scale = minScale / savescale;
                                overallscale = minScale;
                            }
                            savescale = overallscale;
                            oldDist = newDist;
                            // The pivot is the midpoint captured when the second finger went down.
                            // It is not updated while pinching.
                            matrix.postScale(scale, scale, midpoint.x, midpoint.y);
                        }
                        break;
                }
                // Then re-fix the translation, and move the visible markers, then re-draw the matrix
                fixTrans();
                setuppan();
                view.setImageMatrix(matrix);
                // Returning true keeps the move and up events of this gesture coming to this
                // listener.
                return true;
            }

            @SuppressLint("Math")
            // Get the distance between two points being pressed on the screen
            private float spacing(MotionEvent event) {
                float x = event.getX(0) - event.getX(1);
                float y = event.getY(0) - event.getY(1);
                return (float)Math.sqrt(x * x + y * y);
            }

            // Find the average of two points values, to give a starting point for the pinch zooming
            private void midPoint(PointF point, MotionEvent event) {
                float x = event.getX(0) + event.getX(1);
                float y = event.getY(0) + event.getY(1);
                point.set(x / 2, y / 2);
            }
        });
    }

    /**
     * Sets up the map after the activity first starts, once the layout has been measured.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if(!this.loaded) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    mapsetup();
                }
            };
            // Posted through mapview, the setup runs once mapview is attached and laid out, however
            // long that takes, so measure() sees a non-zero size. markers must be assigned by then.
            this.mapview.post(r);
            // loaded stays true for this activity instance, so returning to onStart later does not
            // rebuild the map.
            this.loaded = true;
        }
    }

    /**
     * Initial method for getting the map ready to actually load. Removes any open layers, measures the map and places the markers.
     */
    public void mapsetup() {
        // savescale is reset here, but the matrix is only reset when measure() sees a new size.
        this.savescale = 1;

        // This also removes the map and popup views. The map is re-added before the markers so the
        // markers are drawn on top of it.
        this.mapview.removeAllViews();

        this.map.setImageResource(R.drawable.cyrodiil);

        this.measure();

        this.mapview.addView(this.map);

        for(Map marker : this.markers) {
            this.addMarker(marker);
        }
    }

    @SuppressWarnings("deprecation")
    private void measure() {
        this.viewWidth = this.mapview.getWidth();
        this.viewHeight = this.mapview.getHeight();

        // Only a changed, non-zero size is processed. If the layout has not been measured yet,
        // none of the fields or the matrix are set.
        if ((this.oldMeasuredWidth != this.viewWidth || this.oldMeasuredHeight != this.viewHeight) && this.viewWidth != 0 && this.viewHeight != 0) {
            this.oldMeasuredHeight = this.viewHeight;
            this.oldMeasuredWidth = this.viewWidth;

            Drawable drawable = this.map.getDrawable();
            if(drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0)
                return;

            this.bmWidth = drawable.getIntrinsicWidth();
            this.bmHeight = drawable.getIntrinsicHeight();

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // pixels is the bitmap height in density-independent units and drives both the zoom
            // limits and the marker offsets.
            this.pixels = this.bmHeight / dm.scaledDensity; //height of the map divided by the screen density

            float scaleX = (float) this.viewWidth / (float) this.bmWidth;
            float scaleY = (float) this.viewHeight / (float) this.bmHeight;
            // Taking the larger factor makes the map fill the view and crop the other axis. For a
            // 1080x1920 view and a 2000x2000 bitmap, scale is 0.96, redundantXSpace is -420 and
            // origWidth is 1920, so the map can be panned sideways.
            float scale = Math.max(scaleX, scaleY);
            this.origscale = scale;
            this.matrix.setScale(scale, scale);

            float redundantYSpace = (float) this.viewHeight - (scale * (float) this.bmHeight);
            float redundantXSpace = (float) this.viewWidth - (scale * (float) this.bmWidth);
            redundantYSpace /= (float) 2;
            redundantXSpace /= (float) 2;

            this.origWidth = this.viewWidth - 2 * redundantXSpace;
            this.origHeight = this.viewHeight - 2 * redundantYSpace;
            // The limits grow with the square of pixels / 960. With pixels = 1920 the ratio is 2,
            // giving a maxScale of 16 and a minScale of 4. With pixels = 960 they are 4 and 1.
            this.maxScale = 4 * (this.pixels / 960) * (this.pixels / 960);
            this.minScale = 1 * (this.pixels / 960) * (this.pixels / 960);

            // The lower limit never drops below the fitted size.
            if(this.minScale < 1)
                this.minScale = 1;

            this.map.setImageMatrix(this.matrix);
            // This shares the object instead of copying it, so from here on startmatrix reads back
            // whatever matrix holds after every pan and zoom.
            this.startmatrix = this.matrix;
        }
    }

    void fixTrans() {
        float[] m = new float[9];
        this.matrix.getValues(m);
        float transX = m[Matrix.MTRANS_X];
        float transY = m[Matrix.MTRANS_Y];

        // Content size is origWidth times savescale, because origscale is already included in
        // origWidth.
        float fixTransX = getFixTrans(transX, this.viewWidth, this.origWidth * this.savescale);
        float fixTransY = getFixTrans(transY, this.viewHeight, this.origHeight * this.savescale);

        if (fixTransX != 0 || fixTransY != 0)
            this.matrix.postTranslate(fixTransX, fixTransY);
    }

    float getFixTrans(float trans, float viewSize, float contentSize) {
        float minTrans, maxTrans;

        // The allowed translation range depends on whether the content fits. Smaller content stays
        // inside [0, view - content], while larger content stays in [view - content, 0] so no gap
        // shows at the edges. With view 1080, content 1920 and trans 50, the correction is -50.
        if (contentSize <= viewSize) {
            minTrans = 0;
            maxTrans = viewSize - contentSize;
        } else {
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }

        // The return value is a correction to add, not a new translation.
        if (trans < minTrans)
            return -trans + minTrans;
        if (trans > maxTrans)
            return -trans + maxTrans;
        return 0;
    }

    float getFixDragTrans(float delta, float viewSize, float contentSize) {
        // Dragging is disabled along an axis where the scaled map already fits the view.
        if (contentSize <= viewSize) {
            return 0;
        }
        return delta;
    }

    private void setuppan(){
        float[] m = new float[9];
        this.objectmatrix.getValues(m);
        float panX = m[Matrix.MTRANS_X];
        float panY = m[Matrix.MTRANS_Y];

        float[] f = new float[9];
        this.startmatrix.getValues(f);
        float origX = f[Matrix.MTRANS_X];
        float origY = f[Matrix.MTRANS_Y];

        // Once measure() has run, startmatrix is matrix itself, so origX/origY are the map's live
        // translation. objectmatrix keeps the identity copy taken in onCreate, so panX/panY are 0
        // and x/y reduce to the current pan.
        float x = origX - panX;
        float y = origY - panY;
        float scale = this.savescale;

        this.moveMarkers(x, y, scale);
    }

    private void moveMarkers(float x, float y, float scale) {
        String xstring, ystring;

        for (ImageButton markerbutton : this.markerbuttons) {

            String tag = String.format("%s", markerbutton.getTag());
            // The Tag must be the marker's index in markers. A non-numeric tag throws
            // NumberFormatException and an out-of-range one throws IndexOutOfBoundsException.
            int i = Integer.valueOf(tag);
            Map marker = this.markers.get(i);

            xstring = String.format("%s", marker.get("X"));
            ystring = String.format("%s", marker.get("Y"));

            DisplayMetrics dm = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(dm);
            float scalefactors = this.origscale * dm.scaledDensity;

            // pixels is bmHeight / scaledDensity, so pixels / bmHeight * scaledDensity comes to
            // about 1. These offsets are therefore roughly 8, -5, 20 and -2 on any screen.
            float x1 = 8 * this.pixels / this.bmHeight * dm.scaledDensity;
            float x2 = -5 * this.pixels / this.bmHeight * dm.scaledDensity;
            float y1 = 20 * this.pixels / this.bmHeight * dm.scaledDensity;
            float y2 = -2 * this.pixels / this.bmHeight * dm.scaledDensity;

            // At savescale 1 the subtracted X offset is (-5 - 8/3) + (8 + 13/3) ≈ 4.67 and the Y
            // offset is (-2 - 20/3) + (20 + 22/3) ≈ 18.67. This formula must stay identical to the
            // one in addMarker, apart from the added pan.
            markerbutton.setX( (Float.valueOf(xstring) * scalefactors * this.savescale) - ( ((x2 - (x1 / 3)) * this.savescale) + (x1 - ((x2 - x1) / 3))) + x) ;
            markerbutton.setY( (Float.valueOf(ystring) * scalefactors * this.savescale) - ( ((y2 - (y1 / 3)) * this.savescale) + (y1 - ((y2 - y1) / 3))) + y) ;
        }
    }

    /**
     * Method for adding a marker to the map view. Works as follows:
     * 1. Setup a Button object instance, with default values
     * 2. Run a bunch of calculations to place the marker, relitive to the current state of the vew
     * 3. Set the OnClickListener to bring up a title and description popup, and another method to remove the marker if the popup is touched long enough
     * 4. Add the marker to the view, and the marker list
     *
     * @param marker Tactics-esque Map object to use in the creation of the marker. Requires X, Y, Tag, Name and Lister values be present in the object
     * @return The ImageButton instance of the new marker that will be created
     */
    public ImageButton addMarker(final Map marker){
        String xstring, ystring;

        xstring = String.format("%s", marker.get("X"));
        ystring = String.format("%s", marker.get("Y"));

        final ImageButton markerbutton = new ImageButton(this);
        markerbutton.setImageResource(R.drawable.marker);
        markerbutton.setBackgroundColor(Color.TRANSPARENT);
        markerbutton.setTag(marker.get("Tag"));

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // X and Y are in bitmap units and are scaled by the fit scale, the density and the current
        // zoom. Their text must parse as a float; a null value becomes "null" and throws.
        float scalefactors = this.origscale * dm.scaledDensity;

        float x1 = 8 * this.pixels / this.bmHeight * dm.scaledDensity;
        float x2 = -5 * this.pixels / this.bmHeight * dm.scaledDensity;
        float y1 = 20 * this.pixels / this.bmHeight * dm.scaledDensity;
        float y2 = -2 * this.pixels / this.bmHeight * dm.scaledDensity;

        markerbutton.setX((Float.valueOf(xstring) * scalefactors * this.savescale) - (((x2 - (x1 / 3)) * this.savescale) + (x1 - ((x2 - x1) / 3))));
        markerbutton.setY((Float.valueOf(ystring) * scalefactors * this.savescale) - (((y2 - (y1 / 3)) * this.savescale) + (y1 - ((y2 - y1) / 3))));

        markerbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing first avoids adding a view that already has a parent, which addView
                // rejects. It also brings the popup to the top.
                mapview.removeView(popupview);
                mapview.addView(popupview);
                popuptitle.setText(String.format("%s", marker.get("Name")));
                popupdescription.setText(String.format("%s", marker.get("Lister")));

                popupview.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        mapview.removeView(markerbutton);
                        // The marker's Map stays in markers, so the tag indices of the remaining
                        // buttons still match their entries.
                        markerbuttons.remove(markerbutton);
                        mapview.removeView(popupview);
                        return true;
                    }
                });
            }
        });

        this.mapview.addView(markerbutton);
        this.markerbuttons.add(markerbutton);
        return markerbutton;
    }
}
