package quavono.esosocial;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one chatroom's messages. It keeps three live database listeners (the chatroom, its
 * messages and all accounts) until the screen is destroyed.
 */
public class ChatroomActivity extends AppCompatActivity {

    public String chatroomKey;
    public Map chatroom;

    private RelativeLayout loadingView;
    private RelativeLayout optionsView;

    private TextView title;
    public EditText textInput;

    public Button leaveButton;

    private ValueEventListener messageListner;
    private DatabaseReference messageDatabase;
    private Query queryMessages;
    public List<Map> list = new ArrayList<>();
    public ListView listview;

    private ValueEventListener accountListner;
    private DatabaseReference accountDatabase;
    public List<Map> accounts = new ArrayList<>();

    private ValueEventListener chatroomListner;
    private DatabaseReference chatroomDatabase;

    /**
     * Holds the OneSignal ids of every member except the current user. Both the chatroom listener
     * and the account listener rebuild it, and the send button uses it as the recipient list.
     */
    public List notificationids = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Gets the chatroom key from the intent that started the activity
        chatroomKey = getIntent().getStringExtra("Key");

        //Hides the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Sets the layout
        setContentView(R.layout.activity_chatroom);

        title = findViewById(R.id.chatroom_title);
        title.setText(getIntent().getStringExtra("Name"));

