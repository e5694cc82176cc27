package quavono.esosocial;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.onesignal.OneSignal;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The whole filter state lives in this activity's fields. Each input handler writes one of these
 * fields and then calls filter, which reads them all together, so a new filter needs a field here
 * and a check in filter.
 */
public class TradeHouseListActivity extends AppCompatActivity {

    /**
     * Kept as a field so that onDestroy can detach listingsListener from the same query it was
     * added to.
     */
    private Query queryListings;

    private DatabaseReference mDatabase;
    private DatabaseReference accountDatabase;
    /**
     * Assigned only when the type is traders; no other path reads it.
     */
    private DatabaseReference guildsDatabase;
    /**
     * Both are persistent listeners, and onDestroy removes both.
     */
    private ValueEventListener listingsListener, accountListener;

    /**
     * Hidden when the first listings snapshot arrives or the query is cancelled, and again when
     * contact runs. loadingContact shows it.
     */
    private RelativeLayout loadingView;
    private String server;
    private String platform;
    private String type;

    /**
     * tradingsetups, tradingtypes, enchants and traits hold the rows read from raw CSV resources
     * in onCreate. The code below reads only each row's Name and Options entries.
     */
    public List<Map> tradingsetups = new ArrayList<Map>();
    public List<Map> tradingtypes = new ArrayList<Map>();
    public List<Map> enchants = new ArrayList<Map>();
    public List<Map> traits = new ArrayList<Map>();
    /**
     * Every account in the database, each carrying its node key under "key". contact reads this
     * list to find the lister's notificationID.
     */
    public List<Map> accounts = new ArrayList<Map>();
    /**
     * Guilds on this platform and server whose Members include the signed-in user. It is filled
     * only for the traders type and is handed to every adapter that refreshList builds.
     */
    public List<Map> guilds = new ArrayList<Map>();
    /**
     * The filtered subset of listings that the list view shows. filter clears it and refills it
     * from listings on every call.
     */
    public List<Map> list = new ArrayList<Map>();
    /**
     * Every listing from the last snapshot, in reversed query order, each with its Firebase key
     * stored under "key".
     */
    public List<Map> listings = new ArrayList<Map>();
    public ListView listview;

    /**
     * Matched case-insensitively against each listing's Item. An empty string means no search.
     */
    public String searchString = "";
    /**
     * Comma-joined type path with the most specific pick first, such as "Y, X, T", where
     * typeString1, typeString2 and typeString3 are the picks at each spinner level. filter matches
     * it against each listing's Type.
     */
    public String typeString = "";
    public String typeString1 = "";
    public String typeString2 = "";
    public String typeString3 = "";
    public String enchantString = "";
    public String traitString = "";
    /**
     * A value of 0 means no bound. filter treats both bounds as inclusive.
     */
    public int maxprice = 0;
    public int minprice = 0;
    /**
     * A value of 0 turns the level filter off. A nonzero level applies only while levelButton is
     * visible.
     */
    public int level = 0;
    /**
     * Toggled by cpButton and compared only while the level filter applies.
     */
    public Boolean champpoints = false;

    /**
     * setupView shows or hides these buttons according to the selected type. filter reads their
     * visibility to decide whether the level, enchant and trait values still apply.
     */
    public ImageButton levelButton;
    public ImageButton enchantButton;
    public ImageButton traitButton;
    public ImageButton cpButton;

    public LinearLayout typeView;
    public Spinner typeSpinner;
    public LinearLayout typeOptionsView;
    public Spinner typeOptionsSpinner;
    public LinearLayout typeOptions2View;
    public Spinner typeOptions2Spinner;

    public LinearLayout enchantView;
    public Spinner enchantSpinner;
    public LinearLayout traitView;
    public Spinner traitSpinner;

    public EditText searchField;
    public LinearLayout searchbarView;
    public LinearLayout priceView;
    public EditText minPrice;
    public EditText maxPrice;
    public LinearLayout levelView;
    public EditText levelField;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The four CSV tables are parsed before the layout is inflated, because the spinner
        // handlers and setupView look up their rows.
        InputStream tradingtypesInputStream = getResources().openRawResource(R.raw.trading_types);
        TradingCSVFile tradingtypeCSVFile = new TradingCSVFile(tradingtypesInputStream);
        tradingtypes = tradingtypeCSVFile.read();

