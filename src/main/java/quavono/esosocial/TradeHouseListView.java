/*
 * Binds trade listings, held as maps, into list rows and handles the row buttons that contact a
 * seller, mark a listing completed or delete it. The type string given at construction sets how
 * getView shows each row: "traders", "completed", or the default market view for any other value.
 * It also names the child of the "tradehouse" node that the complete and delete actions remove
 * from. Whether complete and delete appear depends on the listing's "Lister" matching the
 * signed-in Firebase user's uid. Contacting starts in contact, which may create a chatroom and
 * then hand off to newContact; both report back by casting the context to TradeHouseListActivity.
 */
package quavono.esosocial;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Adapter whose rows are read straight from the objects list by position; mContext must be a
 * TradeHouseListActivity because contact and newContact cast it.
 */
public class TradeHouseListView extends BaseAdapter {
    private Context mContext;
    /**
     * Listing maps; each needs "Item", "Type", numeric "Quantity" and "Price", and "Lister". Rows
     * show a "Date Posted", or "Date Completed" in completed mode. The actions also use "key", and
     * contact uses "Platform" and "Server".
     */
    public List<Map> objects;
    /**
     * Guild maps matched by their "key" against a listing's "Guild" in traders mode; each needs
     * "Name" and may carry "Trader".
     */
    public List<Map> guilds;
    /**
     * Serves as both the display mode and the tradehouse child name used when removing a listing,
     * so complete and delete act on the path this value names.
     */
    public String type;
    /**
     * Written by the date picker callback in completeItem and read later by the confirm button, so
     * it holds the last date picked on any row.
     */
    public String completedDate;

    public TradeHouseListView(Context context, List<Map> objects, List<Map> guilds, String type){
        this.mContext = context;
        this.objects = objects;
        this.guilds = guilds;
        this.type = type;
    }

