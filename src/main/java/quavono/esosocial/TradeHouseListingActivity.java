/*
 * Builds a listing from a form whose optional rows depend on a three-level item type, then pushes
 * it under "tradehouse/<Type>". Four raw CSV resources, read through TradingCSVFile, supply the
 * data. trading_types gives each level's sub-options and trading_setups says which of the Level,
 * Trait and Enchant rows a type shows; enchants and traits supply those rows' choices. The type
 * spinners share one listener that keeps typeString current and calls setupView. save reads
 * typeString and each row's visibility to decide which fields to write. For "traders" listings, a
 * one-time query fills the guild spinner with the user's guilds on this platform and server.
 */
package quavono.esosocial;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Form that pushes one listing to "tradehouse/<Type>" with the fields the list screens read.
 */
public class TradeHouseListingActivity extends AppCompatActivity {

    /**
     * Names the tradehouse child the listing goes under; "traders" also turns on the guild row and
     * the Guild field.
     */
    private String type;
    private String platform;
    private String server;
    public FirebaseUser user;

    /**
     * Rows read from the CSV resources; each is looked up by its "Name" and "Options" values.
     */
    public List<Map> tradingsetups = new ArrayList<Map>();
    public List<Map> tradingtypes = new ArrayList<Map>();
    public List<Map> enchants = new ArrayList<Map>();
    public List<Map> traits = new ArrayList<Map>();
    /**
     * Kept parallel to the guild spinner's names, so spinner position i is guilds.get(i).
     */
    public List<Map> guilds = new ArrayList<Map>();

    /**
     * The chosen type path, most specific first, e.g. "Sword, One-Handed, Weapons".
     */
    public String typeString = "";

    public EditText itemField;
    public EditText quantityField;
    public EditText priceField;
    public EditText levelField;
    public CheckBox cpCheckBox;
    public LinearLayout levelView;
    public Spinner typeSpinner;
    public Spinner typeOptionsSpinner;
    public Spinner typeOptions2Spinner;
    public Spinner traitSpinner;
    public Spinner enchantSpinner;
    public Spinner colourSpinner;
    public Spinner guildSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = FirebaseAuth.getInstance().getCurrentUser();
        type = getIntent().getStringExtra("Type");
        platform = getIntent().getStringExtra("Platform");
        server = getIntent().getStringExtra("Server");

