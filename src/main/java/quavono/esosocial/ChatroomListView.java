/*
 * Binds chat messages to list rows. getView takes the message map at a position, inflates
 * message_cell or reuses a recycled row, and fills one of two bubbles. A message whose "Sent By"
 * equals the signed-in user's uid goes in the userMessageView bubble with no name label. Any other
 * message goes in messageView, labelled with the Username of the account whose "key" matches the
 * sender. A message holding an "Item" key gets white text on a gold background, and every call
 * reads both lists as they stand at that moment.
 */
package quavono.esosocial;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.List;
import java.util.Map;

public class ChatroomListView extends BaseAdapter {
    private Context mContext;

    // Gets the context so it can be used later
    public ChatroomListView(Context c, List<Map> messages, List<Map> accounts) {
        mContext = c;
        objects = messages;
        this.accounts = accounts;
    }

    /**
     * These are the caller's lists themselves, not copies, so each row shows their contents at the
     * time getView runs. objects must not be null, because getCount calls size on it.
     */
    public List<Map> objects = null;
    public List<Map> accounts = null;

    // Total number of things contained within the adapter
    public int getCount() {
        return objects.size();
    }

    // Require for structure, not really used in my code.
    public Object getItem(int position) {
        // Returning null here and 0 from getItemId means lookups by item or id give nothing
        // useful. Rows are bound only by position into objects.
        return null;
    }

    // Require for structure, not really used in my code. Can
    // be used to get the id of an item in the adapter for
    // manual control.
    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View list;

        // A null convertView means there is no row to reuse, so a fresh message_cell is inflated.
        // Its layout defaults stand in for the plain style, which is why the Item check in this
        // branch has no else.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Map object = objects.get(position);

            list = inflater.inflate(R.layout.message_cell, null);

            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            TextView namelabel = list.findViewById(R.id.nameLabel);

            LinearLayout messageView = list.findViewById(R.id.messageView);
            TextView messagelabel = list.findViewById(R.id.messageLabel);

            LinearLayout userMessageView = list.findViewById(R.id.userMessageView);
            TextView usermessagelabel = list.findViewById(R.id.userMessageLabel);

            // Assumes a signed-in user and that every message has "Sent By" and "Message", since
            // toString is called on both without a check.
            if(object.get("Sent By").toString().equals(user.getUid())){
                namelabel.setVisibility(View.GONE);

                messageView.setVisibility(View.GONE);
                messagelabel.setVisibility(View.GONE);

                userMessageView.setVisibility(View.VISIBLE);
                usermessagelabel.setVisibility(View.VISIBLE);
                usermessagelabel.setText(object.get("Message").toString());
            } else {
                String sender = "";

                // Scans every account for every row. If several accounts share the key, the last
                // one wins. With no match, for example before any accounts have loaded, the name
                // label is left empty.
                if(accounts.size() > 0){
                    for(Map account : accounts){
                        if(account.get("key").equals(object.get("Sent By").toString())){
                            sender = account.get("Username").toString();
                        }
                    }
                }

                namelabel.setVisibility(View.VISIBLE);

                messageView.setVisibility(View.VISIBLE);
                messagelabel.setVisibility(View.VISIBLE);

                userMessageView.setVisibility(View.GONE);
                usermessagelabel.setVisibility(View.GONE);

                namelabel.setText(sender);
                messagelabel.setText(object.get("Message").toString());
            }

            // Styles only messageView, so for the user's own messages the gold style lands on a
            // hidden view and has no visible effect.
            if(object.containsKey("Item")){
                messagelabel.setTextColor(ContextCompat.getColor(mContext,R.color.colourWhite));

                messageView.setBackground(ContextCompat.getDrawable(mContext,R.drawable.rounded_rectangle_gold));
            }

        } else {
            // Recycled row: binds the same way as above, just without inflating, and puts back the
            // plain style that an earlier item message may have left.
            Map object = objects.get(position);
            list = convertView;
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            TextView namelabel = list.findViewById(R.id.nameLabel);

            LinearLayout messageView = list.findViewById(R.id.messageView);
            TextView messagelabel = list.findViewById(R.id.messageLabel);

            LinearLayout userMessageView = list.findViewById(R.id.userMessageView);
            TextView usermessagelabel = list.findViewById(R.id.userMessageLabel);

            if(object.get("Sent By").toString().equals(user.getUid())){
                namelabel.setVisibility(View.GONE);

                messageView.setVisibility(View.GONE);
                messagelabel.setVisibility(View.GONE);

                userMessageView.setVisibility(View.VISIBLE);
                usermessagelabel.setVisibility(View.VISIBLE);
                usermessagelabel.setText(object.get("Message").toString());
            } else {
                String sender = "";
                if(accounts.size() > 0){
                    for(Map account : accounts){
                        if(account.get("key").equals(object.get("Sent By").toString())){
                            sender = account.get("Username").toString();
                        }
                    }
                }

                namelabel.setVisibility(View.VISIBLE);

                messageView.setVisibility(View.VISIBLE);
                messagelabel.setVisibility(View.VISIBLE);

                userMessageView.setVisibility(View.GONE);
                usermessagelabel.setVisibility(View.GONE);

                namelabel.setText(sender);
                messagelabel.setText(object.get("Message").toString());
            }

            if(object.containsKey("Item")){
                messagelabel.setTextColor(ContextCompat.getColor(mContext,R.color.colourWhite));

                messageView.setBackground(ContextCompat.getDrawable(mContext,R.drawable.rounded_rectangle_gold));
            } else {
                messagelabel.setTextColor(ContextCompat.getColor(mContext,R.color.colourDark));

                messageView.setBackground(ContextCompat.getDrawable(mContext,R.drawable.bubble_other));
            }
        }

        return list;
    }
}
