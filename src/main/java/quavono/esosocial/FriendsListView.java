/*
 * Adapter for the friends screen: each row is one account id from the shared list, labelled with
 * the matching account's Username and given buttons by tab type: contact for "Friends", accept and
 * reject for "Pending", reject for "Requested". Button handlers work on the database directly.
 * Contact finds or creates a two-person chatroom, while accept, reject and remove rewrite the
 * Friends, Pending Friends and Requested Friends lists of both accounts. The context must be a
 * FriendsActivity, since handlers cast it to call loadingContact, contact, contactFailed and
 * sendNotifcation. That activity's live account listener picks up each write and rebuilds this
 * adapter.
 */
package quavono.esosocial;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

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

public class FriendsListView extends BaseAdapter{

    private Context mContext;
    /**
     * The activity's shared id list, held by reference, so getCount follows its current size.
     */
    public List objects;
    public List<Map> accounts;
    /**
     * Set at construction; it decides which buttons rows show and which action the reject button
     * performs.
     */
    public String type;
    /**
     * The signed-in user's account map, held by reference; accept, reject and remove update it
     * after each write.
     */
    public Map userAccount;

    public FriendsListView(Context c, List objects, List<Map> accounts, Map userAccount, String type) {
        mContext = c;

        this.objects = objects;
        this.accounts = accounts;
        this.userAccount = userAccount;
        this.type = type;
    }

    // How many items are in the data set represented by this Adapter.
    @Override
    public int getCount() {
        return objects.size();
    }

    // Get the data item associated with the specified position in the data set.
    @Override
    public Object getItem(int position) {
        return null;
    }

    // Get the row id associated with the specified position in the list.
    @Override
    public long getItemId(int position) {
        return 0;
    }

    // Get a View that displays the data at the specified position in the data set.
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // if it's not recycled, initialize some attributes
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View list;
            String object = (String) objects.get(position);
            list = inflater.inflate(R.layout.friend_cell, null);
            final TextView namelabel = list.findViewById(R.id.name);
            final ImageButton contactButton = list.findViewById(R.id.contact);
            // All three buttons start hidden; the type check below shows only the ones the current
            // tab needs.
            contactButton.setVisibility(View.GONE);
            final ImageButton rejectButtpn = list.findViewById(R.id.reject);
            rejectButtpn.setVisibility(View.GONE);
            final ImageButton acceptButton = list.findViewById(R.id.accept);
            acceptButton.setVisibility(View.GONE);

