/*
 * Lists the guilds whose "Platform & Server" field equals the platform and server from the intent,
 * kept current by a live query. A tap on a guild whose Members include the user opens
 * GuildActivity. Otherwise, unless a request is already pending, a dialog offers to ask to join.
 * Confirming writes the guild back with the user appended to "Pending Members". The listener
 * handle is kept so onDestroy can detach it.
 */
package quavono.esosocial;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the guilds of one platform and server. A member opens the guild; anyone else can ask to
 * join it, which adds them to the guild's "Pending Members".
 */
public class GuildsListActivity extends AppCompatActivity {

    private RelativeLayout loadingView;
    private DatabaseReference guildDatabase;
    /**
     * Handle returned by addValueEventListener, passed back to removeEventListener in onDestroy.
     */
    private ValueEventListener guildsListner;
    /**
     * Intent extras combined into the single value the guild query matches on.
     */
    private String platform;
    private String server;
    /**
     * Matching guild maps, each with its push key added under "key"; row positions index this
     * list.
     */
    public List<Map> list = new ArrayList<>();
    public ListView listview;
    public FirebaseUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        user = FirebaseAuth.getInstance().getCurrentUser();
        platform = getIntent().getStringExtra("Platform");
        server = getIntent().getStringExtra("Server");

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_guilds_list);
        int[] colours = new int[] {
                ContextCompat.getColor(this, R.color.topColour),
                ContextCompat.getColor(this, R.color.bottomColour)
        };
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, colours);
        getWindow().getDecorView().setBackground(gd);
        super.onCreate(savedInstanceState);

        loadingView = (RelativeLayout) findViewById(R.id.guilds_loadingPanel);

        guildDatabase = FirebaseDatabase.getInstance().getReference().child("guild");
        // One combined field lets a single equality query match two values, e.g. "PC" and "EU"
        // give "PC & EU"; TradeHouseListingActivity writes the same format.
        guildsListner = guildDatabase.orderByChild("Platform & Server").equalTo(String.format("%s & %s", platform, server)).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                list.clear();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    Map guild = (Map) child.getValue();
                    // The key is not part of the value; it is copied in so a tap can address the
                    // node, and removed again before the guild is written back.
                    guild.put("key", child.getKey());
                    list.add(guild);
                }
                refreshList();
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                loadingView.setVisibility(View.GONE);
            }
        });

        listview = (ListView) findViewById(R.id.list);
        GuildsListView adapter = new GuildsListView(this, list);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Map guild = list.get(position);

                // Members is read as a list of maps, each holding a uid under "key".
                List<Map> members = (List<Map>) guild.get("Members");
                for (Map member : members) {
                    if (member.get("key").equals(user.getUid())) {
                        Intent intent = new Intent(GuildsListActivity.this, GuildActivity.class)
                                .putExtra("Key", guild.get("key").toString());
                        startActivity(intent);
                        // Returning here keeps the join dialog away from existing members.
                        return;
                    }
                }

                // A copy, so the guild map stays unchanged unless the user confirms; the dialog's
                // button captures this final list.
                final List<Map> pendingmembers = new ArrayList<>();
                if (guild.containsKey("Pending Members")) {
                    pendingmembers.addAll((List<Map>) guild.get("Pending Members"));
                }
                // A request is already waiting for the guild master
                for (Map member : pendingmembers) {
                    if (member.get("key").equals(user.getUid())) {
                        return;
                    }
                }

                AlertDialog alertDialog = new AlertDialog.Builder(GuildsListActivity.this).create();
                alertDialog.setTitle("Join Guild");
                alertDialog.setMessage("Would you like to request membership of this guild?");
                // The neutral button carries the "Request" action.
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Request", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Map request = new HashMap();
                        request.put("key", user.getUid());
                        // The request takes the same shape as a Members entry: a map with the uid
                        // under "key".
                        pendingmembers.add(request);
                        Map values = new HashMap();
                        // setValue replaces the node, so the whole guild is copied, and the
                        // local-only "key" is dropped before writing.
                        values.putAll(guild);
                        values.put("Pending Members", pendingmembers);
                        values.remove("key");
                        // No completion listener; the live query delivers the updated Pending
                        // Members, after which another tap returns early at the pending check.
                        guildDatabase.child(guild.get("key").toString()).setValue(values);
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        guildDatabase.removeEventListener(guildsListner);
        super.onDestroy();
    }

    /**
     * Builds a new adapter over the same list and asks the view to redraw.
     */
    public void refreshList() {
        GuildsListView adapter = new GuildsListView(GuildsListActivity.this, list);
        listview.setAdapter(adapter);
        listview.invalidate();
    }
}
