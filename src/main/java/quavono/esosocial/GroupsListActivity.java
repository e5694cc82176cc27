/*
 * Shows the chatrooms the signed-in user belongs to and lets them start a group chat with friends
 * they pick. Two live database listeners, one on "account" and one on "chatroom" ordered by Date,
 * refill the shared lists `accounts`, `friends` and `list`. Each time, they rebuild the adapters
 * through refreshList and refreshFriends. Tapping a room or creating one starts ChatroomActivity
 * with the room's key in the "Key" extra. Friend picks live in `selected`, which both the friend
 * list adapter and the create button read, and onDestroy detaches both listeners through the
 * handles kept in fields.
 */
package quavono.esosocial;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the user's chatrooms, newest first, and creates a group chatroom with chosen friends.
 */
public class GroupsListActivity extends AppCompatActivity {

    /**
     * Progress panel that stays up until the chatroom listener delivers its first result or is
     * cancelled.
     */
    private RelativeLayout loadingView;
    /**
     * Panel holding the friend list and the create button; starts hidden and is toggled by
     * addButton.
     */
    private RelativeLayout addView;
    private DatabaseReference chatroomDatabase;
    private DatabaseReference accountDatabase;
    /**
     * Handles returned by addValueEventListener, kept so onDestroy can pass the same objects to
     * removeEventListener.
     */
    private ValueEventListener accountListner, chatroomListner;
    /**
     * Chatrooms the user is in, each a raw database map with its push key added under "key"; a
     * row's position in listview is its index here.
     */
    public List<Map> list = new ArrayList<>();
    /**
     * Every account map with its key added under "key"; both adapters receive this list.
     */
    public List<Map> accounts = new ArrayList<>();
    /**
     * Raw entries of the current user's "Friends" list; the create button adds picked entries to a
     * room's Members next to the user's uid.
     */
    public List friends = new ArrayList<>();
    /**
     * Entries of friends picked by tapping; cleared once a group has been created.
     */
    public List selected = new ArrayList<>();
    public ListView listview;
    public ListView friendsListview;
    public FirebaseUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before the listeners are attached because both callbacks compare entries with
        // user.getUid().
        user = FirebaseAuth.getInstance().getCurrentUser();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_groups_list);
        int[] background = {ContextCompat.getColor(this, R.color.topColour), ContextCompat.getColor(this, R.color.bottomColour)};
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, background);
        getWindow().getDecorView().setBackground(gd);
        super.onCreate(savedInstanceState);

        loadingView = (RelativeLayout) findViewById(R.id.groups_loadingPanel);
        addView = (RelativeLayout) findViewById(R.id.addView);
        addView.setVisibility(View.GONE);

        accountDatabase = FirebaseDatabase.getInstance().getReference().child("account");
        // Fires with the current data and again after every change under "account"; each call
        // rebuilds both lists from the full snapshot.
        accountListner = accountDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Clearing first makes each snapshot replace the old contents instead of appending
                // duplicates.
                accounts.clear();
                friends.clear();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    Map account = (Map) child.getValue();
                    // A snapshot's key is not part of its value, so it is copied into the map for
                    // the uid check below and for the adapters.
                    account.put("key", child.getKey());
                    accounts.add(account);
                    // Only the user's own account feeds friends; if it has no "Friends" entry,
                    // friends stays empty.
                    if (account.get("key").equals(user.getUid()) && account.containsKey("Friends")) {
                        friends.addAll((List) account.get("Friends"));
                    }
                }
                // Both adapters read accounts, so both are rebuilt after it changes.
                refreshList();
                refreshFriends();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        chatroomDatabase = FirebaseDatabase.getInstance().getReference().child("chatroom");
        // Children arrive in ascending Date order, and in Firebase ordering children with no Date
        // sort before all dated ones.
        chatroomListner = chatroomDatabase.orderByChild("Date").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                list.clear();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    Map chatroom = (Map) child.getValue();
                    // Rooms without a Members list are never shown.
                    if (chatroom.containsKey("Members")) {
                        List members = (List) chatroom.get("Members");
                        // GroupsListView titles an unnamed room after its other members, so a
                        // room the others have all left is skipped
                        if (members.contains(user.getUid()) && (chatroom.containsKey("Name") || members.size() > 1)) {
                            chatroom.put("key", child.getKey());
                            list.add(chatroom);
                        }
                    }
                }
                // Reversing the ascending order puts the highest Date at position 0, e.g. dates A
                // < B < C are shown as C, B, A.
                Collections.reverse(list);
                refreshList();
                // Only this listener hides the panel, so it stays up until chatrooms arrive even
                // if accounts load first.
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                loadingView.setVisibility(View.GONE);
            }
        });

        listview = (ListView) findViewById(R.id.list);
        // This adapter starts over the still-empty lists; the listeners replace it once data
        // arrives.
        listview.setAdapter(new GroupsListView(this, list, accounts));
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes list directly, which holds because the adapter is built
                // over this same list.
                Intent intent = new Intent(GroupsListActivity.this, ChatroomActivity.class)
                        .putExtra("Key", list.get(position).get("key").toString());
                startActivity(intent);
            }
        });

        friendsListview = (ListView) findViewById(R.id.friendlist);
        friendsListview.setAdapter(new GroupMembersListView(this, friends, accounts, selected));
        friendsListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object friend = friends.get(position);
                // A second tap on the same friend removes it, so each tap toggles the pick.
                if (selected.contains(friend)) {
                    selected.remove(friend);
                } else {
                    selected.add(friend);
                }
                // A fresh adapter redraws the rows with the changed selection.
                refreshFriends();
            }
        });

        Button addButton = (Button) findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (addView.getVisibility() == View.GONE) {
                    addView.setVisibility(View.VISIBLE);
                } else {
                    addView.setVisibility(View.GONE);
                }
            }
        });

        Button createButton = (Button) findViewById(R.id.creategroup_button);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A room holding only the creator has one member and no Name, so the chatroom
                // filter above would hide it.
                if (selected.isEmpty()) {
                    return;
                }
                List members = new ArrayList<>();
                // The creator comes first, then the picks; e.g. picks [f1, f2] give Members [uid,
                // f1, f2].
                members.add(user.getUid());
                members.addAll(selected);
                List read = new ArrayList<>();
                // Read By starts with only the creator's uid.
                read.add(user.getUid());

                Map chatroomMap = new HashMap<>();
                chatroomMap.put("Members", members);
                chatroomMap.put("Read By", read);
                // No Name or Date is written, so the new room shows in the list through its member
                // count and sorts among undated rooms.
                chatroomMap.put("Last Message", "");

                // push() makes the key on the device without a network round trip, so it is known
                // before the write and can be handed to ChatroomActivity.
                final String chatroomKey = chatroomDatabase.push().getKey();
                chatroomDatabase.child(chatroomKey).setValue(chatroomMap, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        // The group was not created, so there is no chatroom to open.
                        if (databaseError != null) {
                            return;
                        }
                        // On success the panel closes and picks are cleared, so the next group
                        // starts from an empty selection.
                        addView.setVisibility(View.GONE);
                        selected.clear();
                        refreshFriends();
                        Intent intent = new Intent(GroupsListActivity.this, ChatroomActivity.class).putExtra("Key", chatroomKey);
                        startActivity(intent);
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Without removal, both listeners would keep running callbacks for this destroyed
        // activity.
        accountDatabase.removeEventListener(accountListner);
        chatroomDatabase.removeEventListener(chatroomListner);
        super.onDestroy();
    }

    /**
     * Builds a new adapter over the same list objects instead of notifying the old one; invalidate
     * asks the view to redraw.
     */
    public void refreshList() {
        GroupsListView adapter = new GroupsListView(this, list, accounts);
        listview.setAdapter(adapter);
        listview.invalidate();
    }

    public void refreshFriends() {
        GroupMembersListView adapter = new GroupMembersListView(this, friends, accounts, selected);
        friendsListview.setAdapter(adapter);
        friendsListview.invalidate();
    }
}
