/*
 * Shows either the accepted members or the pending join requests of one guild, chosen by the
 * "Type" extra, and lets the user accept or reject pending requests. Two live Firebase listeners
 * feed shared state. One keeps every account under "account" in accounts. The other keeps the
 * guild map and fills list from its Members or Pending Members entry. Each listener calls
 * refreshList, so the rows are rebuilt from whatever data has arrived so far. Accepting a request
 * writes the whole guild back, then adds the member's key to the guild's noticeboard and chatroom
 * and sends a welcome push, and onDestroy removes both listeners.
 */
package quavono.esosocial;

import android.content.DialogInterface;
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
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuildMembersActivity extends AppCompatActivity {

    /**
     * Firebase key of the guild node under "guild", passed in as the "Key" extra.
     */
    private String guildkey;
    /**
     * "Members" shows the member list; any other value shows pending requests and opens the
     * accept/reject dialog on tap. The value is also shown as the screen title.
     */
    private String type;
    /**
     * Member maps from the guild's "Members" entry; each carries the account "key" that rows and
     * pushes match against accounts.
     */
    public List<Map> members = new ArrayList<>();
    /**
     * Replaced by the guild's "Pending Members" list when that entry exists; otherwise the
     * previous list, initially empty, is kept.
     */
    public List<Map> pendingmembers = new ArrayList<>();

    private DatabaseReference guildDatabase;
    private DatabaseReference accountDatabase;
    private ValueEventListener guildListner,accountListner;
    public Map guild;

    private RelativeLayout loadingView;
    public ListView listview;

    /**
     * Rows shown by the adapter; it is cleared and refilled in place on each guild update, so
     * every adapter built from it sees the current rows.
     */
    public List<Map> list = new ArrayList<>();
    /**
     * Every account map, each with its snapshot key added under "key", used to look up usernames
     * and notification ids.
     */
    public List<Map> accounts = new ArrayList<>();
    public FirebaseUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        user = FirebaseAuth.getInstance().getCurrentUser();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The title feature must be requested before setContentView installs the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_guild_members);
        int[] colours = new int[] {
                ContextCompat.getColor(this, R.color.topColour),
                ContextCompat.getColor(this, R.color.bottomColour)
        };
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, colours);
        getWindow().getDecorView().setBackground(gd);
        super.onCreate(savedInstanceState);
        loadingView = (RelativeLayout) findViewById(R.id.members_loadingPanel);
        type = getIntent().getStringExtra("Type");
        guildkey = getIntent().getStringExtra("Key");
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(type);

        accountDatabase = FirebaseDatabase.getInstance().getReference().child("account");
        // Listens to the whole account node, so any account change reloads all accounts and
        // redraws the rows. Usernames therefore fill in even when the guild data arrived first.
        accountListner = accountDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Only this listener hides the loading panel, on success or on failure; the guild
                // listener never does.
                loadingView.setVisibility(View.GONE);
                accounts.clear();
                for (DataSnapshot postSnapshot: snapshot.getChildren()) {
                    Map basedata = (Map) postSnapshot.getValue();
                    // The snapshot key is stored in the map so rows and pushes can match it
                    // against member "key" values.
                    basedata.put("key", postSnapshot.getKey());
                    accounts.add(basedata);
                }
                refreshList();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                loadingView.setVisibility(View.GONE);
            }
        });

        guildDatabase = FirebaseDatabase.getInstance().getReference().child("guild").child(guildkey);
        guildListner = guildDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The guild master deleted the guild, so the screen closes.
                if (snapshot.getValue() == null) {
                    finish();
                    return;
                }
                // Refilling the same list instance keeps it in step with the adapter. The writes
                // made by Accept and Reject come back through this callback and remove the handled
                // request from the rows.
                list.clear();
                guild = (Map) snapshot.getValue();
                members = (List) guild.get("Members");
                if (guild.containsKey("Pending Members")) {
                    pendingmembers = (List) guild.get("Pending Members");
                }
                if (type.equals("Members")) {
                    list.addAll(members);
                }
                else{
                    list.addAll(pendingmembers);
                }
                refreshList();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        listview = (ListView) findViewById(R.id.list);
        GuildMembersListView adapter = new GuildMembersListView(this, list, accounts);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, final long id) {
                // This is the same map object held in pendingmembers, because list was filled by
                // addAll, so the remove calls below find it.
                final Map member = list.get(position);
                if (type.equals("Members")) {
                    if (guild.get("GuildMaster").equals(user.getUid())) {

                    }
                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(GuildMembersActivity.this).create();
                    alertDialog.setTitle("Membership Pending");
                    alertDialog.setMessage("Would you like to accept or reject this request?");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Accept", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            pendingmembers.remove(member);
                            // New members get the lowest rank
                            List ranks = (List) guild.get("Ranks");
                            // Takes the last entry of Ranks; for example, Ranks [Leader, Officer,
                            // Recruit] gives "Recruit". This also changes the map object that list
                            // still holds.
                            member.put("Rank", ranks.get(ranks.size() - 1));
                            members.add(member);
                            // The guild map is copied and written back whole with setValue, so
                            // every other guild field is stored again exactly as it was last read.
                            Map values = new HashMap();
                            values.putAll(guild);
                            values.put("Pending Members", pendingmembers);
                            values.put("Members", members);
                            // Drops any "key" entry so that it is not written into the guild node.
                            values.remove("key");
                            guildDatabase.setValue(values, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError,
                                                       DatabaseReference databaseReference) {
                                    // If the guild write failed, the member joins nothing else either
                                    if (databaseError != null) {
                                        return;
                                    }
                                    // Reads the noticeboard once, appends the member's key to its
                                    // Members list and writes the whole node back. The chatroom
                                    // below is updated the same way and independently, so one
                                    // update can succeed while the other fails.
                                    FirebaseDatabase.getInstance().getReference().child("noticeboard").child(guild.get("Noticeboard").toString()).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot snapshot) {
                                            Map noticeboarddata = (Map) snapshot.getValue();
                                            List noticeboardmembers = (List) noticeboarddata.get("Members");
                                            noticeboardmembers.add(member.get("key").toString());
                                            noticeboarddata.put("Members", noticeboardmembers);
                                            FirebaseDatabase.getInstance().getReference().child("noticeboard").child(guild.get("Noticeboard").toString()).setValue(noticeboarddata);
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });
                                    FirebaseDatabase.getInstance().getReference().child("chatroom").child(guild.get("Chatroom").toString()).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot snapshot) {
                                            Map chatroomdata = (Map) snapshot.getValue();
                                            List chatroommembers = (List) chatroomdata.get("Members");
                                            chatroommembers.add(member.get("key").toString());
                                            chatroomdata.put("Members", chatroommembers);
                                            FirebaseDatabase.getInstance().getReference().child("chatroom").child(guild.get("Chatroom").toString()).setValue(chatroomdata);
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });
                                    // Send the guild's welcome message to the new member
                                    for (Map account : accounts){
                                        // Only an account whose key matches the member and that
                                        // has a notificationID gets the push. Account keys are
                                        // unique snapshot keys, so at most one account matches.
                                        if(account.get("key").equals(member.get("key")) && account.containsKey("notificationID")){
                                            List notificationids = new ArrayList();
                                            notificationids.add(account.get("notificationID").toString());
                                            try {
                                                JSONObject notification = new JSONObject();
                                                // String.valueOf turns a missing Name or Welcome
                                                // Message into the text "null" rather than throwing.
                                                notification.put("headings", new JSONObject().put("en", String.valueOf(guild.get("Name"))));
                                                notification.put("contents", new JSONObject().put("en", String.valueOf(guild.get("Welcome Message"))));
                                                notification.put("content_available", true);
                                                notification.put("ios_badgeType", "Increase");
                                                notification.put("ios_badgeCount", 1);
                                                // include_player_ids holds just this one device id,
                                                // so the push goes only to the new member.
                                                notification.put("include_player_ids", new JSONArray(notificationids));
                                                // No response handler is passed, so the outcome of
                                                // the send is not reported here.
                                                OneSignal.postNotification(notification, null);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Reject", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Only the pending list changes; Members is written back unchanged
                            // from the copied guild map.
                            pendingmembers.remove(member);
                            // The loading panel stays up until the write completes, whether or not
                            // it failed.
                            loadingView.setVisibility(View.VISIBLE);
                            Map values = new HashMap();
                            values.putAll(guild);
                            values.put("Pending Members", pendingmembers);
                            values.remove("key");
                            guildDatabase.setValue(values, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError,
                                                       DatabaseReference databaseReference) {
                                    loadingView.setVisibility(View.GONE);
                                }
                            });
                        }
                    });
                    alertDialog.show();
                }
            }
        });
    }
    @Override
    protected void onDestroy() {
        // Removing both listeners stops their callbacks, including finish() and refreshList, from
        // running after the activity is gone.
        guildDatabase.removeEventListener(guildListner);
        accountDatabase.removeEventListener(accountListner);
        super.onDestroy();
    }

    /**
     * Builds a new adapter on the current list and accounts instead of notifying the existing one;
     * both Firebase listeners call this after each update.
     */
    public void refreshList() {
        GuildMembersListView adapter = new GuildMembersListView(GuildMembersActivity.this, list, accounts);
        listview.setAdapter(adapter);
        listview.invalidate();
        return;
    }
}
