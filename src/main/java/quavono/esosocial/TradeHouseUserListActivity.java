/*
 * Shows the signed-in user's own trade house listings for one type, platform and server, and lets
 * the user narrow them by item name, price range, item type, level, enchant and trait. onCreate
 * loads four CSV lookup tables, reads Type, Platform and Server from the launching intent, and
 * attaches a live Firebase query for listings whose "Lister, Platform & Server" value matches the
 * user's uid, platform and server. Each query result refills listings in reversed order, and
 * filter() copies it into list, drops entries that fail any active criterion and rebuilds the
 * adapter through refreshList. The type spinners build typeString from up to three comma-joined
 * levels. setupView looks up that string's first part in the setups table to show or hide the
 * level, enchant and trait buttons, and filter() applies those three criteria only while their
 * button is visible.
 */
package quavono.esosocial;

import android.app.Activity;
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

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * All filter criteria live in fields of this activity, and every input handler works the same way:
 * it updates one field, then calls filter(), which reads all of them at once.
 */
public class TradeHouseUserListActivity extends AppCompatActivity {

    private RelativeLayout loadingView; //Loading Spinner Layout

    /**
     * Cascading type pickers: the first spinner holds top-level types, and each options row stays
     * hidden until the chosen entry has a row in tradingtypes with sub-options.
     */
    public Spinner typeSpinner;
    public LinearLayout typeOptionsView;
    public Spinner typeOptionsSpinner;
    public LinearLayout typeOptions2View;
    public Spinner typeOptions2Spinner;

    /**
     * The price and level fields are parsed into minprice, maxprice and level only on Enter or
     * loss of focus, while the search field updates searchString on every keystroke.
     */
    public EditText searchField;
    public EditText minPrice;
    public EditText maxPrice;
    public EditText levelField;

    /**
     * Buttons whose visibility setupView sets from the chosen type; filter() ignores the level,
     * enchant and trait values whenever the matching button is not visible.
     */
    public ImageButton levelButton;
    public ImageButton enchantButton;
    public ImageButton traitButton;
    public ImageButton cpButton;

    /**
     * Filter panels; each toolbar button opens its own panel and closes the other five, so the
     * buttons leave at most one panel open.
     */
    public LinearLayout searchbarView;
    public LinearLayout typeView;
    public LinearLayout priceView;
    public LinearLayout levelView;
    public LinearLayout enchantView;
    public LinearLayout traitView;

    public Spinner enchantSpinner;

    public Spinner traitSpinner;

    /**
     * Lookup tables parsed from raw CSV resources in onCreate; the code reads each row through its
     * "Name" and "Options" keys.
     */
    public List<Map> tradingsetups = new ArrayList<>();
    public List<Map> tradingtypes = new ArrayList<>();
    public List<Map> enchants = new ArrayList<>();
    public List<Map> traits = new ArrayList<>();
    /**
     * Filled only for the "traders" type, with the guilds on this platform and server whose
     * Members list contains the user's uid.
     */
    public List<Map> guilds = new ArrayList<>();

    /**
     * Child of "tradehouse" that is queried. "completed" never shows the add button and "traders"
     * also triggers the guild lookup.
     */
    private String type;
    /**
     * Read once when the activity object is created; its uid keys both the account read and the
     * listings query.
     */
    private FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

    private DatabaseReference accountDatabase;
    /**
     * Stays false until the one-time account read returns, so a listings result that arrives first
     * is judged against the lower limit.
     */
    public Boolean betatester = false;

    //Listview
    public ListView listview;

    /**
     * listings holds the full query result and list holds the filtered subset shown in the
     * ListView; filter() always rebuilds list from listings.
     */
    public List<Map> list = new ArrayList<>();
    public List<Map> listings = new ArrayList<>();

    /**
     * The query and its listener are kept so onDestroy can detach the same listener instance.
     */
    private DatabaseReference mDatabase;
    private Query queryListings;
    private ValueEventListener listingsListener;

    /**
     * Taken from the intent; they go into both query strings and are passed on to the listing
     * screen.
     */
    private String platform;
    private String server;

    /**
     * searchString is matched case-insensitively against "Item". typeString holds the composed
     * type, and typeString1 to typeString3 hold the pick at each spinner level.
     */
    public String searchString = "";
    public String typeString = "";
    public String typeString1 = "";
    public String typeString2 = "";
    public String typeString3 = "";