        InputStream tradingsetupInputStream = getResources().openRawResource(R.raw.trading_setups);
        TradingCSVFile tradingsetupCSVFile = new TradingCSVFile(tradingsetupInputStream);
        tradingsetups = tradingsetupCSVFile.read();

        InputStream enchantInputStream = getResources().openRawResource(R.raw.enchants);
        TradingCSVFile tradingenchantCSVFile = new TradingCSVFile(enchantInputStream);
        enchants = tradingenchantCSVFile.read();

        InputStream traitsInputStream = getResources().openRawResource(R.raw.traits);
        TradingCSVFile tradingtraitCSVFile = new TradingCSVFile(traitsInputStream);
        traits = tradingtraitCSVFile.read();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Must run before setContentView, since Android rejects window features requested after
        // content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_trade_house_list);

        // The two colour resources, drawn top to bottom, become the window background.
        int[] colors = {ContextCompat.getColor(this, R.color.topColour), ContextCompat.getColor(this, R.color.bottomColour)};

        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

        getWindow().getDecorView()
                .setBackground(gd);

            loadingView = (RelativeLayout) findViewById(R.id.tradehouse_loadingPanel);

        // The list view shows list, and refreshList rebuilds its adapter after every filter.
        listview = findViewById(R.id.list);
        TradeHouseListView adapter = new TradeHouseListView(this, list, guilds, type);

        listview.setAdapter(adapter);


            // Type selects the tradehouse child node. Platform and Server together form the value
            // matched against each listing's "Platform & Server" child; for example, platform P
            // and server S give "P & S".
            type = getIntent().getStringExtra("Type");
            platform = getIntent().getStringExtra("Platform");
            server = getIntent().getStringExtra("Server");

            mDatabase = FirebaseDatabase.getInstance().getReference().child("tradehouse").child(type);
            queryListings = mDatabase.orderByChild("Platform & Server").equalTo(String.format("%s & %s", platform, server));