        // Loaded before any spinner listener can fire, since setupOptions and setupView read these
        // lists.
        tradingtypes = new TradingCSVFile(getResources().openRawResource(R.raw.trading_types)).read();
        tradingsetups = new TradingCSVFile(getResources().openRawResource(R.raw.trading_setups)).read();
        enchants = new TradingCSVFile(getResources().openRawResource(R.raw.enchants)).read();
        traits = new TradingCSVFile(getResources().openRawResource(R.raw.traits)).read();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_trade_house_listing);
        int[] colors = {ContextCompat.getColor(this, R.color.topColour), ContextCompat.getColor(this, R.color.bottomColour)};
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        getWindow().getDecorView().setBackground(gd);

        itemField = (EditText) findViewById(R.id.item_field);
        quantityField = (EditText) findViewById(R.id.quantity_field);
        priceField = (EditText) findViewById(R.id.price_field);
        levelField = (EditText) findViewById(R.id.levelBar);
        cpCheckBox = (CheckBox) findViewById(R.id.cpCheckBox);
        levelView = (LinearLayout) findViewById(R.id.levelView);
        typeSpinner = (Spinner) findViewById(R.id.itemtype_spinner);
        typeOptionsSpinner = (Spinner) findViewById(R.id.typeOptions_spinner);
        typeOptions2Spinner = (Spinner) findViewById(R.id.typeOptions2_spinner);
        traitSpinner = (Spinner) findViewById(R.id.itemtrait_spinner);
        enchantSpinner = (Spinner) findViewById(R.id.itemenchant_spinner);
        colourSpinner = (Spinner) findViewById(R.id.colour_spinner);
        guildSpinner = (Spinner) findViewById(R.id.guild_spinner);

        // "Colour" at position 0 is the placeholder; save writes Colour only for positions above
        // 0.
        colourSpinner.setAdapter(adapter(Arrays.asList("Colour", "Gold", "Purple", "Blue", "Green")));

        // Position 0 of itemtype_array counts as no type chosen, and save refuses it.
        ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(this, R.array.itemtype_array, R.layout.spinner_item_small);
        typeAdapter.setDropDownViewResource(R.layout.spinner_item_small);
        typeSpinner.setAdapter(typeAdapter);

        // One listener for the three type levels: a choice fills the next level's options (if
        // trading_types has any), then the path is rebuilt from every level still chosen.
        AdapterView.OnItemSelectedListener typeListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A new top level refills level two and hides level three, because any old
                // refinement belonged to the previous type.
                if (adapterView == typeSpinner) {
                    setupOptions(typeOptionsSpinner, typeSpinner.getSelectedItem().toString());
                    typeOptions2Spinner.setVisibility(View.GONE);
                } else if (adapterView == typeOptionsSpinner) {
                    setupOptions(typeOptions2Spinner, typeOptionsSpinner.getSelectedItem().toString());
                }
                typeString = typeSpinner.getSelectedItem().toString();
                // Position 0 is "Refine" and adds nothing, and level three counts only when level
                // two is chosen; e.g. Weapons, One-Handed, Sword gives "Sword, One-Handed,
                // Weapons".
                if (typeOptionsSpinner.getVisibility() == View.VISIBLE && typeOptionsSpinner.getSelectedItemPosition() > 0) {
                    typeString = String.format("%s, %s", typeOptionsSpinner.getSelectedItem().toString(), typeString);
                    if (typeOptions2Spinner.getVisibility() == View.VISIBLE && typeOptions2Spinner.getSelectedItemPosition() > 0) {
                        typeString = String.format("%s, %s", typeOptions2Spinner.getSelectedItem().toString(), typeString);
                    }
                }
                // Runs after typeString is rebuilt so the rows match the new path.
                setupView();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };
        typeSpinner.setOnItemSelectedListener(typeListener);
        typeOptionsSpinner.setOnItemSelectedListener(typeListener);
        typeOptions2Spinner.setOnItemSelectedListener(typeListener);
        // Both refinement levels stay hidden until a choice above them fills them.
        typeOptionsSpinner.setVisibility(View.GONE);
        typeOptions2Spinner.setVisibility(View.GONE);
        // Sets the rows once before any selection so the form starts in a defined state.
        setupView();

        // Trader listings name one of the user's guilds on this platform and server
        if (type.equals("traders")) {
            // Matches on the same combined "Platform & Server" field that GuildsListActivity
            // queries.
            Query queryGuilds = FirebaseDatabase.getInstance().getReference().child("guild")
                    .orderByChild("Platform & Server").equalTo(String.format("%s & %s", platform, server));
            queryGuilds.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    guilds.clear();
                    List<String> names = new ArrayList<>();
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        Map guild = (Map) child.getValue();
                        guild.put("key", child.getKey());
                        // Members entries are maps holding a uid under "key"; break adds each
                        // guild at most once.
                        for (Map member : (List<Map>) guild.get("Members")) {
                            if (member.get("key").equals(user.getUid())) {
                                guilds.add(guild);
                                names.add(guild.get("Name").toString());
                                break;
                            }
                        }
                    }
                    // names and guilds are filled in the same order, so spinner positions line up
                    // with guilds.
                    guildSpinner.setAdapter(adapter(names));
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        } else {
            // Other listing types hide the guild row and never write a Guild field.
            findViewById(R.id.guildView).setVisibility(View.GONE);
        }

        Button saveButton = (Button) findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * Shared setup so every built spinner uses the same small item layout for both views.
     */
    private ArrayAdapter<String> adapter(List<String> options) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item_small, options);
        adapter.setDropDownViewResource(R.layout.spinner_item_small);
        return adapter;
    }

    /**
     * Shows the spinner with "Refine" and the trading_types options named by name, or hides it.
     */
    public void setupOptions(Spinner spinner, String name) {
        // Hidden first so it stays hidden when no row is named name; if several rows match, the
        // last one's options win.
        spinner.setVisibility(View.GONE);
        for (Map object : tradingtypes) {
            if (name.equals(object.get("Name").toString())) {
                List<String> options = new ArrayList<>();
                options.add("Refine");
                // Options are separated by semicolons; e.g. "A;B;C" gives Refine, A, B, C.
                Collections.addAll(options, object.get("Options").toString().split("[;]"));
                spinner.setAdapter(adapter(options));
                spinner.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the level, trait and enchant rows that trading_setups names for the most specific
     * part of typeString, and refills the trait and enchant choices for the type.
     */
    public void setupView() {
        // The first comma part is the most specific level, e.g. "Sword, One-Handed, Weapons" gives
        // "Sword"; trim drops spaces around it.
        String[] typesplit = typeString.split("[,]");
        String options = "";
        for (Map object : tradingsetups) {
            if (typesplit[0].trim().equals(object.get("Name").toString())) {
                // The last matching row wins; with no match, options stays empty and all three
                // rows are hidden.
                options = object.get("Options").toString();
            }
        }
        // Substring tests, e.g. Options "Level;Trait" shows the level and trait rows and hides
        // enchant.
        levelView.setVisibility(options.contains("Level") ? View.VISIBLE : View.GONE);
        traitSpinner.setVisibility(options.contains("Trait") ? View.VISIBLE : View.GONE);
        enchantSpinner.setVisibility(options.contains("Enchant") ? View.VISIBLE : View.GONE);
        // New adapters on every call reset both choices to their placeholders whenever the type
        // changes.
        traitSpinner.setAdapter(adapter(choices(traits, "Trait")));
        enchantSpinner.setAdapter(adapter(choices(enchants, "Enchant")));
    }

    /**
     * The placeholder, then the options of every row whose Name holds the type's category, picked
     * as TradeHouseListActivity.setupEnchants and setupTraits pick them.
     */
    public List<String> choices(List<Map> rows, String placeholder) {
        List<String> options = new ArrayList<>();
        options.add(placeholder);
        String category = "";
        // The tests run in this order and the first hit wins; the whole path is searched, so a top
        // level of "Weapons" is enough.
        if (typeString.contains("Weapons")) {
            category = "Weapon";
        } else if (typeString.contains("Armor")) {
            category = "Armor";
        } else if (typeString.contains("Ring") || typeString.contains("Necklace") || typeString.contains("Jewellery")) {
            category = "Jewellery";
        }
        for (Map row : rows) {
            // Any row whose Name includes the category contributes; with no category, only the
            // placeholder is returned.
            if (category.length() > 0 && row.get("Name").toString().contains(category)) {
                Collections.addAll(options, row.get("Options").toString().split("[;]"));
            }
        }
        return options;
    }

    public void save() {
        String item = itemField.getText().toString().trim();
        // Quantity and price are not trimmed; Long.valueOf below parses them and accepts only an
        // optional sign and digits.
        String quantity = quantityField.getText().toString();
        String price = priceField.getText().toString();
        // Item, quantity and price must be filled and a real type chosen, since position 0 is the
        // placeholder.
        if (item.length() == 0 || quantity.length() == 0 || price.length() == 0 || typeSpinner.getSelectedItemPosition() == 0) {
            return;
        }
        // Position -1 means the guild spinner is empty, because the guild query has not returned
        // or the user is in no guild here; this stops the guilds.get below.
        if (type.equals("traders") && guildSpinner.getSelectedItemPosition() < 0) {
            return;
        }

        Map listing = new HashMap();
        listing.put("Item", item);
        listing.put("Quantity", Long.valueOf(quantity));
        listing.put("Price", Long.valueOf(price));
        listing.put("Type", typeString);
        // Level is written only when its row is shown and filled, and ChampPoints is written only
        // alongside it.
        if (levelView.getVisibility() == View.VISIBLE && levelField.getText().toString().length() > 0) {
            listing.put("Level", Long.valueOf(levelField.getText().toString()));
            listing.put("ChampPoints", cpCheckBox.isChecked());
        }
        // Trait and enchant are written only from a visible row with a choice past the
        // placeholder.
        if (traitSpinner.getVisibility() == View.VISIBLE && traitSpinner.getSelectedItemPosition() > 0) {
            listing.put("Trait", traitSpinner.getSelectedItem().toString());
        }
        if (enchantSpinner.getVisibility() == View.VISIBLE && enchantSpinner.getSelectedItemPosition() > 0) {
            listing.put("Enchant", enchantSpinner.getSelectedItem().toString());
        }
        if (colourSpinner.getSelectedItemPosition() > 0) {
            listing.put("Colour", colourSpinner.getSelectedItem().toString());
        }
        if (type.equals("traders")) {
            // The spinner position indexes guilds, and the listing stores that guild's push key.
            listing.put("Guild", guilds.get(guildSpinner.getSelectedItemPosition()).get("key").toString());
        }
        listing.put("Lister", user.getUid());
        listing.put("Platform", platform);
        listing.put("Server", server);
        // Composite fields let other screens filter with one equality query, e.g. uid "u1" on "PC"
        // and "EU" gives "u1, PC & EU" here.
        listing.put("Platform & Server", String.format("%s & %s", platform, server));
        listing.put("Lister, Platform & Server", String.format("%s, %s & %s", user.getUid(), platform, server));
        // Day, month and two-digit year as text, formatted with the device's default locale.
        listing.put("Date Posted", new SimpleDateFormat("dd/MM/yy", Locale.getDefault()).format(new Date()));

        // push() makes a new key on each save, so every save adds a separate listing; finish()
        // runs whether or not databaseError is set.
        FirebaseDatabase.getInstance().getReference().child("tradehouse").child(type).push().setValue(listing, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                finish();
            }
        });
    }
}