    /**
     * Empty, "All Enchants" or "All Traits" means no enchant or trait filtering; setupView clears
     * these when their button is hidden.
     */
    public String enchantString = "";
    public String traitString = "";

    private DatabaseReference guildsDatabase;
    /**
     * A value of 0 means that bound is off, so a price bound of exactly 0 cannot be set.
     */
    public int maxprice = 0;
    public int minprice = 0;

    /**
     * A level of 0 turns the level check off. champpoints is switched by cpButton and is compared
     * only while the level check is active.
     */
    public int level = 0;
    public Boolean champpoints = false;

    public ImageButton addButton; //Add Listing Button

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The four tables are read before any view is built, because the spinner callbacks and
        // setupView look rows up in them.
        super.onCreate(savedInstanceState);

        //Read Trading Types CSV
        InputStream tradingtypesInputStream = getResources().openRawResource(R.raw.trading_types);
        // Each raw resource is handed to TradingCSVFile, and its read() result replaces the empty
        // list the field started with.
        TradingCSVFile tradingtypeCSVFile = new TradingCSVFile(tradingtypesInputStream);
        tradingtypes = tradingtypeCSVFile.read();

        //Read Trading Setups CSV
        InputStream tradingsetupInputStream = getResources().openRawResource(R.raw.trading_setups);
        TradingCSVFile tradingsetupCSVFile = new TradingCSVFile(tradingsetupInputStream);
        tradingsetups = tradingsetupCSVFile.read();

        //Read Enchant CSV
        InputStream enchantInputStream = getResources().openRawResource(R.raw.enchants);
        TradingCSVFile tradingenchantCSVFile = new TradingCSVFile(enchantInputStream);
        enchants = tradingenchantCSVFile.read();

        //Read Trait CSV
        InputStream traitsInputStream = getResources().openRawResource(R.raw.traits);
        TradingCSVFile tradingtraitCSVFile = new TradingCSVFile(traitsInputStream);
        traits = tradingtraitCSVFile.read();