        // Persistent listener that delivers the full matching set on every change, so each call
        // rebuilds listings from scratch rather than merging.
        listingsListener = queryListings.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    listings.clear();
                    list.clear();
                    for (DataSnapshot child: dataSnapshot.getChildren()) {
                        Map listing = (Map)child.getValue();
                        // Storing the node key inside the map makes each listing distinct under
                        // Map.equals, and filter's removeAll relies on that.
                        listing.put("key",child.getKey());
                        listings.add(listing);
                    }
                    loadingView.setVisibility(View.GONE);
                    // Reverses the order in which the query delivered the children, so the last
                    // child in query order is shown first.
                    Collections.reverse(listings);
                    // Shows every listing, narrowed again by the filters that are still active.
                    list.addAll(listings);
                    filter();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Hides the loading panel on failure as well, so it does not stay up after the
                    // query is cancelled.
                    loadingView.setVisibility(View.GONE);
                }
            });

        // Guild data is fetched only for the traders type; for every other type guilds stays
        // empty.
        if(type.equals("traders")) {

            final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            guildsDatabase = FirebaseDatabase.getInstance().getReference().child("guild");
            Query queryGuilds = guildsDatabase.orderByChild("Platform & Server").equalTo(String.format("%s & %s", platform, server));


            // Read once and not kept live, so later guild changes are not seen. Nothing here
            // refreshes the list view; the gathered guilds reach the adapter on the next
            // refreshList.
            queryGuilds.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    loadingView.setVisibility(View.GONE);
                    guilds.clear();
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        Map guild = (Map) child.getValue();
                        guild.put("key", child.getKey());
                        // Members is read as a list of maps, each holding a member's user id under
                        // "key". A guild is kept when a member's key equals the signed-in user's
                        // uid.
                        List<Map> members = (List<Map>) guild.get("Members");
                        for (Map map : members) {
                            if (map.get("key").equals(user.getUid())) {
                                guilds.add(guild);
                            }
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        // Listens to the whole account node, not only the listers on screen.
        accountDatabase = FirebaseDatabase.getInstance().getReference().child("account");

        accountListener = accountDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                accounts.clear();
                for (DataSnapshot child: dataSnapshot.getChildren()) {
                    Map account = (Map)child.getValue();
                    account.put("key",child.getKey());
                    accounts.add(account);
                }
                // Calls refreshList rather than filter, because account changes do not change
                // which listings pass the filters.
                refreshList();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // The search, price, type, level, enchant and trait panels all start hidden. Opening one
        // with its toolbar button hides the other five.
        searchbarView = (LinearLayout) findViewById(R.id.searchbarview);
        searchbarView.setVisibility(View.GONE);
        priceView = (LinearLayout) findViewById(R.id.priceView);
        priceView.setVisibility(View.GONE);
        typeView = (LinearLayout) findViewById(R.id.typeView);
        typeView.setVisibility(View.GONE);
        levelView = (LinearLayout) findViewById(R.id.levelView);
        levelView.setVisibility(View.GONE);
        // The tint mirrors champpoints: white when off, gold when on.
        cpButton = (ImageButton) findViewById(R.id.cpButton);
        cpButton.setColorFilter(Color.parseColor("#FFFFFF"));
        cpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!champpoints) {
                    champpoints = true;
                    cpButton.setColorFilter(Color.parseColor("#D2A20D"));
                }
                else {
                    champpoints = false;
                    cpButton.setColorFilter(Color.parseColor("#FFFFFF"));
                }
                // Re-filters at once. In filter the toggle only has an effect while a level filter
                // is active.
                filter();
            }
        });

        enchantView = (LinearLayout) findViewById(R.id.enchantView);
        enchantView.setVisibility(View.GONE);
        enchantSpinner = (Spinner) findViewById(R.id.itemenchant_spinner);
        traitView = (LinearLayout) findViewById(R.id.traitView);
        traitView.setVisibility(View.GONE);
        traitSpinner = (Spinner) findViewById(R.id.itemtrait_spinner);
        typeOptionsView = (LinearLayout) findViewById(R.id.itemTypeOptionsView);
        typeOptionsView.setVisibility(View.GONE);
        typeOptionsSpinner = (Spinner) findViewById(R.id.typeOptions_spinner);
        typeOptions2View = (LinearLayout) findViewById(R.id.itemTypeOptions2View);
        typeOptions2View.setVisibility(View.GONE);
        typeOptions2Spinner = (Spinner) findViewById(R.id.typeOptions2_spinner);

        searchField = (EditText) findViewById(R.id.searchview);
        // Filters on every keystroke, so the list narrows while the user types, including back to
        // no search when the field is cleared.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                searchString = searchField.getText().toString();
                filter();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Enter is consumed either way, but it only re-filters when the field has text, because
        // clearing the field is already handled by the text watcher.
        searchField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (searchField.getText().toString().length() > 0) {
                        searchString = searchField.getText().toString();
                        filter();
                    }
                    return true;
                }
                return false;
            }
        });
        // Leaving the field hides the keyboard and applies its final text.
        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    dismissKeyboard(searchField);
                    searchString = searchField.getText().toString();
                    filter();
                }
            }
        });

        minPrice = (EditText) findViewById(R.id.minPrice);
        // Enter commits the typed minimum. A minimum above the current maximum clears the maximum:
        // with max 500, entering min 800 leaves min 800 and no upper bound. With no maximum set
        // (0), any positive minimum also empties the max field's text.
        minPrice.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (minPrice.getText().toString().length() > 0) {
                        minprice = Integer.valueOf(minPrice.getText().toString());
                        if (minprice > maxprice) {
                            maxprice = 0;
                            maxPrice.setText("");
                        }
                        filter();
                    }
                    else {
                        // An empty field removes the lower bound.
                        minprice = 0;
                        filter();
                    }
                    return true;
                }
                return false;
            }
        });
        // Applies the same rules as the Enter handler when the field loses focus, after hiding the
        // keyboard.
        minPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    dismissKeyboard(minPrice);
                    if (minPrice.getText().toString().length() > 0) {
                        minprice = Integer.valueOf(minPrice.getText().toString());
                        if (minprice > maxprice) {
                            maxprice = 0;
                            maxPrice.setText("");
                        }
                        filter();
                    }
                    else {
                        minprice = 0;
                        filter();
                    }
                    filter();
                }
            }
        });

        maxPrice = (EditText) findViewById(R.id.maxPrice);
        // Enter commits the typed maximum. A maximum below the current minimum clears the minimum:
        // with min 200, entering max 100 leaves max 100 and no lower bound. Typing "0" gives no
        // maximum and, with any minimum set, clears that minimum as well.
        maxPrice.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (maxPrice.getText().toString().length() > 0) {
                        maxprice = Integer.valueOf(maxPrice.getText().toString());
                        if (minprice > maxprice) {
                            minprice = 0;
                            minPrice.setText("");
                        }
                        filter();
                    }
                    else {
                        // An empty field sets maxprice to 0, which filter treats as no bound.
                        maxprice = 0;
                        filter();
                    }
                    return true;
                }
                return false;
            }
        });
        // Applies the same rules as the Enter handler on losing focus; the keyboard is hidden
        // afterwards.
        maxPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (maxPrice.getText().toString().length() > 0) {
                        maxprice = Integer.valueOf(maxPrice.getText().toString());
                        if (minprice > maxprice) {
                            minprice = 0;
                            minPrice.setText("");
                        }
                        filter();
                    }
                    else {
                        maxprice = 0;
                        filter();
                    }
                    dismissKeyboard(maxPrice);
                    filter();
                }
            }
        });

        levelField = (EditText) findViewById(R.id.levelBar);
        // filter keeps only listings whose Level equals this value exactly. An empty field, or 0,
        // turns the level filter off.
        levelField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (levelField.getText().toString().length() > 0) {
                        level = Integer.valueOf(levelField.getText().toString());
                        filter();
                    }
                    else {
                        level = 0;
                        filter();
                    }
                    return true;
                }
                return false;
            }
        });
        // Commits the level when the field loses focus, using the same rules as Enter.
        levelField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    dismissKeyboard(levelField);
                    if (levelField.getText().toString().length() > 0) {
                        level = Integer.valueOf(levelField.getText().toString());
                        filter();
                    }
                    else {
                        level = 0;
                        filter();
                    }
                }
            }
        });

        ImageButton searchButton = (ImageButton) findViewById(R.id.search);
        // Each toolbar button toggles its own panel. Opening a panel hides the other five, and
        // closing it leaves all six hidden.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            if (searchbarView.getVisibility() == View.GONE) {
                    searchbarView.setVisibility(View.VISIBLE);
                    priceView.setVisibility(View.GONE);
                    typeView.setVisibility(View.GONE);
                    levelView.setVisibility(View.GONE);
                    enchantView.setVisibility(View.GONE);
                    traitView.setVisibility(View.GONE);
                }
                else {
                    // Hiding a panel does not reset its values, so its filter stays in force.
                    searchbarView.setVisibility(View.GONE);

                }
            }
        });
        ImageButton priceButton = (ImageButton) findViewById(R.id.price);
        priceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (priceView.getVisibility() == View.GONE) {
                    priceView.setVisibility(View.VISIBLE);
                    searchbarView.setVisibility(View.GONE);
                    typeView.setVisibility(View.GONE);
                    levelView.setVisibility(View.GONE);
                    enchantView.setVisibility(View.GONE);
                    traitView.setVisibility(View.GONE);
                }
                else {
                    priceView.setVisibility(View.GONE);

                }
            }
        });
        ImageButton typeButton = (ImageButton) findViewById(R.id.type);
        typeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (typeView.getVisibility() == View.GONE) {
                    typeView.setVisibility(View.VISIBLE);
                    searchbarView.setVisibility(View.GONE);
                    priceView.setVisibility(View.GONE);
                    levelView.setVisibility(View.GONE);
                    enchantView.setVisibility(View.GONE);
                    traitView.setVisibility(View.GONE);
                }
                else {
                    typeView.setVisibility(View.GONE);

                }
            }
        });
        levelButton = (ImageButton) findViewById(R.id.level);
        levelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (levelView.getVisibility() == View.GONE) {
                    levelView.setVisibility(View.VISIBLE);
                    typeView.setVisibility(View.GONE);
                    searchbarView.setVisibility(View.GONE);
                    priceView.setVisibility(View.GONE);
                    enchantView.setVisibility(View.GONE);
                    traitView.setVisibility(View.GONE);
                }
                else {
                    levelView.setVisibility(View.GONE);
                }
            }
        });
        enchantButton = (ImageButton) findViewById(R.id.enchant);
        // Opening the enchant panel rebuilds its spinner from the current typeString, so the
        // choices follow the selected item type.
        enchantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (enchantView.getVisibility() == View.GONE) {
                    enchantView.setVisibility(View.VISIBLE);
                    typeView.setVisibility(View.GONE);
                    searchbarView.setVisibility(View.GONE);
                    priceView.setVisibility(View.GONE);
                    levelView.setVisibility(View.GONE);
                    traitView.setVisibility(View.GONE);
                    setupEnchants();
                }
                else {
                    enchantView.setVisibility(View.GONE);
                }
            }
        });
        traitButton = (ImageButton) findViewById(R.id.trait);
        // Like the enchant panel, the trait spinner is rebuilt from the current typeString each
        // time the panel opens.
        traitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (traitView.getVisibility() == View.GONE) {
                    traitView.setVisibility(View.VISIBLE);
                    typeView.setVisibility(View.GONE);
                    searchbarView.setVisibility(View.GONE);
                    priceView.setVisibility(View.GONE);
                    levelView.setVisibility(View.GONE);
                    enchantView.setVisibility(View.GONE);
                    setupTraits();
                }
                else {
                    traitView.setVisibility(View.GONE);
                }
            }
        });

        typeSpinner = (Spinner) findViewById(R.id.itemtype_spinner);
        ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(this, R.array.itemtype_array, R.layout.spinner_item_small);
        typeAdapter.setDropDownViewResource(R.layout.spinner_item_small);
        typeSpinner.setAdapter(typeAdapter);
        // Selecting a type resets the path to that type alone. If tradingtypes has a row with this
        // exact Name, its Options, split on ';', fill the second spinner after a leading "Refine"
        // entry; for example, Options "A;B" gives Refine, A, B. In that case filter is not called
        // here; it is left to the second spinner's selection handler, which reaches setupView.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    typeString1 = typeSpinner.getSelectedItem().toString();
                    typeString = typeString1;
                    Boolean optionsExist = false;
                    for(Map object :  tradingtypes){
                        if (typeString.equals(object.get("Name").toString())) {
                            optionsExist = true;
                            typeOptionsView.setVisibility(View.VISIBLE);
                            List<String> options = new ArrayList<>();
                            options.add("Refine");
                            Collections.addAll(options, object.get("Options").toString().split("[;]"));
                            setupOptions(options);
                        }
                    }
                // The placeholder, or a type without sub-options, is selected, so the
                // sub-spinners close and the type-based filters are set from this type alone.
                if (!optionsExist) {
                    setupView();
                    typeOptionsView.setVisibility(View.GONE);
                    typeOptions2View.setVisibility(View.GONE);
                    filter();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Hides the three filter buttons and both sub-panels but keeps the filter values.
                // filter then ignores the level, enchant and trait values because their buttons
                // are hidden.
                levelButton.setVisibility(View.GONE);
                enchantButton.setVisibility(View.GONE);
                traitButton.setVisibility(View.GONE);
                typeOptionsView.setVisibility(View.GONE);
                typeOptions2View.setVisibility(View.GONE);
            }
        });


        // The level, enchant and trait buttons start hidden, and setupView shows them once a type
        // is chosen.
        levelButton.setVisibility(View.GONE);
        enchantButton.setVisibility(View.GONE);
        traitButton.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // The guild query needs no removal, because a single-value listener fires once and then
        // detaches itself.
        queryListings.removeEventListener(listingsListener);
        accountDatabase.removeEventListener(accountListener);
        super.onDestroy();
    }

    /**
     * Hides the soft keyboard using the token of the window that v is attached to.
     */
    private void dismissKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Builds a new TradeHouseListView over the current list, guilds and type and swaps it in. It
     * runs after every filter and after each accounts update.
     */
    public void refreshList() {
        TradeHouseListView adapter = new TradeHouseListView(this, list, guilds, type);
        listview.setAdapter(adapter);
        listview.invalidate();
    }

    /**
     * Rebuilds list from listings. Each listing that fails any active check goes into toRemove and
     * is removed afterwards, since removing while iterating over list would throw
     * ConcurrentModificationException. The checks are independent, so a listing can enter toRemove
     * more than once; that does no harm, and the unique "key" entry keeps removeAll from dropping
     * a different listing with equal fields.
     */
    public void filter() {
        list.clear();
        list.addAll(listings);
        List<Map> toRemove = new ArrayList<Map>();
        for (Map object : list) {

            // Case-insensitive substring match on Item: the search "staff" keeps an Item
            // containing "Staff".
            if (searchString.length() > 0) {
                String string = object.get("Item").toString();
                if (!string.toLowerCase().contains(searchString.toLowerCase())) {
                    toRemove.add(object);
                }
            }
            // Price is parsed from its string form. The bounds are inclusive, so with minprice 100
            // a listing at 100 stays and one at 99 is removed.
            if (minprice > 0) {
                int price = Integer.valueOf(object.get("Price").toString());
                if (price < minprice) {
                    toRemove.add(object);
                }
            }
            if (maxprice > 0) {
                int price = Integer.valueOf(object.get("Price").toString());
                if (price > maxprice) {
                    toRemove.add(object);
                }
            }
            // Substring match on the listing's Type. An empty string or the placeholder "Item
            // Type" means no type filter. With typeString "Weapons", any Type containing "Weapons"
            // passes; with "Sword, Weapons", only Types containing that whole phrase pass.
            if (typeString.length() > 0 && !typeString.equals("Item Type")) {
                String string = object.get("Type").toString();
                if (!string.toLowerCase().contains(typeString.toLowerCase())) {
                    toRemove.add(object);
                }
            }
            // Applies only while the enchant button is visible and a specific enchant is chosen.
            // Listings without an Enchant entry are kept.
            if (enchantString.length() > 0 && enchantButton.getVisibility() == View.VISIBLE && !enchantString.equals("All Enchants")) {
                if(object.containsKey("Enchant")) {
                    String string = object.get("Enchant").toString();
                    if (!string.toLowerCase().contains(enchantString.toLowerCase())) {
                        toRemove.add(object);
                    }
                }
            }
            // Follows the same rule for traits; listings without a Trait entry stay.
            if (traitString.length() > 0 && traitButton.getVisibility() == View.VISIBLE && !traitString.equals("All Traits")) {
                if(object.containsKey("Trait")) {
                    String string = object.get("Trait").toString();
                    if (!string.toLowerCase().contains(traitString.toLowerCase())) {
                        toRemove.add(object);
                    }
                }
            }
            // Level must equal the entered level exactly. The ChampPoints comparison sits inside
            // this block, so the cp toggle only narrows results while a level is set and the
            // listing has a Level.
            if (level > 0 && levelButton.getVisibility() == View.VISIBLE) {
                if(object.containsKey("Level")) {
                    int itemlevel = Integer.valueOf(object.get("Level").toString());
                    if (level != itemlevel) {
                        toRemove.add(object);
                    }
                    if (champpoints != object.get("ChampPoints")) {
                        toRemove.add(object);
                    }
                }
            }
        }
        list.removeAll(toRemove);
        refreshList();
    }

    /**
     * Fills the second-level spinner. Choosing an option X under type T makes typeString "X, T",
     * and X is then looked up in tradingtypes for a third level. Picking "Refine" sets
     * typeString back to T alone.
     */
    public void setupOptions(List<String> options) {
        ArrayAdapter<String> typeOptionsAdapter = new ArrayAdapter<String>(this,R.layout.spinner_item_small,options);
        typeOptionsAdapter.setDropDownViewResource(R.layout.spinner_item_small);
        typeOptionsSpinner.setAdapter(typeOptionsAdapter);
        typeOptionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Boolean optionsExist = false;
                typeString2 = typeOptionsSpinner.getSelectedItem().toString();
                // Starts from the top-level type, so picking "Refine" undoes any earlier
                // second-level choice.
                typeString = typeString1;
                if (!typeString2.equals("Refine")) {
                    typeString = String.format("%s, %s",typeString2,typeString1);
                    String delims = "[,]";
                    // typesplit[0] is the option just chosen, trimmed, and it is looked up in
                    // tradingtypes for a third level.
                    String[] typesplit = typeString.split(delims);
                    for (Map object: tradingtypes) {
                        if (typesplit[0].trim().equals(object.get("Name").toString())) {
                            typeOptions2View.setVisibility(View.VISIBLE);
                            optionsExist = true;
                            List<String> options = new ArrayList<>();
                            options.add("Refine");
                            Collections.addAll(options, object.get("Options").toString().split("[;]"));
                            setupOptions2(options);
                        }
                    }
                }
                // When there is no third level, setupView sets the buttons from this option, or
                // from the top-level type after Refine, and then filters.
                if (!optionsExist) {
                    setupView();
                    typeOptions2View.setVisibility(View.GONE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                levelButton.setVisibility(View.GONE);
                enchantButton.setVisibility(View.GONE);
                traitButton.setVisibility(View.GONE);
                typeOptionsView.setVisibility(View.GONE);
                typeOptions2View.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Fills the third-level spinner. Choosing Y after X under T gives typeString "Y, X, T".
     * "Refine" sets it back to the two-part path "X, T".
     */
    public void setupOptions2(List<String> options) {
        ArrayAdapter<String> typeOptionsAdapter = new ArrayAdapter<String>(this,R.layout.spinner_item_small,options);
        typeOptionsAdapter.setDropDownViewResource(R.layout.spinner_item_small);
        typeOptions2Spinner.setAdapter(typeOptionsAdapter);
        typeOptions2Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    typeString3 = typeOptions2Spinner.getSelectedItem().toString();
                    // Starts from the two-part path, so "Refine" drops only the third-level
                    // choice.
                    typeString = String.format("%s, %s", typeString2, typeString1);
                if (!typeString3.equals("Refine")) {
                    typeString = String.format("%s, %s, %s", typeString3, typeString2, typeString1);
                }
                // setupView keys on the third-level pick when one is made, and otherwise on the
                // second-level pick.
                setupView();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                levelButton.setVisibility(View.GONE);
                enchantButton.setVisibility(View.GONE);
                traitButton.setVisibility(View.GONE);
                typeOptionsView.setVisibility(View.GONE);
                typeOptions2View.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Looks up typesplit[0], the most specific part of typeString, in tradingsetups and shows the
     * level, enchant and trait buttons named in that row's Options text. The check uses contains,
     * so Options "Level;Trait" shows two buttons and hides the enchant button. A hidden button
     * also has its value reset, so an old filter does not come back into force when the button
     * shows again. For "Y, X, Weapons" with no row named Y, the Weapons fallback shows all three
     * buttons.
     */
    public void setupView() {
        String delims = "[,]";
        String[] typesplit = typeString.split(delims);
        Boolean setup = false;
        for (Map object: tradingsetups) {
            if (typesplit[0].trim().equals(object.get("Name").toString())) {
                setup = true;
                String options = object.get("Options").toString();
                if (options.contains("Level")) {
                    levelButton.setVisibility(View.VISIBLE);
                }
                else {
                    levelButton.setVisibility(View.GONE);
                    level = 0;
                }
                if (options.contains("Enchant")) {
                    enchantButton.setVisibility(View.VISIBLE);
                }
                else {
                    enchantButton.setVisibility(View.GONE);
                    enchantString = "";
                }
                if (options.contains("Trait")) {
                    traitButton.setVisibility(View.VISIBLE);
                }
                else {
                    traitButton.setVisibility(View.GONE);
                    traitString = "";
                }
            }
            // Only while no row has set the buttons up, so a later row cannot undo the type's own.
            else if (!setup && (typeString.contains("Weapons") || typeString.contains("Armor"))) {
                traitButton.setVisibility(View.VISIBLE);
                enchantButton.setVisibility(View.VISIBLE);
                levelButton.setVisibility(View.VISIBLE);
                setup = true;
            }
        }
        // If neither a matching row nor the Weapons/Armor fallback applied, all three buttons hide
        // and their values reset.
        if (!setup) {
            levelButton.setVisibility(View.GONE);
            level = 0;
            enchantButton.setVisibility(View.GONE);
            enchantString = "";
            traitButton.setVisibility(View.GONE);
            traitString = "";
        }
        // Filters at the end, so the buttons' new visibility takes effect on the list at once.
        filter();
    }
    /**
     * Offers "All Enchants" plus the enchant names for the selected item family. The family is
     * chosen from typeString in the order Weapons, Armor, then Ring, Necklace or Jewellery.
     * Enchant rows match by a Name containing Weapon, Armor or Jewellery, and the ';'-separated
     * Options of every matching row are appended. Any other type leaves only "All Enchants", which
     * filter treats as no enchant filter.
     */
    public void setupEnchants() {
        List<String> options = new ArrayList<>();
        options.add("All Enchants");
        if (typeString.contains("Weapons")) {
            for (Map enchant: enchants) {
                if (enchant.get("Name").toString().contains("Weapon")) {
                    Collections.addAll(options, enchant.get("Options").toString().split("[;]"));
                }
            }
        }
        else if (typeString.contains("Armor")) {
            for (Map enchant: enchants) {
                if (enchant.get("Name").toString().contains("Armor")) {
                    Collections.addAll(options, enchant.get("Options").toString().split("[;]"));
                }
            }
        }
        else if (typeString.contains("Ring") || typeString.contains("Necklace") || typeString.contains("Jewellery")) {
            for (Map enchant: enchants) {
                if (enchant.get("Name").toString().contains("Jewellery")) {
                    Collections.addAll(options, enchant.get("Options").toString().split("[;]"));
                }
            }
        }

        // The new adapter starts the spinner again at its first entry, "All Enchants".
        ArrayAdapter<String> enchantAdapter = new ArrayAdapter<String>(this,R.layout.spinner_item_small,options);
        enchantAdapter.setDropDownViewResource(R.layout.spinner_item_small);
        enchantSpinner.setAdapter(enchantAdapter);
        enchantSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                enchantString = enchantSpinner.getSelectedItem().toString();
                filter();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Works like setupEnchants but for traits, using the same family order and Name matching over
     * the traits rows. "All Traits" means no trait filter.
     */
    public void setupTraits() {
        List<String> options = new ArrayList<>();
        options.add("All Traits");
        if (typeString.contains("Weapons")) {
            for (Map trait: traits) {
                if (trait.get("Name").toString().contains("Weapon")) {
                    Collections.addAll(options, trait.get("Options").toString().split("[;]"));
                }
            }
        }
        else if (typeString.contains("Armor")) {
            for (Map trait: traits) {
                if (trait.get("Name").toString().contains("Armor")) {
                    Collections.addAll(options, trait.get("Options").toString().split("[;]"));
                }
            }
        }
        else if (typeString.contains("Ring") || typeString.contains("Necklace") || typeString.contains("Jewellery")) {
            for (Map trait: traits) {
                if (trait.get("Name").toString().contains("Jewellery")) {
                    Collections.addAll(options, trait.get("Options").toString().split("[;]"));
                }
            }
        }

        ArrayAdapter<String> traitAdapter = new ArrayAdapter<String>(this,R.layout.spinner_item_small,options);
        traitAdapter.setDropDownViewResource(R.layout.spinner_item_small);
        traitSpinner.setAdapter(traitAdapter);
        traitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                traitString = traitSpinner.getSelectedItem().toString();
                filter();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Ends the wait begun by loadingContact and opens the chat. When sent is true, each account
     * whose key equals lister and has a notificationID gets one OneSignal push titled with
     * userName and showing itemString. When sent is false, or no account matches, no push is sent
     * and the chat still opens.
     */
    public void contact(String chatroomKey, Boolean sent, String userName, String itemString, String lister) {
        loadingView.setVisibility(View.GONE);
        if (sent) {
            for (Map account: accounts) {
                if (account.get("key").equals(lister)) {
                    if (account.containsKey("notificationID")) {
                        List<String> notificationIDs = new ArrayList<>();
                        notificationIDs.add(account.get("notificationID").toString());
                        try {
                            // Built field by field so user text cannot alter the JSON structure
                            JSONObject notification = new JSONObject();
                            // Each text field is keyed by language; only "en" is given here.
                            notification.put("headings", new JSONObject().put("en", userName));
                            notification.put("contents", new JSONObject().put("en", itemString));
                            notification.put("content_available", true);
                            // The iOS badge is raised by one rather than set to a fixed number.
                            notification.put("ios_badgeType", "Increase");
                            notification.put("ios_badgeCount", 1);
                            // Targets only the one notification id found on the lister's account.
                            notification.put("include_player_ids", new JSONArray(notificationIDs));
                            // No response handler is passed, so the push's success or failure is
                            // not reported back here.
                            OneSignal.postNotification(notification, null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // Undoes the touch block set by loadingContact before moving on to the chat.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // The chatroom is identified only by chatroomKey, passed as the "Key" extra.
        Intent intent = new Intent(this, ChatroomActivity.class).putExtra("Key", chatroomKey);
        startActivity(intent);
    }

    /**
     * Makes the window ignore all touches and shows the loading panel while a chat is prepared.
     * contact clears both, so if contact is never called the window keeps ignoring touches.
     */
    public void loadingContact() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        loadingView.setVisibility(View.VISIBLE);
    }


}
