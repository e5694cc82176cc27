package quavono.esosocial;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Adapter that shows one row per member key, with the name taken from the account map whose "key"
 * matches that member.
 */
public class ChatMembersListView extends BaseAdapter {
    private Context mContext;

    // Gets the context so it can be used later
    public ChatMembersListView(Context c, List<String> members, List<Map> accounts) {
        mContext = c;
        // objects holds member keys. accounts holds account maps that carry their database key
        // under "key", as the account listener in ChatroomActivity adds it.
        objects = members;
        this.accounts = accounts;
    }

    public List<String> objects = null;
    public List<Map> accounts = null;

    // Total number of things contained within the adapter
    public int getCount() {
        return objects.size();
    }

    // Require for structure, not really used in my code.
    public Object getItem(int position) {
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

        // Only a fresh row is inflated. A recycled row is reused, and both branches look up the
        // name the same way.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            String object = objects.get(position);

            list = inflater.inflate(R.layout.chatmember_cell, null);

            // Stays empty when no account matches, for example before the accounts have loaded, so
            // the row shows a blank name.
            String member = "";
            if(accounts.size() > 0){
                // The loop does not stop at the first match, so if several accounts share the key,
                // the last one wins.
                for(Map account : accounts){
                    if(account.get("key").equals(object)){
                        member = account.get("Username").toString();
                    }
                }
            }

            TextView namelabel = list.findViewById(R.id.nameLabel);
            namelabel.setText(member);
        } else {
            String object = objects.get(position);

            list = convertView;
            String member = "";
            if(accounts.size() > 0){
                for(Map account : accounts){
                    if(account.get("key").equals(object)){
                        member = account.get("Username").toString();
                    }
                }
            }

            TextView namelabel = list.findViewById(R.id.nameLabel);
            namelabel.setText(member);
        }

        return list;
    }
}