        //Fullscreen and remove title bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Android accepts window features only before content is set, so this must stay ahead of
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_trade_house_user_list);

        // A two-colour gradient from the app's top and bottom colours becomes the whole window
        // background.
        int[] background = new int[] {ContextCompat.getColor(this,R.color.topColour), ContextCompat.getColor(this,R.color.bottomColour) };
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, background);
        getWindow().getDecorView().setBackground(gd);

        //Set Loading Spinner Layout
        loadingView = (RelativeLayout) findViewById(R.id.tradehouse_loadingPanel);

        //Listview Setup
        listview = (ListView) findViewById(R.id.list);

        //Set up adapter
        TradeHouseListView adapter = new TradeHouseListView(this, list, guilds, type);
        // This first adapter wraps the still empty list; refreshList replaces it with a new
        // adapter after every filter run.
        listview.setAdapter(adapter);

        addButton = (ImageButton) findViewById(R.id.addListing);
        // Hidden until the first listings result decides whether the user may add another listing.
        addButton.setVisibility(View.GONE);
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The click reads type, platform and server at tap time, so it passes the values
                // assigned from the intent below.
                Intent intent = new Intent(TradeHouseUserListActivity.this, TradeHouseListingActivity.class).putExtra("Type", type).putExtra("Platform", platform).putExtra("Server", server);
                startActivity(intent);
            }
        });

        //Type & Platform & Server from previous activity
        type = getIntent().getStringExtra("Type");
        platform = getIntent().getStringExtra("Platform");
        server = getIntent().getStringExtra("Server");

        // Reads account/<uid> once; the code checks only whether a "Beta User" key is present and
        // never reads its value.
        accountDatabase = FirebaseDatabase.getInstance().getReference().child("account").child(user.getUid());
        accountDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                Map values = (Map) dataSnapshot.getValue();
                if (values.containsKey("Beta User")){
                    betatester = true;
                }
            }

            public void onCancelled(DatabaseError databaseError) {
            }
        });
        //Get TradeHouse Database for type and platform & server
        mDatabase = FirebaseDatabase.getInstance().getReference().child("tradehouse").child(type);
        // Every listing stores one combined key string, so a single equalTo selects this user on
        // this platform and server; for example uid "u1", platform "PC" and server "EU" give "u1,
        // PC & EU".
        queryListings = mDatabase.orderByChild("Lister, Platform & Server").equalTo(String.format("%s, %s & %s", user.getUid(), platform, server));
        // Unlike the single-value reads, this listener stays attached and runs again with the full
        // current result whenever matching data changes.
        listingsListener = queryListings.addValueEventListener(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Both lists are cleared first because each callback delivers the whole result
                // set, not just the changes.
                listings.clear();
                list.clear();
                for (DataSnapshot ds : dataSnapshot.getChildren()) { //Populate list

                    Map listing = (Map) ds.getValue();
                    // The node key is stored inside the map, so each entry carries the database
                    // key of its listing.
                    listing.put("key", ds.getKey());

                    listings.add(listing);
                }
                // Non-beta users get the add button below 10 listings and beta testers below 30,
                // never on the "completed" type. The button is shown or hidden again on every
                // change to the listings.
                if (listings.size() < 10 && !type.equals("completed")) {
                    //Show add button if under 10 listings
                    addButton.setVisibility(View.VISIBLE);
                } else if(listings.size() < 30 && betatester && !type.equals("completed")) {
                    //Show add button for beta testers if under 30 listings
                    addButton.setVisibility(View.VISIBLE);
                } else {
                    //Hide add button
                    addButton.setVisibility(View.GONE);
                }
                loadingView.setVisibility(View.GONE); //Hide loading spinner
                // Reversal happens before the copy into list, so filter() always starts from the
                // reversed order.
                Collections.reverse(listings); //Recent First
                list.addAll(listings);
                filter(); //Update list, keeping the active filters
            }

            // On a cancelled query the loading panel is hidden and the list keeps whatever it
            // held.
            public void onCancelled(DatabaseError databaseError) {
                loadingView.setVisibility(View.GONE); //Hide loading spinner
            }
        });

        if (type.equals("traders")) { //Get Guilds

            guildsDatabase = FirebaseDatabase.getInstance().getReference().child("guild");
            // Guild nodes store a combined "Platform & Server" value, such as "PC & EU", so one
            // equalTo selects them.
            Query queryGuilds = guildsDatabase.orderByChild("Platform & Server").equalTo(String.format("%s & %s", platform, server));
            queryGuilds.addListenerForSingleValueEvent(new ValueEventListener() {
                public void onDataChange(DataSnapshot dataSnapshot) { //Get guilds the user is a member of
                    loadingView.setVisibility(View.GONE); //Hide loading spinner
                    // guilds is refilled here but not redrawn; it reaches the screen when filter()
                    // next calls refreshList.
                    guilds.clear();
                    for (DataSnapshot ds : dataSnapshot.getChildren()) { //Populate list

                        Map guild = (Map) ds.getValue();
                        guild.put("key", ds.getKey());
                        List<Map> members = (List<Map>) guild.get("Members");
                        // A guild is added once for every Members entry whose "key" equals the
                        // user's uid.
                        for (Map map : members) {
                            if (map.get("key").equals(user.getUid())) {
                                guilds.add(guild);
                            }
                        }
                    }
                }

                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }

        searchbarView = (LinearLayout) findViewById(R.id.searchbarview);
        // Every filter panel starts hidden; the toolbar buttons below reveal them one at a time.
        searchbarView.setVisibility(View.GONE);

        priceView = (LinearLayout) findViewById(R.id.priceView);
        priceView.setVisibility(View.GONE);

        typeView = (LinearLayout) findViewById(R.id.typeView);
        typeView.setVisibility(View.GONE);

        levelView = (LinearLayout) findViewById(R.id.levelView);
        levelView.setVisibility(View.GONE);

        cpButton = (ImageButton) findViewById(R.id.cpButton);
        // White marks champion points as off and gold marks them as on; the tint is the only
        // on-screen sign of the toggle.
        cpButton.setColorFilter(Color.parseColor("#FFFFFF")); //Reset colours
        cpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!champpoints) {
                    champpoints = true;
                    cpButton.setColorFilter(Color.parseColor("#D2A20D"));
                } else {
                    champpoints = false;
                    cpButton.setColorFilter(Color.parseColor("#FFFFFF"));
                }
                // This re-runs the filter, but the toggle changes results only while a level above
                // 0 is set and the level button is visible.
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
        searchField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Because this fires on every keystroke, the list narrows as the user types.
                searchString = searchField.getText().toString();
                filter();
            }

            public void afterTextChanged(Editable s) {

            }
        });

        searchField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is consumed by returning true. With an empty field it changes nothing
                // here, since onTextChanged has already stored the empty string.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (searchField.getText().toString().length() > 0) {
                        searchString = searchField.getText().toString();
                        filter();
                    }
                    return true;
                }
                return false;
            }
        });

        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the field hides the keyboard and applies whatever text it holds.
                if (!hasFocus) {
                    dismissKeyboard(searchField);
                    searchString = searchField.getText().toString();
                    filter();
                }
            }
        });

        minPrice = (EditText) findViewById(R.id.minPrice);
        minPrice.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (minPrice.getText().toString().length() > 0) {

                        // Integer.valueOf throws NumberFormatException for text that is not a
                        // valid int, so the layout keeps these fields to nine digits.
                        minprice = Integer.valueOf(minPrice.getText().toString());

                        // Keeps the range ordered by dropping the other bound. For example, with
                        // max 100, entering min 200 clears max to 0, so only "at least 200"
                        // applies.
                        if (minprice > maxprice) {
                            maxprice = 0;
                            maxPrice.setText("");
                        }
                        filter();
                    } else {
                        // An empty field removes the lower bound.
                        minprice = 0;
                        filter();
                    }
                    return true;
                }
                return false;
            }
        });

        minPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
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
                    } else {
                        minprice = 0;
                        filter();
                    }
                    filter();
                }
            }
        });

        maxPrice = (EditText) findViewById(R.id.maxPrice);
        maxPrice.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (maxPrice.getText().toString().length() > 0) {

                        maxprice = Integer.valueOf(maxPrice.getText().toString());

                        // The mirror of the min check: with min 200, entering max 100 clears min,
                        // so only "at most 100" applies.
                        if (minprice > maxprice) {
                            minprice = 0;
                            minPrice.setText("");
                        }

                        filter();
                    } else {
                        // An empty field removes the upper bound.
                        maxprice = 0;
                        filter();
                    }
                    return true;
                }
                return false;
            }
        });

        maxPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {

                    if (maxPrice.getText().toString().length() > 0) {

                        maxprice = Integer.valueOf(maxPrice.getText().toString());

                        if (minprice > maxprice) {
                            minprice = 0;
                            minPrice.setText("");
                        }

                        filter();
                    } else {
                        maxprice = 0;
                        filter();
                    }
                    dismissKeyboard(maxPrice);
                    filter();
                }
            }
        });

        levelField = (EditText) findViewById(R.id.levelBar);
        levelField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (levelField.getText().toString().length() > 0) {
                        // The level check is an exact match, not a minimum; a level of 50 keeps
                        // only listings whose Level is 50.
                        level = Integer.valueOf(levelField.getText().toString());
                        filter();
                    } else {
                        // An empty field turns the level check off.
                        level = 0;
                        filter();
                    }
                    return true;
                }
                return false;
            }
        });

        levelField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    dismissKeyboard(levelField);
                    if (levelField.getText().toString().length() > 0) {
                        level = Integer.valueOf(levelField.getText().toString());
                        filter();
                    } else {
                        level = 0;
                        filter();
                    }
                }
            }
        });

        ImageButton searchButton = (ImageButton) findViewById(R.id.search);
        searchButton.setOnClickListener(new View.OnClickListener() { //Searchbar Button
            public void onClick(View v) {
                // Opening a panel hides the other five, and tapping the same button again only
                // closes its own panel.
                if (searchbarView.getVisibility() == View.GONE) {
                    searchbarView.setVisibility(View.VISIBLE);
                    priceView.setVisibility(View.GONE);
                    typeView.setVisibility(View.GONE);
                    levelView.setVisibility(View.GONE);
                    enchantView.setVisibility(View.GONE);
                    traitView.setVisibility(View.GONE);
                } else {
                    searchbarView.setVisibility(View.GONE);
                }
            }
        });

        ImageButton priceButton = (ImageButton) findViewById(R.id.price);
        priceButton.setOnClickListener(new View.OnClickListener() { //Price Button
            public void onClick(View v) {
                if (priceView.getVisibility() == View.GONE) {
                    priceView.setVisibility(View.VISIBLE);
                    searchbarView.setVisibility(View.GONE);
                    typeView.setVisibility(View.GONE);
                    levelView.setVisibility(View.GONE);
                    enchantView.setVisibility(View.GONE);
                    traitView.setVisibility(View.GONE);
                } else {
                    priceView.setVisibility(View.GONE);
                }
            }
        });

        ImageButton typeButton = (ImageButton) findViewById(R.id.type);
        typeButton.setOnClickListener(new View.OnClickListener() { //Type Button
            public void onClick(View v) {
                if (typeView.getVisibility() == View.GONE) {
                    typeView.setVisibility(View.VISIBLE);
                    searchbarView.setVisibility(View.GONE);
                    priceView.setVisibility(View.GONE);
                    levelView.setVisibility(View.GONE);
                    enchantView.setVisibility(View.GONE);
                    traitView.setVisibility(View.GONE);
                } else {
                    typeView.setVisibility(View.GONE);
                }
            }
        });

        levelButton = (ImageButton) findViewById(R.id.level);
        levelButton.setOnClickListener(new View.OnClickListener() { //Level Button
            public void onClick(View v) {
                if (levelView.getVisibility() == View.GONE) {
                    levelView.setVisibility(View.VISIBLE);
                    typeView.setVisibility(View.GONE);
                    searchbarView.setVisibility(View.GONE);
                    priceView.setVisibility(View.GONE);
                    enchantView.setVisibility(View.GONE);
                    traitView.setVisibility(View.GONE);
                } else {
                    levelView.setVisibility(View.GONE);
                }
            }
        });

        enchantButton = (ImageButton) findViewById(R.id.enchant);
        enchantButton.setOnClickListener(new View.OnClickListener() { //Enchant Button
            public void onClick(View v) {
                if (enchantView.getVisibility() == View.GONE) {
                    enchantView.setVisibility(View.VISIBLE);
                    typeView.setVisibility(View.GONE);
                    searchbarView.setVisibility(View.GONE);
                    priceView.setVisibility(View.GONE);
                    levelView.setVisibility(View.GONE);
                    traitView.setVisibility(View.GONE);

                    // Enchant options are rebuilt each time the panel opens, so they follow the
                    // type chosen at that moment.
                    setupEnchants();
                } else {
                    enchantView.setVisibility(View.GONE);
                }
            }
        });

        traitButton = (ImageButton) findViewById(R.id.trait);
        traitButton.setOnClickListener(new View.OnClickListener() { //Trait Button
            public void onClick(View v) {
                if (traitView.getVisibility() == View.GONE) {
                    traitView.setVisibility(View.VISIBLE);
                    typeView.setVisibility(View.GONE);
                    searchbarView.setVisibility(View.GONE);
                    priceView.setVisibility(View.GONE);
                    levelView.setVisibility(View.GONE);
                    enchantView.setVisibility(View.GONE);

                    // Trait options are rebuilt each time the panel opens, for the same reason.
                    setupTraits();
                } else {
                    traitView.setVisibility(View.GONE);
                }
            }
        });

        typeSpinner = (Spinner) findViewById(R.id.itemtype_spinner);
        // The top-level type names come from a string-array resource, not from the CSV tables.
        ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(this, R.array.itemtype_array, R.layout.spinner_item_small);
        typeAdapter.setDropDownViewResource(R.layout.spinner_item_small);
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Each pick at the top level resets typeString to that single level and drops any
                // earlier sub-choices.
                typeString1 = typeSpinner.getSelectedItem().toString();
                typeString = typeString1;
                Boolean optionsExist = false;
                // Every tradingtypes row whose Name matches shows the options row, with "Refine"
                // first and then its ';'-split Options. For example, "Axes;Swords" gives Refine,
                // Axes, Swords.
                for (Map object : tradingtypes) {
                    if (typeString.equals(object.get("Name").toString())) {
                        optionsExist = true;
                        typeOptionsView.setVisibility(View.VISIBLE);
                        List<String> options = new ArrayList<>();
                        options.add("Refine");
                        Collections.addAll(options, object.get("Options").toString().split("[;]"));
                        setupOptions(options);
                    }
                }
                // "Item Type" is the spinner's no-type entry. filter also ignores it, so every
                // listing passes the type check. It and any type without sub-options close the
                // options rows and set the buttons from this type alone.
                if (!optionsExist) {
                    setupView();
                    typeOptionsView.setVisibility(View.GONE); //Set invisible
                    typeOptions2View.setVisibility(View.GONE); //Set invisible
                    filter();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // When nothing is selected, the level, enchant and trait buttons and both options
                // rows are hidden together.
                levelButton.setVisibility(View.GONE); //Set invisible
                enchantButton.setVisibility(View.GONE); //Set invisible
                traitButton.setVisibility(View.GONE); //Set invisible
                typeOptionsView.setVisibility(View.GONE); //Set invisible
                typeOptions2View.setVisibility(View.GONE); //Set invisible
            }
        });

        // The three type-dependent buttons start hidden until setupView finds a setup for the
        // chosen type.
        levelButton.setVisibility(View.GONE); //Set invisible
        enchantButton.setVisibility(View.GONE); //Set invisible
        traitButton.setVisibility(View.GONE); //Set invisible
    }

    @Override
    protected void onDestroy() {
        // Detaches the live listener so no more listing callbacks reach this activity after it is
        // destroyed.
        queryListings.removeEventListener(listingsListener);
        super.onDestroy();
    }

    private void dismissKeyboard(View v) {
        // Hides the soft keyboard for the window that the given view belongs to.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                v.getWindowToken(), 0
        );
    }

    /**
     * Builds a new adapter from the current list, guilds and type on every call instead of
     * notifying the old one.
     */
    public void refreshList() {
        //Update Listview
        TradeHouseListView adapter = new TradeHouseListView(this, list, guilds, type);
        listview.setAdapter(adapter);
        listview.invalidate();
    }

    /**
     * Rebuilds list from listings and marks every entry that fails an active check in toRemove. A
     * check applies only when its value is set, and for level, enchant and trait only while their
     * button is visible. For example, with searchString "sword", an item named "Iron Sword"
     * passes, because both sides are lower-cased before contains.
     */
    public void filter() {
        list.clear();
        list.addAll(listings);
        List<Map> toRemove = new ArrayList<>();
        for (Map object : list) {
            if (searchString.length() > 0) {
                String string = object.get("Item").toString();
                if (!string.toLowerCase().contains(searchString.toLowerCase())) {
                    toRemove.add(object);
                }
            }
            if (minprice > 0) {
                // Price must be stored in a form whose text parses as an int; both bounds check
                // the same parsed value.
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
            // The type check is a substring test, so a broader pick keeps sub-typed listings; with
            // typeString "Weapons", a listing typed "Daggers, Weapons" passes.
            if (typeString.length() > 0 && !typeString.equals("Item Type")) {
                String string = object.get("Type").toString();
                if (!string.toLowerCase().contains(typeString.toLowerCase())) {
                    toRemove.add(object);
                }
            }
            if (enchantString.length() > 0 && enchantButton.getVisibility() == View.VISIBLE && !enchantString.equals("All Enchants")) {
                // Listings with no "Enchant" key are kept, so only listings that state an enchant
                // can be filtered out.
                if (object.containsKey("Enchant")) {
                    String string = object.get("Enchant").toString();
                    if (!string.toLowerCase().contains(enchantString.toLowerCase())) {
                        toRemove.add(object);
                    }
                }
            }
            if (traitString.length() > 0 && traitButton.getVisibility() == View.VISIBLE && !traitString.equals("All Traits")) {
                // Listings with no "Trait" key are likewise kept.
                if (object.containsKey("Trait")) {
                    String string = object.get("Trait").toString();
                    if (!string.toLowerCase().contains(traitString.toLowerCase())) {
                        toRemove.add(object);
                    }
                }
            }
            if (level > 0 && levelButton.getVisibility() == View.VISIBLE) {
                // Listings with no "Level" key pass the level check, and the champion points check
                // below runs only for listings that have one.
                if (object.containsKey("Level")) {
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
        // An entry that fails several checks appears in toRemove more than once; removeAll drops
        // all of its copies from list in one pass.
        list.removeAll(toRemove);
        refreshList();
    }

    /**
     * Fills the first options spinner. A real choice may reveal a second level, and "Refine" sets
     * the type back to the broader type alone.
     */
    public void setupOptions(List<String> options) {
        // Each call replaces this spinner's adapter and listener, so only the options from the
        // latest top-level pick are active.
        ArrayAdapter<String> typeOptionsAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_small, options);
        typeOptionsAdapter.setDropDownViewResource(R.layout.spinner_item_small);
        typeOptionsSpinner.setAdapter(typeOptionsAdapter);
        typeOptionsSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                Boolean optionsExist = false;
                typeString2 = typeOptionsSpinner.getSelectedItem().toString();
                // typeString is reset to the top level first, so "Refine" leaves only the broader
                // type.
                typeString = typeString1;
                if (!typeString2.equals("Refine")) {
                    // The sub-option is placed in front of the parent; for example, "Daggers"
                    // under "Weapons" gives "Daggers, Weapons", and "Daggers" is then looked up
                    // for a third level.
                    typeString = String.format("%s, %s", typeString2, typeString1);
                    String delims = "[,]";
                    String[] typesplit = typeString.split(delims);
                    for (Map object : tradingtypes) {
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
                // Reached for "Refine" or for a sub-option without its own options: the buttons
                // are set from the current typeString and the third row is hidden.
                if (!optionsExist) {
                    setupView();
                    typeOptions2View.setVisibility(View.GONE); //Set invisible
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                levelButton.setVisibility(View.GONE); //Set invisible
                enchantButton.setVisibility(View.GONE); //Set invisible
                traitButton.setVisibility(View.GONE); //Set invisible
                typeOptionsView.setVisibility(View.GONE); //Set invisible
                typeOptions2View.setVisibility(View.GONE); //Set invisible
            }
        });
    }

    /**
     * Fills the second options spinner; picking in it completes the type, and no deeper level
     * follows.
     */
    public void setupOptions2(List<String> options) {
        ArrayAdapter<String> typeOptionsAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_small, options);
        typeOptionsAdapter.setDropDownViewResource(R.layout.spinner_item_small);
        typeOptions2Spinner.setAdapter(typeOptionsAdapter);
        typeOptions2Spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                typeString3 = typeOptions2Spinner.getSelectedItem().toString();
                // Rebuilt from the two stored levels each time, so changing the third pick never
                // stacks onto an earlier one.
                typeString = String.format("%s, %s", typeString2, typeString1);
                if (!typeString3.equals("Refine")) {
                    // Adds a third level in front, for example "C, B, A". When "Refine" is picked,
                    // typeString stays at its two-level value.
                    typeString = String.format("%s, %s, %s", typeString3, typeString2, typeString1);
                }
                // setupView sets the three buttons for the final type and re-runs the filter.
                setupView();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                levelButton.setVisibility(View.GONE); //Set invisible
                enchantButton.setVisibility(View.GONE); //Set invisible
                traitButton.setVisibility(View.GONE); //Set invisible
                typeOptionsView.setVisibility(View.GONE); //Set invisible
                typeOptions2View.setVisibility(View.GONE); //Set invisible
            }
        });
    }

    /**
     * Only the first comma-separated part of typeString, the most specific pick, is looked up in
     * tradingsetups; for "Daggers, Weapons" that part is "Daggers".
     */
    public void setupView() {
        String delims = "[,]";
        String[] typesplit = typeString.split(delims);
        Boolean setup = false;
        for (Map object : tradingsetups) {

            // A matching row's Options text is checked by substring. For example, "Level;Trait"
            // shows the level and trait buttons and hides enchant, clearing enchantString. A later
            // match overrides the Weapons and Armor fallback, because this branch does not check
            // setup.
            if (typesplit[0].trim().equals(object.get("Name").toString())) {
                setup = true;
                String options = object.get("Options").toString();
                if (options.contains("Level")) {
                    levelButton.setVisibility(View.VISIBLE);
                } else {
                    levelButton.setVisibility(View.GONE);
                    // A hidden criterion's value is cleared together with its button.
                    level = 0;
                }

                if (options.contains("Enchant")) {
                    enchantButton.setVisibility(View.VISIBLE);
                } else {
                    enchantButton.setVisibility(View.GONE);
                    enchantString = "";
                }

                if (options.contains("Trait")) {
                    traitButton.setVisibility(View.VISIBLE);
                } else {
                    traitButton.setVisibility(View.GONE);
                    traitString = "";
                }
            } else {
                // This runs for setup rows that do not match, until a row has set the buttons up.
                // Any Weapons or Armor type shows all three buttons even when it has no setup row
                // of its own.
                if (!setup && (typeString.contains("Weapons") || typeString.contains("Armor"))) {
                    traitButton.setVisibility(View.VISIBLE);
                    enchantButton.setVisibility(View.VISIBLE);
                    levelButton.setVisibility(View.VISIBLE);
                    setup = true;
                }
            }
        }
        // No matching row and no Weapons or Armor in the type: all three buttons are hidden and
        // their values cleared, so none of them filters.
        if (!setup) {
            levelButton.setVisibility(View.GONE); //Set invisible
            level = 0;
            enchantButton.setVisibility(View.GONE); //Set invisible
            enchantString = "";
            traitButton.setVisibility(View.GONE); //Set invisible
            traitString = "";
        }
        // The filter re-runs because the button visibility that filter() depends on may have
        // changed.
        filter();
    }

    /**
     * Builds the enchant choices for the current type. "All Enchants" comes first, then the
     * ';'-split Options of every enchants row whose Name contains "Weapon", "Armor" or
     * "Jewellery". Weapons is tested before Armor, which is tested before the jewellery words, so
     * only the first group that matches is used, and any other type gets only "All Enchants".
     */
    public void setupEnchants() {
        List<String> options = new ArrayList<>();
        options.add("All Enchants");
        if (typeString.contains("Weapons")) {
            for (Map enchant : enchants) {
                if (enchant.get("Name").toString().contains("Weapon")) {
                    Collections.addAll(options, enchant.get("Options").toString().split("[;]"));
                }
            }
        } else if (typeString.contains("Armor")) {
            for (Map enchant : enchants) {
                if (enchant.get("Name").toString().contains("Armor")) {
                    Collections.addAll(options, enchant.get("Options").toString().split("[;]"));
                }
            }
        } else if (typeString.contains("Ring") || typeString.contains("Necklace") || typeString.contains("Jewellery")) {
            for (Map enchant : enchants) {
                if (enchant.get("Name").toString().contains("Jewellery")) {
                    Collections.addAll(options, enchant.get("Options").toString().split("[;]"));
                }
            }
        }

        ArrayAdapter<String> enchantAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_small, options);
        enchantAdapter.setDropDownViewResource(R.layout.spinner_item_small);
        enchantSpinner.setAdapter(enchantAdapter);
        enchantSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The chosen text becomes the enchant criterion; choosing "All Enchants" turns the
                // check off in filter().
                enchantString = enchantSpinner.getSelectedItem().toString();
                filter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Builds the trait choices the same way as setupEnchants, starting with "All Traits" and
     * adding the Options of trait rows by the same Weapon, Armor and Jewellery tests in the same
     * order.
     */
    public void setupTraits() {
        List<String> options = new ArrayList<>();
        options.add("All Traits");
        if (typeString.contains("Weapons")) {
            for (Map trait : traits) {
                if (trait.get("Name").toString().contains("Weapon")) {
                    Collections.addAll(options, trait.get("Options").toString().split("[;]"));
                }
            }
        } else if (typeString.contains("Armor")) {
            for (Map trait : traits) {
                if (trait.get("Name").toString().contains("Armor")) {
                    Collections.addAll(options, trait.get("Options").toString().split("[;]"));
                }
            }
        } else if (typeString.contains("Ring") || typeString.contains("Necklace") || typeString.contains("Jewellery")) {
            for (Map trait : traits) {
                if (trait.get("Name").toString().contains("Jewellery")) {
                    Collections.addAll(options, trait.get("Options").toString().split("[;]"));
                }
            }
        }

        ArrayAdapter<String> traitAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_small, options);
        traitAdapter.setDropDownViewResource(R.layout.spinner_item_small);
        traitSpinner.setAdapter(traitAdapter);
        traitSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The chosen text becomes the trait criterion; choosing "All Traits" turns the
                // check off in filter().
                traitString = traitSpinner.getSelectedItem().toString();
                filter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }
}
