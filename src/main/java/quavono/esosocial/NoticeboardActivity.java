/*
 * Shows one noticeboard's posts and lets a member post to it or leave it, using three Firebase
 * Realtime Database listeners that stay attached while the screen is open. The board listener
 * keeps the board map. It shows the leave, holder and input controls from the Locked and Posting
 * Allowed entries, marks the board read by the user and gathers the other members' notification
 * ids. The account listener repeats that gathering whenever accounts change. The posts listener
 * refills the list shared with the adapter, and sending writes a post, rewrites the board summary
 * and pushes a OneSignal notification to the gathered ids.
 */
package quavono.esosocial;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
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
 * The listeners share state through fields: noticeboard stays null until the first board snapshot,
 * and list and accounts are the same objects that every adapter reads.
 */
public class NoticeboardActivity extends AppCompatActivity{

    /**
     * Posts of this board, cleared and refilled in place on each posts snapshot; refreshList hands
     * this same list to each new adapter.
     */
    public List<Map> list = new ArrayList<>();
    /**
     * Every account map, each tagged with its database key under key; it is used both to name post
     * senders and to look up members' notification ids.
     */
    public List<Map> accounts = new ArrayList<>();
    public ListView listview;
    private LinearLayout inputView;
    public View holderView;
    private DatabaseReference postDatabase;
    private Query queryPosts;
    private DatabaseReference accountDatabase;
    private ValueEventListener postListner,accountListner;
    private RelativeLayout loadingView;
    private TextView title;
    public EditText textInput;
    public ImageButton leaveButton;
    public Map noticeboard;
    private DatabaseReference noticeboardDatabase;
    private ValueEventListener noticeboardListner;
    public String noticeboardKey;
    /**
     * OneSignal player ids of the board's members other than the current user. Both the board and
     * account listeners rebuild it from scratch, and the send button reads it.
     */
    public List notificationids = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Database key of the board, passed in by NoticeboardsActivity; the board path and the
        // posts query below both depend on it.
        noticeboardKey = getIntent().getStringExtra("Key");
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_noticeboard);
        title = (TextView) findViewById(R.id.noticeboard_title);
        title.setText(getIntent().getStringExtra("Name"));

        // Builds a top-to-bottom gradient from the two colour resources and paints it behind the
        // whole window.
        final int[] backgroundColors = {ContextCompat.getColor(this,R.color.topColour), ContextCompat.getColor(this,R.color.bottomColour)};
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, backgroundColors);
        Window window = NoticeboardActivity.this.getWindow();
        View decorView = window.getDecorView();
        decorView.setBackground(gd);

        loadingView = (RelativeLayout) findViewById(R.id.noticeboard_loadingPanel);

        textInput = (EditText)findViewById(R.id.textInput);
        // Typing stays off until the first posts snapshot arrives and enables it.
        textInput.setEnabled(false);
        textInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the soft keyboard whenever the text box loses focus.
                if(hasFocus==false)
                    dismissKeyboard(textInput);
            }
        });

        inputView = (LinearLayout) findViewById(R.id.inputView);
        // The input row appears only once the board lists the user under Posting Allowed;
        // holderView and the leave button likewise start hidden until an unlocked board is seen.
        inputView.setVisibility(View.GONE);

        holderView = findViewById(R.id.holderView);
        holderView.setVisibility(View.GONE);

        leaveButton=(ImageButton)findViewById(R.id.leaveButton);
        leaveButton.setVisibility(View.GONE);
        leaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingView.setVisibility(View.VISIBLE);

                // Works on a copy of Members, so the board map's list is replaced rather than
                // edited. List.remove with a String drops only the first matching id: [A, B, B]
                // with user B gives [A, B].
                List memberslist = (List)noticeboard.get("Members");
                List members = new ArrayList(memberslist);
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                members.remove(user.getUid());

                // Drops any key entry so it is not written to the database along with the rest of
                // the board.
                noticeboard.remove("key");
                noticeboard.put("Members",members);
                // Writes the whole board back with the shortened member list, then leaves the
                // screen without waiting for the write to finish.
                noticeboardDatabase.setValue(noticeboard);
                onBackPressed();
            }
        });

        noticeboardDatabase = FirebaseDatabase.getInstance().getReference().child("noticeboard").child(noticeboardKey);
        noticeboardListner = noticeboardDatabase.addValueEventListener(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                // The board is gone, for example with its deleted guild, so the screen closes.
                if(dataSnapshot.getValue() == null) {
                    finish();
                    return;
                }

                // Kept in a field because the leave button, the account listener and the send
                // button all read the latest board.
                noticeboard = (Map)dataSnapshot.getValue();

                // A board with no Locked entry counts as unlocked; the cast unboxes the stored
                // Boolean.
                if(!noticeboard.containsKey("Locked") || !(boolean) noticeboard.get("Locked")) {
                    leaveButton.setVisibility(View.VISIBLE);
                    holderView.setVisibility(View.VISIBLE);
                }

                List read = (List)noticeboard.get("Read By");
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                List postinglist = (List)noticeboard.get("Posting Allowed");
                // Membership alone does not allow posting; the user's id must also appear in
                // Posting Allowed.
                if(postinglist.contains(user.getUid())) {
                    inputView.setVisibility(View.VISIBLE);
                }


                // The copy of Members minus the user is matched against each account's key. For
                // example, members [A, B, C] seen by B, with A's account holding notificationID n1
                // and C's holding none, gives [n1]. If accounts is still empty here, the account
                // listener fills the ids later.
                List memberslist = (List)noticeboard.get("Members");
                List members = new ArrayList(memberslist);
                members.remove(user.getUid());
                notificationids.clear();

                for (int i=0;i<members.size();i++) {
                    for (Map useraccount : accounts)
                    {
                        if(useraccount.get("key").equals(members.get(i))) {
                            if(useraccount.containsKey("notificationID") ) {
                                    notificationids.add(useraccount.get("notificationID").toString());
                            }
                        }
                    }
                }

                // Replaces the name passed in the intent with the board's current name.
                title.setText(noticeboard.get("Name").toString());


                // Marks the board read by writing a copy with the user appended. The write fires
                // this listener again, but the id is then present, so it does not repeat.
                if (!read.contains(user.getUid())) {
                    read.add(user.getUid());

                    Map noticeboardMap = new HashMap();
                    noticeboardMap.putAll(noticeboard);
                    noticeboardMap.put("Read By",read);

                    noticeboardDatabase.setValue(noticeboardMap);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {

            }
        });

        postDatabase = FirebaseDatabase.getInstance().getReference().child("notices");
        // Matches notices whose Noticeboard child equals this board's key, the same field the send
        // button sets. Firebase returns equal values in key order, and push keys sort by creation
        // time, so posts arrive oldest first.
        queryPosts = postDatabase.orderByChild("Noticeboard").equalTo(noticeboardKey);
        postListner = queryPosts.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                list.clear();

                for (DataSnapshot postSnapshot : dataSnapshot.getChildren())
                {
                    Map post = (Map)postSnapshot.getValue();
                     list.add(post);
                }

                loadingView.setVisibility(View.GONE);
                // Posting becomes possible only once posts have loaded.
                textInput.setEnabled(true);
                refreshList();
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                loadingView.setVisibility(View.GONE);
            }
        });

        accountDatabase = FirebaseDatabase.getInstance().getReference().child("account");
        accountListner = accountDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                accounts.clear();

                for (DataSnapshot accountSnapshot : dataSnapshot.getChildren())
                {
                    Map useraccount = (Map)accountSnapshot.getValue();
                    // Attaches the account's database key, which posts' Sent By values and board
                    // Members are compared against.
                    useraccount.put("key",  accountSnapshot.getKey());
                    accounts.add(useraccount);
                }




                // Until the board's first snapshot comes there is nothing to rebuild; its listener
                // does it then.
                if(noticeboard == null) {
                    refreshList();
                    return;
                }

                // Same notification id rebuild as in the board listener, so the ids stay current
                // whichever snapshot arrives last.
                List memberslist = (List)noticeboard.get("Members");
                List members = new ArrayList(memberslist);
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                members.remove(user.getUid());
                notificationids.clear();

                for (int i=0;i<members.size();i++) {
                    for (Map useraccount : accounts)
                    {
                        if(useraccount.get("key").equals(members.get(i))) {
                            if(useraccount.containsKey("notificationID") ) {
                                notificationids.add(useraccount.get("notificationID").toString());
                            }
                        }
                    }
                }

                title.setText(noticeboard.get("Name").toString());

                refreshList();
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                loadingView.setVisibility(View.GONE);

            }
        });

        listview = (ListView) findViewById(R.id.list);
        NoticeboardListView adapter = new NoticeboardListView(this, list, accounts);
        listview.setAdapter(adapter);
        // Scrolls to the last row so the newest post is in view.
        listview.setSelection(list.size()-1);

        ImageButton send = (ImageButton)findViewById(R.id.sendButton);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissKeyboard(textInput);

                // Empty text sends nothing and leaves the board untouched.
                if(textInput.getText().length() > 0) {
                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                    Map post = new HashMap();
                    post.put("Post",textInput.getText().toString());
                    post.put("Sent By",user.getUid());
                    // Date is stored in whole seconds, so 12,345 ms becomes 12.
                    post.put("Date",(System.currentTimeMillis() / 1000L));
                    // Ties the post to this board so the posts query above picks it up.
                    post.put("Noticeboard",noticeboardKey);

                    List read = new ArrayList();
                    read.add(user.getUid());

                    // Board summary for the list screen. A fresh Date moves the board to the top
                    // there, Read By is reset to just the sender so every other member sees it as
                    // unread, and Last Post holds the new text.
                    Map noticeboardMap = new HashMap();
                    noticeboardMap.putAll(noticeboard);
                    noticeboardMap.put("Date",(System.currentTimeMillis() / 1000L));
                    noticeboardMap.put("Read By",read);
                    noticeboardMap.put("Last Post",textInput.getText().toString());

                    // push creates a new unique child key for the post.
                    postDatabase.push().setValue(post);
                    noticeboardDatabase.setValue(noticeboardMap);

                    // Post a notification
                    try {
                        JSONObject notification = new JSONObject();
                        notification.put("headings", new JSONObject().put("en", noticeboard.get("Name")));
                        notification.put("contents", new JSONObject().put("en", post.get("Post")));
                        notification.put("content_available", true);
                        notification.put("ios_badgeType", "Increase");
                        notification.put("ios_badgeCount", 1);
                        // Targets only the ids the listeners gathered; postNotification is given
                        // no response handler.
                        notification.put("include_player_ids", new JSONArray(notificationids));
                        OneSignal.postNotification(notification, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    textInput.setText("");
                }
            }
        });

    }

    /**
     * Gives a new adapter the current list and accounts, then scrolls to the last post; called
     * after every posts or accounts snapshot.
     */
    public void refreshList()
    {
        NoticeboardListView adapter = new NoticeboardListView(this, list, accounts);
        listview.setAdapter(adapter);
        listview.invalidate();
        listview.setSelection(list.size()-1);

    }

    private void dismissKeyboard(View v)
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard through the given view's window token, with flag 0 adding no extra
        // conditions.
        imm.hideSoftInputFromWindow(v.getWindowToken(),0);
    }

    @Override
    protected void onDestroy()  {
        // Each listener is removed from the same reference or query it was added to, queryPosts
        // rather than postDatabase, so no further callbacks reach the destroyed activity.
        noticeboardDatabase.removeEventListener(noticeboardListner);
        queryPosts.removeEventListener(postListner);
        accountDatabase.removeEventListener(accountListner);
        super.onDestroy();
    }
}