        //Sets the gradient background
        int[] background = {ContextCompat.getColor(this,R.color.topColour),ContextCompat.getColor(this,R.color.bottomColour)};
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, background);
        getWindow().getDecorView().setBackground(gd);

        loadingView = findViewById(R.id.chatroom_loadingPanel);

        //Sets up the text input box and the listner for the keyboard so it gets rid of the keyboard when
        //clicking off
        textInput = findViewById(R.id.textInput);
        // Input stays disabled until the first message snapshot arrives and hides the loading
        // panel.
        textInput.setEnabled(false);
        textInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    dismissKeyboard(textInput);
                }
            }
        });

        //Set up the options view layout
        optionsView = findViewById(R.id.chatroomOptions);
        optionsView.setVisibility(View.GONE);

        //The button to show the options view
        final ImageButton chatoptions = findViewById(R.id.chatOptions);
        chatoptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionsView.setVisibility(View.VISIBLE);

                ListView memberslist = (ListView) findViewById(R.id.memberlist);
                // The member list is read from the latest chatroom snapshot each time the options
                // open, so it shows the membership at that moment.
                List members = (List) chatroom.get("Members");
                ChatMembersListView adapter = new ChatMembersListView(ChatroomActivity.this, members, accounts);
                memberslist.setAdapter(adapter);
            }
        });

        //The button to hide the options view
        ImageButton closeView = findViewById(R.id.optionsClose);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionsView.setVisibility(View.GONE);
            }
        });

        //The button to leave the chatroom
        leaveButton = findViewById(R.id.leaveButton);
        leaveButton.setVisibility(View.GONE);
        leaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingView.setVisibility(View.VISIBLE);
                List memberslist = (List) chatroom.get("Members");
                // Works on a copy of the member list. The copy then replaces "Members" in the map
                // that is written back.
                List members = new ArrayList(memberslist);

                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                members.remove(user.getUid());

                // Drops any "key" entry before the whole map is written, because setValue replaces
                // the entire chatroom node with this map.
                chatroom.remove("key");
                chatroom.put("Members", members);

                chatroomDatabase.setValue(chatroom);

                // Closes the screen; onDestroy then removes the three listeners.
                onBackPressed();
            }
        });

        //Sets up the access to the relivent Chatroom Tree in the Database
        chatroomDatabase = FirebaseDatabase.getInstance().getReference().child("chatroom").child(chatroomKey);

        //Listner for the chatroom information
        chatroomListner = chatroomDatabase.addValueEventListener(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // The room is gone, for example with its deleted guild, so the screen closes.
                if(dataSnapshot.getValue() == null){
                    finish();
                    return;
                }

                chatroom = (Map) dataSnapshot.getValue();

                // The leave button appears only when "Locked" is absent or false.
                if(chatroom.containsKey("Locked")){
                    if(!(boolean) chatroom.get("Locked")){
                        leaveButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    leaveButton.setVisibility(View.VISIBLE);
                }

                List read = (List) chatroom.get("Read By");
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                List memberslist = (List) chatroom.get("Members");
                List members = new ArrayList(memberslist);
                // List.remove(Object) removes the first element equal to the uid. This keeps the
                // current user out of the recipients and the title.
                members.remove(user.getUid());

                // Cleared before each rebuild so no ids from an earlier snapshot remain.
                notificationids.clear();

                for(int i = 0; i < members.size(); i++){
                    for(Map account : accounts){

                        if(account.get("key").equals(members.get(i))){
                            if(account.containsKey("notificationID")){
                                notificationids.add(account.get("notificationID").toString());
                            }
                        }
                    }
                }

                // With no "Name", the title comes from the first other member. For example, four
                // members including the current user gives that member's Username followed by " +
                // 2". Once every other member has left, the title stays as it was.
                if(!chatroom.containsKey("Name")){
                    if(accounts.size() > 0 && members.size() > 0){
                        for(Map account : accounts){
                            if(account.get("key").equals(members.get(0))){
                                if(members.size() > 1){
                                    title.setText(String.format("%s + %d",account.get("Username").toString(),(members.size() - 1)));
                                } else {
                                    title.setText(account.get("Username").toString());
                                }
                            }
                        }
                    }
                } else {
                    title.setText(chatroom.get("Name").toString());
                }

                // Adds this user to "Read By" once. The write fires this listener again, but the
                // uid is then present, so the writing stops there.
                if(!read.contains(user.getUid())){
                    read.add(user.getUid());

                    Map map = new HashMap<>();
                    map.putAll(chatroom);

                    map.put("Read By",read);

                    chatroomDatabase.setValue(map);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        //Sets up the access to the relivent Message Tree(s) in the Database
        messageDatabase = FirebaseDatabase.getInstance().getReference().child("messages");

        //Lisner for the Message Tree(s)
        queryMessages = messageDatabase.orderByChild("Chatroom").equalTo(chatroomKey);
        messageListner = queryMessages.addValueEventListener(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A value listener delivers every matching message on each change, so the list is
                // rebuilt rather than appended to.
                list.clear();

                // All children share the same "Chatroom" value, so the query orders them by key.
                // Push keys are time-ordered, so messages come out oldest first.
                for(DataSnapshot childDataSnapshot : dataSnapshot.getChildren()){

                    Map message = (Map) childDataSnapshot.getValue();
                    list.add(message);

                }

                loadingView.setVisibility(View.GONE);
                textInput.setEnabled(true);

                //Refresh the list of messages
                refreshList();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                loadingView.setVisibility(View.GONE);
            }
        });

        //Listener for the Account Database Tree
        accountDatabase = FirebaseDatabase.getInstance().getReference().child("account");
        accountListner = accountDatabase.addValueEventListener(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                accounts.clear();

                for(DataSnapshot childDataSnapshot : dataSnapshot.getChildren()){

                    Map map = (Map) childDataSnapshot.getValue();
                    // Stores the account's database key inside its map so member and sender uids
                    // can be matched against "key".
                    map.put("key",childDataSnapshot.getKey());

                    accounts.add(map);

                }

                // Repeats the recipient and title rebuild from the chatroom listener, because
                // either snapshot may arrive later than the other. Before the chatroom's first
                // snapshot there is nothing to rebuild; its listener does it when it comes.
                if(chatroom == null){
                    refreshList();
                    return;
                }
                List memberslist = (List) chatroom.get("Members");
                List members = new ArrayList(memberslist);

                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                members.remove(user.getUid());

                notificationids.clear();

                for(int i = 0; i < members.size(); i++){
                    for(Map account : accounts){

                        if(account.get("key").equals(members.get(i))){
                            if(account.containsKey("notificationID")){
                                notificationids.add(account.get("notificationID").toString());
                            }
                        }
                    }
                }

                if(!chatroom.containsKey("Name")){
                    if(accounts.size() > 0 && members.size() > 0){
                        for(Map account : accounts){
                            if(account.get("key").equals(members.get(0))){
                                if(members.size() > 1){
                                    title.setText(String.format("%s + %d",account.get("Username").toString(),(members.size() - 1)));
                                } else {
                                    title.setText(account.get("Username").toString());
                                }
                            }
                        }
                    }
                } else {
                    title.setText(chatroom.get("Name").toString());
                }

                // Redraws so sender names pick up the new account data.
                refreshList();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                loadingView.setVisibility(View.GONE);
            }
        });

        //Adpter for the main list
        listview = findViewById(R.id.list);
        ChatroomListView adapter = new ChatroomListView(this, list, accounts);
        listview.setAdapter(adapter);
        // The list is still empty here. Messages fill it later and refreshList scrolls again.
        listview.setSelection(list.size()-1);

        //Send button for the chat box
        ImageButton send = findViewById(R.id.sendButton);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismissKeyboard(textInput);

                // Empty input sends nothing, but the keyboard is still dismissed.
                if(textInput.getText().length() > 0){

                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                    Map message = new HashMap();
                    message.put("Message", textInput.getText().toString());
                    message.put("Sent By", user.getUid());
                    // The date is stored in Unix seconds. For example, 1,700,000,000,123 ms
                    // becomes 1,700,000,000.
                    message.put("Date", (System.currentTimeMillis()/1000L));
                    message.put("Chatroom", chatroomKey);

                    List read = new ArrayList();
                    read.add(user.getUid());

                    Map cmap = new HashMap<>();
                    // The chatroom copy gets the new date and last message. Its read list is reset
                    // to only the sender, so other members see the room as unread.
                    cmap.putAll(chatroom);

                    cmap.put("Date", (System.currentTimeMillis()/1000L));
                    cmap.put("Read By",read);
                    cmap.put("Last Message", textInput.getText().toString());

                    // push() creates a unique, time-ordered key, which gives the message order
                    // used by the query.
                    messageDatabase.push().setValue(message);
                    chatroomDatabase.setValue(cmap);

                    try {
                        //Builds the notification so user text can't break or alter the JSON
                        JSONObject notification = new JSONObject();
                        // String.valueOf turns a null display name into the text "null" instead of
                        // failing.
                        notification.put("headings", new JSONObject().put("en", String.valueOf(user.getDisplayName())));
                        notification.put("contents", new JSONObject().put("en", String.valueOf(message.get("Message"))));
                        notification.put("content_available", true);
                        notification.put("ios_badgeType", "Increase");
                        notification.put("ios_badgeCount", 1);
                        // The current user's own id is never gathered into this list, so the
                        // sender gets no notification.
                        notification.put("include_player_ids", new JSONArray(notificationids));
                        OneSignal.postNotification(notification, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Cleared only after the text has been copied into both writes and the
                    // notification.
                    textInput.setText("");
                }
            }
        });
    }

    //Rebuilds the message list and scrolls to the last message
    public void refreshList(){

        ChatroomListView adapter = new ChatroomListView(this, list, accounts);
        listview.setAdapter(adapter);
        listview.invalidate();
        // Scrolls to index size-1, which is the newest message given push-key order.
        listview.setSelection(list.size()-1);
    }

    //Function for hiding the keyboard when clicking off the input box
    private void dismissKeyboard(View v) {
        InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    protected void onDestroy() {
        // All three listeners must be removed here, however the screen closes. Otherwise they keep
        // firing and updating this activity's views after it closes.
        chatroomDatabase.removeEventListener(chatroomListner);
        queryMessages.removeEventListener(messageListner);
        accountDatabase.removeEventListener(accountListner);

        super.onDestroy();
    }
}
