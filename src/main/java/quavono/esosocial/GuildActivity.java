/*
 * Shows one guild from the "guild" database node named by the Key extra, and links out to its
 * members, noticeboard, chatroom and settings. onCreate attaches a value listener, wires the
 * buttons and stores each snapshot in guild, redrawing the labels from it. onDestroy detaches that
 * listener. Handlers that read guild return early until the first snapshot arrives. The guild
 * master's menu offers edit, pending members, campaigns and delete. Other users get leave, which
 * rewrites the guild's Members list and drops their id from the linked noticeboard and chatroom.
 */
package quavono.esosocial;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GuildActivity extends AppCompatActivity {

    /**
     * Covers the screen until the first snapshot arrives, and is shown again while a delete or
     * leave is being sent.
     */
    private RelativeLayout loadingView;
    private DatabaseReference guildDatabase;
    public String guildkey;
    public TextView guildName;
    public TextView guildLocation;
    public TextView guildTrader;
    public TextView guildMessage;
    /**
     * Latest guild snapshot as a map; it stays null until the first onDataChange, which the button
     * handlers check.
     */
    public Map guild;
    private ValueEventListener guildListener;
    public Button membersButton;
    /**
     * Signed-in user, read once in onCreate; its uid decides whether the user is guild master and
     * which ids are removed on leave.
     */
    public FirebaseUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Full screen without title, set before super.onCreate
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // A window feature must be requested before content is added, so this has to come before
        // setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Changing Background Colour
        setContentView(R.layout.activity_guild);
        // Two theme colours that become a top-to-bottom gradient used as the whole window's
        // background.
        int[] background = {ContextCompat.getColor(this, R.color.topColour), ContextCompat.getColor(this, R.color.bottomColour)};
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, background);
        getWindow().getDecorView().setBackground(gd);

        super.onCreate(savedInstanceState);

        loadingView = findViewById(R.id.guild_loadingPanel);

        user = FirebaseAuth.getInstance().getCurrentUser();

        guildName = findViewById(R.id.guildName);
        guildLocation = findViewById(R.id.guildLocation);
        guildTrader = findViewById(R.id.guildTrader);
        guildMessage = findViewById(R.id.guildMessage);
        membersButton = findViewById(R.id.members_button);
        membersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // The members screen needs only the guild key, so this button works even before
                // the guild has loaded.
                intent = new Intent(GuildActivity.this, GuildMembersActivity.class)
                        .putExtra("Key", guildkey)
                        .putExtra("Type", "Members");
                startActivity(intent);
            }
        });

        // The Key extra from the launching intent picks which child of "guild" this screen
        // watches.
        guildkey = getIntent().getStringExtra("Key");
        guildDatabase = FirebaseDatabase.getInstance().getReference().child("guild").child(guildkey);

        // Kept in a field so onDestroy can detach it. Each change refreshes every label and
        // hides the loading panel.
        this.guildListener = guildDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The guild master deleted the guild, so the screen closes.
                if (dataSnapshot.getValue() == null) {
                    finish();
                    return;
                }
                // Hidden on every update, not only the first, so a later snapshot also clears the
                // panel left visible by a delete or leave.
                loadingView.setVisibility(View.GONE);
                guild = (Map) dataSnapshot.getValue();
                // Name, Platform, Server and Members are read without checks, so every guild node
                // needs them; Noticeboard, Chatroom and GuildMaster are read the same way by the
                // handlers below.
                guildName.setText(guild.get("Name").toString());

                String location = String.format("Platform: %s  Server: %s",
                                                guild.get("Platform").toString(),
                                                guild.get("Server").toString());

                guildLocation.setText(location);

                if (guild.containsKey("Trader")){
                    String trader = String.format("Guild Trader: %s",
                                                guild.get("Trader").toString());

                    guildTrader.setText(trader);
                } else {
                    // Reset each time so that a trader removed from the database also disappears
                    // from the label on the next update.
                    guildTrader.setText("Guild Trader:");
                }

                if (guild.containsKey("Message")){
                    guildMessage.setText(guild.get("Message").toString());
                } else {
                    // Cleared for the same reason as the trader label, so an old message does not
                    // linger.
                    guildMessage.setText("");
                }


                // Guild members are maps whose "key" holds a uid, as leaveGuild relies on;
                // Locale.ENGLISH keeps the count in Western digits.
                List<Map> members = (List) guild.get("Members");
                membersButton.setText(String.format(Locale.ENGLISH, "Members (%d)", members.size()));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        final ImageButton settingsButton = findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until the guild's first snapshot comes there is nothing to open.
                if (guild == null){
                    return;
                }
                options(v);
            }
        });

        Button noticeboardButton = findViewById(R.id.noticeboard_button);
        noticeboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until the guild's first snapshot comes there is nothing to open.
                if (guild == null){
                    return;
                }
                Intent intent;
                intent = new Intent(GuildActivity.this, NoticeboardActivity.class)
                        .putExtra("Key", guild.get("Noticeboard").toString())
                        .putExtra("Name", "");
                startActivity(intent);
            }
        });

        Button chatroomButton = findViewById(R.id.chatroom_button);
        chatroomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until the guild's first snapshot comes there is nothing to open.
                if (guild == null){
                    return;
                }
                Intent intent;
                intent = new Intent(GuildActivity.this, ChatroomActivity.class)
                        .putExtra("Key", guild.get("Chatroom").toString())
                        .putExtra("Name", "");
                startActivity(intent);
            }
        });

        Button campaignButton = findViewById(R.id.campaigns_button);
        campaignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ***** LOCKED FEATURE *****
                final AlertDialog alertDialog = new AlertDialog.Builder(GuildActivity.this).create();
                alertDialog.setTitle("Feature Locked");
                alertDialog.setMessage("This feature is currently locked for testing");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }});
                alertDialog.show();
            }
        });
    }

    /**
     * Builds the settings popup anchored at v. It reads guild and user without null checks, so it
     * relies on the settings button calling it only after the guild has loaded.
     */
    public void options(View v){
        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenuInflater().inflate(R.menu.guildoptions_menu, popup.getMenu());

        final MenuItem editGuild = popup.getMenu().findItem(R.id.action_editguild);
        final MenuItem pendingMembers = popup.getMenu().findItem(R.id.action_pendingmembers);
        final MenuItem campaignsGuild = popup.getMenu().findItem(R.id.action_campaigns);
        final MenuItem deleteGuild = popup.getMenu().findItem(R.id.action_deleteguild);
        final MenuItem leaveGuild = popup.getMenu().findItem(R.id.action_leaveguild);

        // GuildMaster holds a uid. Of the five items found above, the master sees all but leave,
        // and everyone else sees only leave.
        if (guild.get("GuildMaster").equals(user.getUid())){
            leaveGuild.setVisible(false);
        } else {
            editGuild.setVisible(false);
            pendingMembers.setVisible(false);
            campaignsGuild.setVisible(false);
            deleteGuild.setVisible(false);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent;
                // Returning true marks the click as handled; an item matching none of the five
                // references falls through to false.
                boolean clicked = true;

                // Items are matched against the references taken from this same inflated menu, so
                // each branch answers exactly one entry.
                if (item.equals(editGuild)){
                    intent = new Intent(GuildActivity.this, GuildEditActivity.class)
                            .putExtra("Key", guildkey);
                    startActivity(intent);
                } else if (item.equals(pendingMembers)){
                    intent = new Intent(GuildActivity.this, GuildMembersActivity.class)
                            .putExtra("Key", guildkey)
                            .putExtra("Type", "Pending Members");
                    startActivity(intent);
                } else if (item.equals(campaignsGuild)){
                    intent = new Intent(GuildActivity.this, ChatroomActivity.class)
                            .putExtra("Key", guildkey);
                    // ***** LOCKED FEATURE *****
                    final AlertDialog alertDialog = new AlertDialog.Builder(GuildActivity.this).create();
                    alertDialog.setTitle("Feature Locked");
                    alertDialog.setMessage("This feature is currently locked for testing");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }});
                    alertDialog.show();
                } else if (item.equals(deleteGuild)){
                    deleteGuild();
                } else if (item.equals(leaveGuild)){
                    leaveGuild();
                } else {
                    clicked = false;
                }

                return clicked;
            }
        });

        popup.show();
    }

    /**
     * Asks for confirmation, then removes the guild's noticeboard and chatroom nodes and the guild
     * node itself.
     */
    public void deleteGuild(){
        final AlertDialog alertDialog = new AlertDialog.Builder(GuildActivity.this).create();
        alertDialog.setTitle("Confirm Delete");
        alertDialog.setMessage("Are you sure you want to delete this guild?");
        // The confirm action sits in the neutral button slot under the label Delete, and Cancel
        // sits in the negative slot.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Delete",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        loadingView.setVisibility(View.VISIBLE);
                        // The linked keys come from the in-memory snapshot. Each removeValue is
                        // sent without waiting for or checking its result, so the three deletes
                        // are independent writes.
                        DatabaseReference noticeboardDR = FirebaseDatabase.getInstance().getReference()
                                .child("noticeboard").child(guild.get("Noticeboard").toString());
                        noticeboardDR.removeValue();
                        DatabaseReference chatroomDR = FirebaseDatabase.getInstance().getReference()
                                .child("chatroom").child(guild.get("Chatroom").toString());
                        chatroomDR.removeValue();
                        guildDatabase.removeValue();
                        // Closes the screen; onDestroy detaches the guild listener.
                        onBackPressed();
                    }});
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }});
        alertDialog.show();
    }

    /**
     * Asks for confirmation, then takes the user out of the guild, noticeboard and chatroom member
     * lists and closes the screen.
     */
    public void leaveGuild(){
        final AlertDialog alertDialog = new AlertDialog.Builder(GuildActivity.this).create();
        alertDialog.setTitle("Confirm Leave");
        alertDialog.setMessage("Are you sure you want to leave this guild?");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Leave",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        loadingView.setVisibility(View.VISIBLE);
                        // This list belongs to the guild map itself, so it is pruned in place.
                        // Removing through the iterator avoids the ConcurrentModificationException
                        // that removing inside a for-each loop would raise. Every entry whose
                        // "key" equals the uid is dropped.
                        List<Map> guildmembers = (List) guild.get("Members");
                        Iterator<Map> iterator = guildmembers.iterator();
                        while (iterator.hasNext()){
                            Map member = iterator.next();
                            if (member.get("key").toString().equals(user.getUid())){
                                iterator.remove();
                            }
                        }
                        // A copy of the guild, with the pruned list and without any "key" entry,
                        // becomes the new node. Example: Members [{key: me}, {key: A}] becomes
                        // [{key: A}], and every other field is written back unchanged.
                        Map newGuild = new HashMap();
                        newGuild.putAll(guild);
                        newGuild.put("Members", guildmembers);
                        newGuild.remove("key");

                        // setValue replaces the whole node, so any field changed elsewhere since
                        // this snapshot is overwritten with the snapshot's value.
                        guildDatabase.setValue(newGuild);
                        final DatabaseReference noticeboardDR = FirebaseDatabase.getInstance().getReference()
                                .child("noticeboard").child(guild.get("Noticeboard").toString());
                        // The noticeboard and chatroom are each read once, edited and written back
                        // whole. Their Members lists are pruned with remove(Object), which drops
                        // only the first entry equal to the uid string.
                        noticeboardDR.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // These callbacks can run after this screen has closed, because
                                // onBackPressed below does not wait for the reads.
                                Map noticeboard = (Map) dataSnapshot.getValue();
                                List members = (List) noticeboard.get("Members");
                                members.remove(user.getUid());
                                noticeboard.put("Members", members);
                                noticeboardDR.setValue(noticeboard);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });

                        final DatabaseReference chatroomDR = FirebaseDatabase.getInstance().getReference()
                                .child("chatroom").child(guild.get("Chatroom").toString());
                        chatroomDR.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                Map chatroom = (Map) dataSnapshot.getValue();
                                List members = (List) chatroom.get("Members");
                                members.remove(user.getUid());
                                chatroom.put("Members", members);
                                chatroomDR.setValue(chatroom);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });

                        // Closes the screen at once; the two pending reads and their writes do not
                        // keep it open.
                        onBackPressed();
                    }});
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }});
        alertDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Stops guild updates from reaching this activity's views once it closes, however it
        // closes.
        guildDatabase.removeEventListener(this.guildListener);
        super.onDestroy();
    }
}