            // Linear search for the account whose key equals this row's id; the handlers capture
            // that account map. If no account matches, the name and handlers are left unset.
            for(final Map account : accounts) {

                if(account.get("key").equals(object)) {
                    namelabel.setText(account.get("Username").toString());
                    contactButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            contact(account);
                        }
                    });
                    acceptButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            accept(account);
                        }
                    });
                    rejectButtpn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The same button does two jobs: on Pending it declines an incoming
                            // request through reject, on Requested it withdraws the user's own
                            // request through remove.
                            if(type.equals("Pending")) {
                                reject(account);
                            } else {
                                remove(account);
                            }
                        }
                    });

                }
            }


            if(type.equals("Friends")) {
                contactButton.setVisibility(View.VISIBLE);
            } else if(type.equals("Pending")) {
                acceptButton.setVisibility(View.VISIBLE);
                rejectButtpn.setVisibility(View.VISIBLE);
            } else if (type.equals("Requested")) {
                rejectButtpn.setVisibility(View.VISIBLE);
            }

            return list;
        } else {
            View list;
            String object = (String) objects.get(position);
            // Recycled row: the listeners set below replace the earlier row's ones, so taps act on
            // this row's account.
            list = convertView;
            final TextView namelabel = list.findViewById(R.id.name);
            final ImageButton contactButton = list.findViewById(R.id.contact);
            // Visibility is reset because the recycled row may still show buttons from before.
            contactButton.setVisibility(View.GONE);
            final ImageButton rejectButtpn = list.findViewById(R.id.reject);
            rejectButtpn.setVisibility(View.GONE);
            final ImageButton acceptButton = list.findViewById(R.id.accept);
            acceptButton.setVisibility(View.GONE);

            for(final Map account : accounts) {

                if(account.get("key").equals(object)) {
                    namelabel.setText(account.get("Username").toString());

                    contactButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            contact(account);
                        }
                    });

                    acceptButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            accept(account);
                        }
                    });
                    rejectButtpn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(type.equals("Pending")) {
                                reject(account);
                            } else {
                                remove(account);
                            }
                        }
                    });
                }
            }

            if(type.equals("Friends")) {
                contactButton.setVisibility(View.VISIBLE);
            } else if(type.equals("Pending")) {
                acceptButton.setVisibility(View.VISIBLE);
                rejectButtpn.setVisibility(View.VISIBLE);
            } else if (type.equals("Requested")) {
                rejectButtpn.setVisibility(View.VISIBLE);
            }

            return list;
        }
    }

    /**
     * Blocks the activity's UI, then reads the whole "chatroom" node once, looking for a direct
     * chat whose Members hold the user's uid and this account's key and which has no Name entry. A
     * match hands its key to FriendsActivity.contact.
     */
    public void contact(Map object) {
        ((FriendsActivity) mContext).loadingContact();

        final Map account = object;

        final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference().child("chatroom");
        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                Boolean chatroomexists = false;

                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                for(DataSnapshot child : dataSnapshot.getChildren()) {
                    Map chatroom = (Map) child.getValue();
                    if(chatroom.containsKey("Members")) {
                        List members = (List) chatroom.get("Members");
                        // The size-two and missing-Name checks keep out group chats that merely
                        // include both users.
                        if(members.contains(user.getUid()) && members.contains(account.get("key").toString())  && !chatroom.containsKey("Name") && members.size()==2) {
                            chatroomexists = true;
                            chatroom.put("key", child.getKey());
                            final String chatroomKey = chatroom.get("key").toString();
                            ((FriendsActivity) mContext).contact(chatroomKey);

                        }
                    }
                }

                // With no match, a chatroom is created with both members, marked read by the user
                // and with an empty last message; the activity is told only after the write
                // completes, or through contactFailed on error.
                if(!chatroomexists) {
                    List members = new ArrayList<>();
                    members.add(user.getUid());
                    members.add(account.get("key").toString());
                    List read = new ArrayList<>();
                    read.add(user.getUid());

                    Map chatroomMap = new HashMap<>();
                    chatroomMap.put("Members", members);
                    chatroomMap.put("Read By", read);
                    chatroomMap.put("Last Message", "");

                    // push().getKey() generates a unique key locally, so the key is known before
                    // the write finishes.
                    final String chatroomKey = mDatabase.push().getKey();
                    mDatabase.child(chatroomKey).setValue(chatroomMap, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if(databaseError != null) {
                                ((FriendsActivity) mContext).contactFailed();
                                return;
                            }
                            ((FriendsActivity) mContext).contact(chatroomKey);
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                ((FriendsActivity) mContext).contactFailed();
            }
        });
    }

    /**
     * Turns an incoming request into a friendship. For example, if user U holds Pending Friends
     * [A, B] and A holds Requested Friends [U], accepting A leaves A with Requested [] and Friends
     * plus U, and U with Pending [B] and Friends plus A.
     */
    public void accept(Map account) {

        // Already accepted by an earlier tap on this row
        if(!((List) userAccount.get("Pending Friends")).contains(account.get("key"))) {
            return;
        }

        // Fresh lists are filled from the maps so the snapshot's lists are not changed in place;
        // each remove drops only the first equal entry.
        List pending = new ArrayList<>();
        List requested = new ArrayList<>();
        List userfriends = new ArrayList<>();
        List friends = new ArrayList<>();

        // Relies on the requester's map holding Requested Friends, which addFriend writes to the
        // sender's own account.
        requested.addAll((List) account.get("Requested Friends"));
        requested.remove(userAccount.get("key"));
        if(account.containsKey("Friends")) {
            friends.addAll((List) account.get("Friends"));
        }
        friends.add(userAccount.get("key"));

        pending.addAll((List) userAccount.get("Pending Friends"));
        pending.remove(account.get("key"));
        if(userAccount.containsKey("Friends")) {
            userfriends.addAll((List) userAccount.get("Friends"));
        }
        userfriends.add(account.get("key"));

        Map newaccount = new HashMap<>();
        newaccount.putAll(account);
        newaccount.put("Requested Friends", requested);
        newaccount.put("Friends", friends);
        // The local "key" tag is removed because the node name already holds the id; the whole map
        // is then written.
        newaccount.remove("key");
        FirebaseDatabase.getInstance().getReference().child("account").child(account.get("key").toString()).setValue(newaccount);

        Map newuseraccount = new HashMap<>();
        newuseraccount.putAll(userAccount);
        newuseraccount.put("Pending Friends", pending);
        newuseraccount.put("Friends", userfriends);
        newuseraccount.remove("key");
        FirebaseDatabase.getInstance().getReference().child("account").child(userAccount.get("key").toString()).setValue(newuseraccount);
        // The cached account is kept current, so a tap on another row before the list refreshes
        // builds on this write instead of undoing it.
        userAccount.putAll(newuseraccount);

        // The requester is notified only if their account stores a notificationID.
        if(account.containsKey("notificationID")) {
            List notificationids = new ArrayList<>();
            notificationids.add(account.get("notificationID").toString());
            ((FriendsActivity) mContext).sendNotifcation(notificationids);
        }

    }

    /**
     * Declines an incoming request: removes the user's uid from the requester's Requested Friends
     * and the requester from the user's Pending Friends, leaves Friends unchanged, then writes
     * both maps and updates the cached account.
     */
    public void reject(Map account) {

        List pending = new ArrayList<>();
        List requested = new ArrayList<>();

        requested.addAll((List) account.get("Requested Friends"));
        requested.remove(userAccount.get("key"));

        pending.addAll((List) userAccount.get("Pending Friends"));
        pending.remove(account.get("key"));

        Map newaccount = new HashMap<>();
        newaccount.putAll(account);
        newaccount.put("Requested Friends", requested);
        newaccount.remove("key");
        FirebaseDatabase.getInstance().getReference().child("account").child(account.get("key").toString()).setValue(newaccount);

        Map newuseraccount = new HashMap<>();
        newuseraccount.putAll(userAccount);
        newuseraccount.put("Pending Friends", pending);
        newuseraccount.remove("key");
        FirebaseDatabase.getInstance().getReference().child("account").child(userAccount.get("key").toString()).setValue(newuseraccount);
        userAccount.putAll(newuseraccount);

    }

    /**
     * Withdraws a request the user sent, the reverse of addFriend: drops the account from the
     * user's Requested Friends and the user's uid from that account's Pending Friends, then writes
     * both maps and updates the cached account.
     */
    public void remove(Map account) {

        List pending = new ArrayList<>();
        List requested = new ArrayList<>();

        requested.addAll((List) userAccount.get("Requested Friends"));
        requested.remove(account.get("key"));

        pending.addAll((List) account.get("Pending Friends"));
        pending.remove(userAccount.get("key"));

        Map newaccount = new HashMap<>();
        newaccount.putAll(account);
        newaccount.put("Pending Friends", pending);
        newaccount.remove("key");
        FirebaseDatabase.getInstance().getReference().child("account").child(account.get("key").toString()).setValue(newaccount);

        Map newuseraccount = new HashMap<>();
        newuseraccount.putAll(userAccount);
        newuseraccount.put("Requested Friends", requested);
        newuseraccount.remove("key");
        FirebaseDatabase.getInstance().getReference().child("account").child(userAccount.get("key").toString()).setValue(newuseraccount);
        userAccount.putAll(newuseraccount);

    }

}