    @Override
    public int getCount() {
        // Row count follows objects directly; after that list changes, notifyDataSetChanged on
        // this adapter is needed for the rows to match.
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows are read from objects by position instead, so this returns null and getItemId
        // returns 0 for every row.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View list;

        // inflate
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final Map object = objects.get(position);
            // Inflated without a parent, so the root layout parameters in listing_cell are not
            // resolved against the ListView.
            list = inflater.inflate(R.layout.listing_cell, null);

            // Requires a signed-in user: user.getUid() is called below in traders and default
            // modes, and would fail with no current user.
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            String item = object.get("Item").toString();
            String itemtype = object.get("Type").toString();
            // Uses US grouping, so a quantity of 1234567 shows as "1,234,567". The value must be a
            // Number, or format throws.
            String quantity = NumberFormat.getNumberInstance(Locale.US).format(object.get("Quantity"));
            String price = NumberFormat.getNumberInstance(Locale.US).format(object.get("Price"));
            String level = "";
            // When "Level" is present, "ChampPoints" must be too, since this Boolean is unboxed in
            // the check below and a missing value would throw.
            Boolean champoints = false;
            if(object.containsKey("Level")){
                level = object.get("Level").toString();
                champoints = (Boolean) object.get("ChampPoints");
            }
            String description =  "";
            // For a type of "Armour", Level 160 with ChampPoints true gives "CP 160 - Armour" and
            // Level 50 with it false gives "Lvl 50 - Armour". With no Level the description is
            // just the type.
            if(level.equals("")){
                description =  itemtype;
            }else if(champoints){
                description =  String.format("CP %s - %s",level, itemtype);
            }else{
                description =  String.format("Lvl %s - %s",level, itemtype);
            }
            // Colour, trait and enchant are optional and default to empty strings, which select
            // the fallback colour and keep their labels hidden.
            String colour = "";
            if (object.containsKey("Colour")) {
                colour = object.get("Colour").toString();
            }
            String trait = "";
            if (object.containsKey("Trait")) {
                trait = object.get("Trait").toString();
            }
            String enchant = "";
            if (object.containsKey("Enchant")) {
                enchant = object.get("Enchant").toString();
            }
            TextView itemlabel = (TextView) list.findViewById(R.id.item);
            TextView itemdescriptionlabel = (TextView) list.findViewById(R.id.itemdescription);
            TextView quantitylabel = (TextView) list.findViewById(R.id.quantity);
            TextView pricelabel = (TextView) list.findViewById(R.id.price);
            TextView traitlabel = (TextView) list.findViewById(R.id.trait);
            // Trait and enchant labels start hidden and are revealed below only when the listing
            // has a non-empty value.
            traitlabel.setVisibility(View.GONE);
            TextView enchantlabel = (TextView) list.findViewById(R.id.enchant);
            enchantlabel.setVisibility(View.GONE);
            TextView datelabel = (TextView) list.findViewById(R.id.date);
            // Each listener captures this row's object map, so a click acts on the listing shown
            // when the row was bound.
            final ImageButton contact = (ImageButton) list.findViewById(R.id.contact);
            contact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    contact(object);
                }
            });
            View empty = list.findViewById(R.id.emptyview);
            TextView locationlabel = (TextView) list.findViewById(R.id.location);
            ImageButton complete = (ImageButton) list.findViewById(R.id.complete);
            complete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    completeItem(object);
                }
            });
            ImageButton delete = (ImageButton) list.findViewById(R.id.delete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteItem(object);
                }
            });

            itemlabel.setText(String.format("%s",item));
            quantitylabel.setText(String.format("Quantity: %s",quantity));
            pricelabel.setText(String.format("Price: %s g",price));
            itemdescriptionlabel.setText(description);
            if(trait.length() > 0){
                traitlabel.setVisibility(View.VISIBLE);
                traitlabel.setText(String.format("Trait: %s",trait));
            }
            if(enchant.length() > 0){
                enchantlabel.setVisibility(View.VISIBLE);
                enchantlabel.setText(String.format("Enchant: %s",enchant));
            }
            // The colour name picks a fixed text colour; any other name, or a missing Colour,
            // falls back to #FFFFFF.
            if (colour.equals("Gold")) {
                itemlabel.setTextColor(Color.parseColor("#D2A20D"));
            } else if (colour.equals("Purple")) {
                itemlabel.setTextColor(Color.parseColor("#B229F7"));
            } else if (colour.equals("Blue")) {
                itemlabel.setTextColor(Color.parseColor("#4880FF"));
            } else if (colour.equals("Green")) {
                itemlabel.setTextColor(Color.parseColor("#1DDC77"));
            }else{
                itemlabel.setTextColor(Color.parseColor("#FFFFFF"));
            }

            // Traders mode shows the guild location and hides contact and the empty spacer.
            // Complete and delete appear only on the user's own listings.
            if(type.equals("traders")){
                for(Map guild : guilds){
                    // A guild map without "key" throws on this equals call. When no guild matches,
                    // the location label is not set in this loop.
                    if(guild.get("key").equals(object.get("Guild"))){
                        // A guild without "Trader" reads "Guild: Alpha Trader:N/A"; with Trader
                        // "Market" it reads "Guild: Alpha Trader: Market".
                        String location = String.format("Guild: %s Trader:N/A",guild.get("Name").toString());
                        if(guild.containsKey("Trader")){
                            location = String.format("Guild: %s Trader: %s",guild.get("Name").toString(),guild.get("Trader").toString());
                        }
                        locationlabel.setText(location);
                        locationlabel.setVisibility(View.VISIBLE);
                    }
                }
                String date = object.get("Date Posted").toString();
                datelabel.setText(String.format("Posted On: %s",date));
                contact.setVisibility(View.GONE);
                empty.setVisibility(View.GONE);
                if(object.get("Lister").toString().equals(user.getUid())){
                    complete.setVisibility(View.VISIBLE);
                    delete.setVisibility(View.VISIBLE);
                }else{
                    complete.setVisibility(View.GONE);
                    delete.setVisibility(View.GONE);
                }
            }else if(type.equals("completed")){
                locationlabel.setVisibility(View.GONE);
                contact.setVisibility(View.GONE);
                complete.setVisibility(View.GONE);
                delete.setVisibility(View.GONE);
                String date = object.get("Date Completed").toString();
                datelabel.setText(String.format("Completed On: %s",date));
            }else{
                // The seller is matched by uid, so the current user's own listings never offer a
                // contact button here.
                if(object.get("Lister").toString().equals(user.getUid())){
                    locationlabel.setVisibility(View.GONE);
                    contact.setVisibility(View.GONE);
                    empty.setVisibility(View.GONE);
                    complete.setVisibility(View.VISIBLE);
                    delete.setVisibility(View.VISIBLE);
                    String date = object.get("Date Posted").toString();
                    datelabel.setText(String.format("Posted On: %s",date));
                }else{
                    locationlabel.setVisibility(View.GONE);
                    contact.setVisibility(View.VISIBLE);
                    empty.setVisibility(View.VISIBLE);
                    complete.setVisibility(View.GONE);
                    delete.setVisibility(View.GONE);
                    String date = object.get("Date Posted").toString();
                    datelabel.setText(String.format("Posted On: %s",date));
                }
            }

        } else {

            final Map object = objects.get(position);
            // Reused row: the same binding as above runs on the existing view, and the explicit
            // visibility calls keep the previous position's state from showing through.
            list =  convertView;
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            String item = object.get("Item").toString();
            String itemtype = object.get("Type").toString();
            String quantity = NumberFormat.getNumberInstance(Locale.US).format(object.get("Quantity"));
            String price = NumberFormat.getNumberInstance(Locale.US).format(object.get("Price"));
            String level = "";
            Boolean champoints = false;
            if(object.containsKey("Level")){
                level = object.get("Level").toString();
                champoints = (Boolean) object.get("ChampPoints");
            }
            String description =  "";
            if(level.equals("")){
                description =  itemtype;
            }else if(champoints){
                description =  String.format("CP %s - %s",level, itemtype);
            }else{
                description =  String.format("Lvl %s - %s",level, itemtype);
            }
            String colour = "";
            if (object.containsKey("Colour")) {
                colour = object.get("Colour").toString();
            }
            String trait = "";
            if (object.containsKey("Trait")) {
                trait = object.get("Trait").toString();
            }
            String enchant = "";
            if (object.containsKey("Enchant")) {
                enchant = object.get("Enchant").toString();
            }
            TextView itemlabel = (TextView) list.findViewById(R.id.item);
            TextView itemdescriptionlabel = (TextView) list.findViewById(R.id.itemdescription);
            TextView quantitylabel = (TextView) list.findViewById(R.id.quantity);
            TextView pricelabel = (TextView) list.findViewById(R.id.price);
            TextView traitlabel = (TextView) list.findViewById(R.id.trait);
            // Reset to hidden on each bind, since a reused view may still show the previous
            // listing's trait or enchant.
            traitlabel.setVisibility(View.GONE);
            TextView enchantlabel = (TextView) list.findViewById(R.id.enchant);
            enchantlabel.setVisibility(View.GONE);
            TextView datelabel = (TextView) list.findViewById(R.id.date);
            final ImageButton contact = (ImageButton) list.findViewById(R.id.contact);
            // A new listener replaces the one set when this view showed another position, so the
            // click reaches this position's map.
            contact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    contact(object);
                }
            });
            View empty = list.findViewById(R.id.emptyview);
            TextView locationlabel = (TextView) list.findViewById(R.id.location);
            ImageButton complete = (ImageButton) list.findViewById(R.id.complete);
            complete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    completeItem(object);
                }
            });
            ImageButton delete = (ImageButton) list.findViewById(R.id.delete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteItem(object);
                }
            });

            itemlabel.setText(String.format("%s",item));
            quantitylabel.setText(String.format("Quantity: %s",quantity));
            pricelabel.setText(String.format("Price: %s g",price));
            itemdescriptionlabel.setText(description);
            if(trait.length() > 0){
                traitlabel.setVisibility(View.VISIBLE);
                traitlabel.setText(String.format("Trait: %s",trait));
            }
            if(enchant.length() > 0){
                enchantlabel.setVisibility(View.VISIBLE);
                enchantlabel.setText(String.format("Enchant: %s",enchant));
            }
            if (colour.equals("Gold")) {
                itemlabel.setTextColor(Color.parseColor("#D2A20D"));
            } else if (colour.equals("Purple")) {
                itemlabel.setTextColor(Color.parseColor("#B229F7"));
            } else if (colour.equals("Blue")) {
                itemlabel.setTextColor(Color.parseColor("#4880FF"));
            } else if (colour.equals("Green")) {
                itemlabel.setTextColor(Color.parseColor("#1DDC77"));
            }else{
                itemlabel.setTextColor(Color.parseColor("#FFFFFF"));
            }

            if(type.equals("traders")){
                for(Map guild : guilds){
                    // Same guild match as in the inflate branch; a guild map with no "key" throws
                    // here.
                    if(guild.get("key").equals(object.get("Guild"))){
                        String location = String.format("Guild: %s Trader:N/A",guild.get("Name").toString());
                        if(guild.containsKey("Trader")){
                            location = String.format("Guild: %s Trader: %s",guild.get("Name").toString(),guild.get("Trader").toString());
                        }
                        locationlabel.setText(location);
                        locationlabel.setVisibility(View.VISIBLE);
                    }
                }
                String date = object.get("Date Posted").toString();
                datelabel.setText(String.format("Posted On: %s",date));
                contact.setVisibility(View.GONE);
                empty.setVisibility(View.GONE);
                if(object.get("Lister").toString().equals(user.getUid())){
                    complete.setVisibility(View.VISIBLE);
                    delete.setVisibility(View.VISIBLE);
                }else{
                    complete.setVisibility(View.GONE);
                    delete.setVisibility(View.GONE);
                }
            }else if(type.equals("completed")){
                locationlabel.setVisibility(View.GONE);
                contact.setVisibility(View.GONE);
                empty.setVisibility(View.GONE);
                complete.setVisibility(View.GONE);
                delete.setVisibility(View.GONE);
                String date = object.get("Date Completed").toString();
                datelabel.setText(String.format("Completed On: %s",date));
            }else{
                if(object.get("Lister").toString().equals(user.getUid())){
                    locationlabel.setVisibility(View.GONE);
                    contact.setVisibility(View.GONE);
                    empty.setVisibility(View.GONE);
                    complete.setVisibility(View.VISIBLE);
                    delete.setVisibility(View.VISIBLE);
                    String date = object.get("Date Posted").toString();
                    datelabel.setText(String.format("Posted On: %s",date));
                }else{
                    locationlabel.setVisibility(View.GONE);
                    contact.setVisibility(View.VISIBLE);
                    empty.setVisibility(View.VISIBLE);
                    complete.setVisibility(View.GONE);
                    delete.setVisibility(View.GONE);
                    String date = object.get("Date Posted").toString();
                    datelabel.setText(String.format("Posted On: %s",date));
                }
            }

        }

        return list;
    }

    /**
     * Looks for an existing private chat with the seller before sending a greeting, so repeated
     * taps reuse one chatroom instead of creating new ones.
     */
    public void contact(Map object){
        ((TradeHouseListActivity)mContext).loadingContact();
        final Map item = object;
        final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference().child("chatroom");
        // Reads the whole "chatroom" node once and scans it on the device. The loop does not stop
        // at a match, so each matching room is handled.
        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Boolean chatroomexists = false;
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    final Map chatroom = (Map) ds.getValue();
                    if (chatroom.containsKey("Members")) {
                        List members = (List) chatroom.get("Members");
                        if (members.contains(user.getUid()) && members.contains(item.get("Lister").toString())) {
                            // A direct chat is an unnamed room with exactly two members, the
                            // current user and the lister. Named or larger rooms that include both
                            // are skipped.
                            if (!chatroom.containsKey("Name") && members.size() == 2) {
                                // The push key is stored in the map so it can go into the message
                                // and name the node to rewrite. It is removed before that write.
                                chatroom.put("key", ds.getKey());
                                chatroomexists = true;
                                // Platform "PC", Server "EU", Item "Sword" and Price 25000 give a
                                // greeting naming the PC EU server and ending "Sword\nPrice:
                                // 25,000".
                                final String itemString = String.format("Hello\nI would like to discuss your listing on the %s %s server.\n\n%s\nPrice: %s",
                                        item.get("Platform").toString(), item.get("Server").toString(), item.get("Item").toString(),
                                        NumberFormat.getNumberInstance(Locale.US).format(item.get("Price")));
                                // When the last message already equals this greeting, nothing is
                                // sent, and the activity just opens the room with false and empty
                                // strings.
                                if (!chatroom.get("Last Message").toString().equals(itemString)) {
                                    // The message holds the text, the sender's uid, the send time
                                    // in whole seconds, the chatroom key and the listing key.
                                    final Map message = new HashMap();
                                    message.put("Message", itemString);
                                    message.put("Sent By", user.getUid());
                                    message.put("Date", System.currentTimeMillis() / 1000L);
                                    message.put("Chatroom", chatroom.get("key").toString());
                                    message.put("Item", item.get("key").toString());
                                    List read = new ArrayList();
                                    read.add(user.getUid());
                                    Map chatroomMap = new HashMap();
                                    // Copies the stored room, then overwrites Date, Read By (only
                                    // the sender) and Last Message before writing the room back
                                    // whole.
                                    chatroomMap.putAll(chatroom);
                                    chatroomMap.put("Date", System.currentTimeMillis() / 1000L);
                                    chatroomMap.put("Read By", read);
                                    chatroomMap.put("Last Message", itemString);
                                    chatroomMap.remove("key");
                                    final Map chatroomObject = chatroomMap;
                                    final String chatroomKey = chatroom.get("key").toString();
                                    // The message is pushed first. The room is rewritten only in
                                    // that push's completion callback, and the activity is called
                                    // only after the room write completes.
                                    FirebaseDatabase.getInstance().getReference().child("messages").push().setValue(message, new DatabaseReference.CompletionListener(){
                                        @Override
                                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                            mDatabase.child(chatroomKey).setValue(chatroomObject, new DatabaseReference.CompletionListener() {
                                                @Override
                                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                    ((TradeHouseListActivity)mContext).contact(chatroomKey,true,user.getDisplayName(),itemString,item.get("Lister").toString());
                                                }
                                            });
                                        }
                                    });
                                }else{
                                    String chatroomKey = chatroom.get("key").toString();
                                    ((TradeHouseListActivity)mContext).contact(chatroomKey,false,"","","");
                                }
                            }
                        }
                    }
                }
                // When no direct room is found, creates one with both members, the sender marked
                // as read and an empty last message. newContact then searches again to find it by
                // key and send the greeting.
                if(!chatroomexists){
                    List members = new ArrayList();
                    members.add(user.getUid());
                    members.add(item.get("Lister").toString());
                    List read = new ArrayList();
                    read.add(user.getUid());
                    Map chatroomMap = new HashMap();
                    chatroomMap.put("Members", members);
                    chatroomMap.put("Read By", read);
                    chatroomMap.put("Last Message", "");
                    mDatabase.push().setValue(chatroomMap, new DatabaseReference.CompletionListener(){
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            newContact(item);
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read does nothing further, so the activity gets no contact call
                // after loadingContact.
                return;
            }
        });

    }

    /**
     * Second pass after contact created a room: finds the direct room by its members and sends the
     * greeting. It does not check the last message and never creates a room.
     */
    public void newContact(Map object){
        final Map item = object;
        final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference().child("chatroom");
        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    final Map chatroom = (Map) ds.getValue();
                    if (chatroom.containsKey("Members")) {
                        List members = (List) chatroom.get("Members");
                        if (members.contains(user.getUid()) && members.contains(item.get("Lister").toString())) {
                            // Same direct-room test as in contact; if two such rooms with this
                            // seller exist, each one gets the greeting.
                            if (!chatroom.containsKey("Name") && members.size() == 2) {
                                chatroom.put("key", ds.getKey());
                                final String itemString = String.format("Hello\nI would like to discuss your listing on the %s %s server.\n\n%s\nPrice: %s",
                                        item.get("Platform").toString(), item.get("Server").toString(), item.get("Item").toString(),
                                        NumberFormat.getNumberInstance(Locale.US).format(item.get("Price")));
                                final Map message = new HashMap();
                                message.put("Message", itemString);
                                message.put("Sent By", user.getUid());
                                message.put("Date", System.currentTimeMillis() / 1000L);
                                message.put("Chatroom", chatroom.get("key").toString());
                                message.put("Item", item.get("key").toString());
                                List read = new ArrayList();
                                read.add(user.getUid());
                                Map chatroomMap = new HashMap();
                                chatroomMap.putAll(chatroom);
                                chatroomMap.put("Date", System.currentTimeMillis() / 1000L);
                                chatroomMap.put("Read By", read);
                                chatroomMap.put("Last Message", itemString);
                                chatroomMap.remove("key");
                                final Map chatroomObject = chatroomMap;
                                final String chatroomKey = chatroom.get("key").toString();
                                FirebaseDatabase.getInstance().getReference().child("messages").push().setValue(message, new DatabaseReference.CompletionListener(){
                                    @Override
                                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                        mDatabase.child(chatroomKey).setValue(chatroomObject, new DatabaseReference.CompletionListener() {
                                            @Override
                                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                ((TradeHouseListActivity)mContext).contact(chatroomKey,true,user.getDisplayName(),itemString,item.get("Lister").toString());
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                return;
            }
        });

    }

    /**
     * Asks for the completion date, confirms it, then moves the listing from the current type's
     * node to "tradehouse/completed".
     */
    public void completeItem(final Map object){
        final Map item = object;
        // The dd/MM/yy pattern both formats the picked date and parses "Date Posted", so posted
        // dates must use it for the lower bound to apply.
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
        Calendar newCalendar = Calendar.getInstance();
        newCalendar.add(Calendar.YEAR, 0);
        // The picker opens on the current year, month and day taken from newCalendar.
        DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Only year, month and day come from the picker, and the formatter drops the time.
                // monthOfYear is zero-based, so a value of 2 formats as "03" in MM.
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                // Stored in the field rather than a local because the confirm button below reads
                // it; a later pick on another row overwrites it.
                completedDate = dateFormatter.format(newDate.getTime());

                AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
                alertDialog.setTitle("Please confirm the listing was completed on:");
                alertDialog.setMessage(completedDate);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Complete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The removal and the later push are separate writes, and the push does
                        // not wait for the removal to finish.
                        FirebaseDatabase.getInstance().getReference().child("tradehouse").child(type).child(item.get("key").toString()).removeValue();
                        // Changes the same map held in objects, so the adapter's row data also
                        // loses its key and posted date. The pushed copy gets a new key under
                        // completed.
                        item.remove("Date Posted");
                        item.remove("key");
                        item.put("Date Completed", completedDate);
                        FirebaseDatabase.getInstance().getReference().child("tradehouse").child("completed").push().setValue(item);
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }

        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
        // If "Date Posted" is missing or not in dd/MM/yy, the exception is swallowed and minDate
        // stays the current time. With the max also at now, only today can be picked.
        Date minDate = new Date();
        try {
            minDate = dateFormatter.parse(object.get("Date Posted").toString());
        }catch(Exception e){}
        // The max is now, so a completion cannot be dated in the future; the min is the parsed
        // posted date at midnight.
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        datePickerDialog.getDatePicker().setMinDate(minDate.getTime());
        datePickerDialog.show();

    }

    /**
     * Confirms, then removes the listing's node under tradehouse/<type>; this adapter's objects
     * list is not changed here.
     */
    public void deleteItem(final Map object){
        AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
        alertDialog.setTitle("Confirm Delete");
        alertDialog.setMessage("Are you sure you want to delete this listing?");
        // Delete sits on the neutral button; AlertDialog dismisses itself after any button click,
        // so no explicit dismiss is needed here.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Reads the listing's "key", so a map whose key was removed, as completeItem does,
                // would throw here.
                FirebaseDatabase.getInstance().getReference().child("tradehouse").child(type).child(object.get("key").toString()).removeValue();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        alertDialog.show();

    }

}
