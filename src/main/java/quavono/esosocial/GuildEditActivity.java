/*
 * Loads one guild node once, fills four text fields from it, and on save writes the whole guild
 * back with the edited values. The node's key comes from the "Key" extra. The loaded map is kept
 * in `guild` so the save can carry every other field over unchanged. Saving is refused until the
 * load has arrived and while the name is blank, and the screen closes when the write completes.
 */
package quavono.esosocial;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Lets the guild master change the Name, Trader, Message and Welcome Message of "guild/<Key>".
 */
public class GuildEditActivity extends AppCompatActivity {

    /**
     * Shown while the guild loads and again while the save is in flight.
     */
    private RelativeLayout loadingView;
    private DatabaseReference guildDatabase;
    /**
     * Null until the single read returns; the save button checks it before using it.
     */
    public Map guild;
    public EditText nameField;
    public EditText traderField;
    public EditText messageField;
    public EditText welcomeField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_guild_edit);
        int[] background = {ContextCompat.getColor(this, R.color.topColour), ContextCompat.getColor(this, R.color.bottomColour)};
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, background);
        getWindow().getDecorView().setBackground(gd);
        super.onCreate(savedInstanceState);

        loadingView = (RelativeLayout) findViewById(R.id.guildedit_loadingPanel);
        nameField = (EditText) findViewById(R.id.guildname_field);
        traderField = (EditText) findViewById(R.id.guildtrader_field);
        messageField = (EditText) findViewById(R.id.guildmessage_field);
        welcomeField = (EditText) findViewById(R.id.guildwelcome_field);

        // The caller must pass the guild's push key as the "Key" extra.
        guildDatabase = FirebaseDatabase.getInstance().getReference().child("guild").child(getIntent().getStringExtra("Key"));
        // A single read: changes others make after it are not seen here, and a save writes this
        // loaded copy back over them.
        guildDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                loadingView.setVisibility(View.GONE);
                guild = (Map) dataSnapshot.getValue();
                // Name is read as always present; the other three fields stay blank when their
                // keys are missing.
                nameField.setText(guild.get("Name").toString());
                if (guild.containsKey("Trader")) {
                    traderField.setText(guild.get("Trader").toString());
                }
                if (guild.containsKey("Message")) {
                    messageField.setText(guild.get("Message").toString());
                }
                if (guild.containsKey("Welcome Message")) {
                    welcomeField.setText(guild.get("Welcome Message").toString());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                loadingView.setVisibility(View.GONE);
            }
        });

        Button saveButton = (Button) findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed check treats a name of only spaces as empty.
                if (guild == null || nameField.getText().toString().trim().length() == 0) {
                    return;
                }
                loadingView.setVisibility(View.VISIBLE);
                Map values = new HashMap();
                // setValue replaces the whole node, so copying the loaded map keeps fields this
                // screen does not edit, such as Members.
                values.putAll(guild);
                values.put("Name", nameField.getText().toString().trim());
                // Welcome Message is always written, even as an empty string, unlike Trader and
                // Message below.
                values.put("Welcome Message", welcomeField.getText().toString().trim());
                // GuildActivity shows an absent Trader or Message as blank
                values.remove("Trader");
                values.remove("Message");
                // A blank field leaves its key removed, so clearing Trader or Message deletes it
                // from the node.
                if (traderField.getText().toString().trim().length() > 0) {
                    values.put("Trader", traderField.getText().toString().trim());
                }
                if (messageField.getText().toString().trim().length() > 0) {
                    values.put("Message", messageField.getText().toString().trim());
                }
                // finish() runs whether or not databaseError is set.
                guildDatabase.setValue(values, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        finish();
                    }
                });
            }
        });
    }
}
