/*
 * Shows the signed-in user's friends, incoming requests ("Pending") and outgoing requests
 * ("Requested") as user-id lists, and lets the user send a new request by exact username. A live
 * listener on the "account" node rebuilds every list from each snapshot. It then copies the
 * current tab's list into the shared list and rebuilds the FriendsListView adapter; the tab
 * buttons repeat that copy without a database read. Sending a request rewrites both account maps
 * in the database, and the listener's next snapshot refreshes the screen. The adapter calls back
 * into loadingContact, contact, contactFailed and sendNotifcation for its row actions.
 */
package quavono.esosocial;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsActivity extends AppCompatActivity {

    public FirebaseUser user;

    /**
     * User ids of the signed-in user's friends; onDataChange may replace this and the next two
     * lists with the lists held inside userAccount, so they can be the same objects as that map's
     * values.
     */
    public List friends = new ArrayList<>();
    /**
     * Ids of accounts that sent the user a request; addFriend appends the sender's uid to the
     * target's "Pending Friends".
     */
    public List pending = new ArrayList<>();
    /**
     * Ids of accounts the user has sent a request to.
     */
    public List requested = new ArrayList<>();
    /**
     * The ids shown by the list view; every adapter is given this same list, so it is cleared and
     * refilled in place rather than replaced.
     */
    public List list = new ArrayList<>();
    /**
     * Every account map from the last snapshot, each tagged with its node key under "key" so rows
     * and name checks can match ids to usernames.
     */
    public List<Map> accounts = new ArrayList<>();
    /**
     * The signed-in user's map taken from accounts; null until a snapshot contains the user's uid.
     */
    public Map userAccount;

    /**
     * Current tab name; it is both the title text and the value that onDataChange and the adapter
     * compare against "Friends", "Pending" and "Requested".
     */
    private String type = "Friends";
    public TextView titleView;
    public ListView listview;

    public ImageButton addButton;
    private RelativeLayout addView;
    private ImageButton cancelButton;
    private Button addFriendButton;
    private LinearLayout nameView;
    private ImageView nameCheck;
    private EditText nameField;
    /**
     * Set by checkName to whether the typed username names an account that can be asked; addFriend
     * does nothing unless it is true.
     */
    public Boolean checked;
    public ImageButton friendsButton;
    public ImageButton pendingButton;
    public ImageButton requestedButton;

    private DatabaseReference accountDatabase;
    private ValueEventListener accountListner;

    private RelativeLayout loadingView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read once; the uid lookups in onDataChange and addFriend use this user, so a user must
        // be signed in before this activity starts.
        user = FirebaseAuth.getInstance().getCurrentUser();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features must be requested before content is set, which is why this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        setContentView(R.layout.activity_friends);

        int[] background = {ContextCompat.getColor(this, R.color.topColour), ContextCompat.getColor(this, R.color.bottomColour)};
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, background);

        getWindow().getDecorView().setBackground(gd);

        super.onCreate(savedInstanceState);

        loadingView = (RelativeLayout) findViewById(R.id.friends_loadingPanel);

        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(type);

        addButton = (ImageButton) findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFriendSetup();
            }
        });


        nameView = (LinearLayout) findViewById(R.id.nameview);
        addView = (RelativeLayout) findViewById(R.id.addView);
        addView.setVisibility(View.GONE);
        addFriendButton = (Button) findViewById(R.id.addfriend_button);
        addFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFriend();

            }
        });
        nameCheck = (ImageView) findViewById(R.id.nameCheck);
        nameField = (EditText) findViewById(R.id.guildname_field);
        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    dismissKeyboard(nameField);
                }
            }
        });
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkName(s.toString());
            }
        });


        friendsButton = (ImageButton) findViewById(R.id.friends_button);
        friendsButton.setEnabled(false);
        friendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tab button copies its source list into the shared list, sets type, rebuilds
                // the adapter, then enables the other two buttons; the disabled button marks the
                // tab on screen.
                list.clear();
                list.addAll(friends);
                type = "Friends";
                refreshList();
                titleView.setText(type);
                friendsButton.setEnabled(false);
                pendingButton.setEnabled(true);
                requestedButton.setEnabled(true);
            }
        });

        pendingButton = (ImageButton) findViewById(R.id.pending_button);
        pendingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                list.clear();
                list.addAll(pending);
                type = "Pending";
                refreshList();
                titleView.setText(type);
                friendsButton.setEnabled(true);
                pendingButton.setEnabled(false);
                requestedButton.setEnabled(true);
            }
        });

        requestedButton = (ImageButton) findViewById(R.id.requested_button);
        requestedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                list.clear();
                list.addAll(requested);
                type = "Requested";
                refreshList();
                titleView.setText(type);
                friendsButton.setEnabled(true);
                pendingButton.setEnabled(true);
                requestedButton.setEnabled(false);
            }
        });

        accountDatabase = FirebaseDatabase.getInstance().getReference().child("account");
        // Kept so onDestroy can detach it; the listener runs once with current data and again on
        // every change anywhere under "account".
        accountListner = accountDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                loadingView.setVisibility(View.GONE);

                // All lists are emptied first so the snapshot fully replaces earlier data rather
                // than adding to it.
                accounts.clear();
                friends.clear();
                requested.clear();
                pending.clear();
                list.clear();

                for(DataSnapshot child : dataSnapshot.getChildren()) {
                    // Each child is read as a plain map and tagged with its node key, which is the
                    // account's uid.
                    Map account = (Map) child.getValue();
                    account.put("key", child.getKey());
                    accounts.add(account);

                    // For the signed-in user's entry the three id lists are taken from the map
                    // when present; when a key is missing, the matching list stays the one just
                    // cleared, so that tab shows empty.
                    if(account.get("key").equals(user.getUid())) {
                        userAccount = account;
                        if(userAccount.containsKey("Friends")) {
                            friends = (List) userAccount.get("Friends");
                        }
                        if(userAccount.containsKey("Pending Friends")) {
                            pending = (List) userAccount.get("Pending Friends");
                        }
                        if(userAccount.containsKey("Requested Friends")) {
                            requested = (List) userAccount.get("Requested Friends");
                        }
                    }
                }

                // Refills the shared list for whichever tab is open, so an update does not switch
                // tabs.
                if(type.equals("Friends")) {
                    list.addAll(friends);
                } else if(type.equals("Pending")) {
                    list.addAll(pending);
                } else if(type.equals("Requested")) {
                    list.addAll(requested);
                }

                refreshList();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                loadingView.setVisibility(View.GONE);
            }
        });

        listview = (ListView) findViewById(R.id.list);
        // Initial adapter over the still-empty lists; userAccount is null here, and the first
        // snapshot replaces this adapter through refreshList.
        FriendsListView adapter = new FriendsListView(FriendsActivity.this, list, accounts, userAccount, type);
        listview.setAdapter(adapter);

    }

    @Override
    protected void onDestroy() {
        // Detaches the account listener so later database changes no longer reach this activity's
        // views.
        accountDatabase.removeEventListener(accountListner);
        super.onDestroy();
    }

    /**
     * A new adapter is built each time because an adapter keeps the type and userAccount it was
     * constructed with; rebuilding picks up the current tab and account.
     */
    public void refreshList() {
        FriendsListView adapter = new FriendsListView(FriendsActivity.this, list, accounts, userAccount, type);
        listview.setAdapter(adapter);
        listview.invalidate();
    }

    /**
     * Blocks touches on the window and shows the loading panel while FriendsListView looks up or
     * creates a chatroom; contact or contactFailed undoes both.
     */
    public void loadingContact() {
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        loadingView.setVisibility(View.VISIBLE);
    }

    // Ends the loading state of loadingContact when the chatroom can't be read or created.
    public void contactFailed() {
        loadingView.setVisibility(View.GONE);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Undoes loadingContact, then opens ChatroomActivity with the chatroom key as the "Key" extra.
     */
    public void contact(String chatroomKey) {
        loadingView.setVisibility(View.GONE);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        Intent intent = new Intent(this, ChatroomActivity.class).putExtra("Key", chatroomKey);
        startActivity(intent);
    }


    public void accepted(Map account) {

    }

    /**
     * Opens the add panel with an empty name, a grey indicator and checked false, so a name must
     * be typed and pass checkName before addFriend acts.
     */
    public void addFriendSetup() {

        addView.setVisibility(View.VISIBLE);
        nameView.setVisibility(View.VISIBLE);
        addFriendButton.setVisibility(View.VISIBLE);
        nameField.setText("");
        nameCheck.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_grey));
        checked = false;

    }

    private void dismissKeyboard(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Checks every account: the indicator turns green when one has exactly this Username and its
     * key is in none of friends, pending or requested, otherwise grey. For example, typing the
     * name of an account whose key is already in pending leaves checked false.
     */
    public void checkName(String name) {

        checked = false;
        for(Map account : accounts) {
            if(account.get("Username").equals(name) && !friends.contains(account.get("key")) && !pending.contains(account.get("key")) && !requested.contains(account.get("key"))) {
                checked = true;
                nameCheck.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_green));

            }

        }
        if (checked == false) {
            nameCheck.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_grey));
        }
    }

    /**
     * Sends a request to each account whose Username equals the field text: its key is appended to
     * requested, the user's uid to that account's Pending Friends, and both whole maps are written
     * back under their uids.
     */
    public void addFriend() {
        if(checked) {
            loadingView.setVisibility(View.VISIBLE);
            for (Map account : accounts) {
                if (account.get("Username").equals(nameField.getText().toString())) {
                    // requested may be the list inside userAccount, so this also changes the
                    // cached map before it is copied below.
                    requested.add(account.get("key"));

                    // A fresh list is built so the cached account map is not changed when the uid
                    // is appended.
                    List pendings = new ArrayList<>();
                    if(account.containsKey("Pending Friends")) {
                        pendings.addAll((List) account.get("Pending Friends"));
                    }
                    pendings.add(user.getUid());

                    Map newaccount = new HashMap<>();
                    newaccount.putAll(account);
                    newaccount.put("Pending Friends", pendings);
                    // "key" exists only in the local copy; the node name already holds the id, so
                    // it is dropped before writing.
                    newaccount.remove("key");
                    accountDatabase.child(account.get("key").toString()).setValue(newaccount);

                    Map newuseraccount = new HashMap<>();
                    newuseraccount.putAll(userAccount);
                    newuseraccount.put("Requested Friends", requested);
                    newuseraccount.remove("key");
                    accountDatabase.child(user.getUid()).setValue(newuseraccount);

                    // The panels are hidden as soon as both writes have been issued.
                    loadingView.setVisibility(View.GONE);
                    addView.setVisibility(View.GONE);

                    // A push notification goes only to accounts that store a notificationID,
                    // addressed to that single player id.
                    if(account.containsKey("notificationID")) {
                        List notificationids = new ArrayList<>();
                        notificationids.add(account.get("notificationID").toString());
                        try {
                            // the display name is quoted so it cannot break out of the JSON string
                            OneSignal.postNotification(new JSONObject("{'headings': {'en':" + JSONObject.quote(String.valueOf(user.getDisplayName())) + "},"
                                    + "'contents': {'en':'Sent you a friend request'},'content_available':true,'ios_badgeType': Increase,'ios_badgeCount':1,"
                                    + "'include_player_ids': " + notificationids + "}"), null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts an "accepted" push notification, headed with the user's display name, to the given
     * OneSignal player ids; FriendsListView.accept calls it after writing both accounts.
     */
    public void sendNotifcation(List notificationids) {
        try {
            OneSignal.postNotification(new JSONObject("{'headings': {'en':" + JSONObject.quote(String.valueOf(user.getDisplayName())) + "},"
                    + "'contents': {'en':'Accepted your friend request'},'content_available':true,'ios_badgeType': Increase,'ios_badgeCount':1,"
                    + "'include_player_ids': " + notificationids + "}"), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
