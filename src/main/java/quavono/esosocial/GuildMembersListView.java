/*
 * List adapter that draws one member_cell row for each entry in the member list it was given. Each
 * row shows the member's rank and the username of the account whose "key" matches the member's
 * "key". New rows are inflated; recycled rows are blanked and then filled the same way.
 */
package quavono.esosocial;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class GuildMembersListView extends BaseAdapter {
    private Context mContext;

    /**
     * This is the same list instance the activity refills, so getCount follows its current size.
     */
    public List<Map> objects;

    /**
     * Account maps searched by "key" to find each row's username.
     */
    public List<Map> accounts;

    public GuildMembersListView (Context c, List<Map> members, List<Map> accounts) {
        mContext = c;
        objects = members;
        this.accounts = accounts;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View list;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Map object = objects.get(position);
            list = inflater.inflate(R.layout.member_cell, null);
            TextView namelabel = (TextView) list.findViewById(R.id.name);
            TextView ranklabel = (TextView) list.findViewById(R.id.rank);
            // Pending requests may have no Rank, and then the rank label stays blank.
            if (object.containsKey("Rank")) {
                ranklabel.setText(object.get("Rank").toString());
            }
            // Scans every account in turn. With no match the name label keeps its layout text;
            // with several matches the last one wins.
            for (Map account : accounts) {
                if (account.get("key").equals(object.get("key"))) {
                    namelabel.setText(account.get("Username").toString());
                }
            }
        } else {
            list = convertView;
            Map object = objects.get(position);
            TextView namelabel = (TextView) list.findViewById(R.id.name);
            TextView ranklabel = (TextView) list.findViewById(R.id.rank);
            // A recycled row still shows the previous member until this one's values are set
            namelabel.setText("");
            ranklabel.setText("");
            if (object.containsKey("Rank")) {
                ranklabel.setText(object.get("Rank").toString());
            }
            // Until the account data has loaded, accounts is empty and the name stays blank after
            // the reset above.
            for (Map account : accounts) {
                if (account.get("key").equals(object.get("key"))) {
                    namelabel.setText(account.get("Username").toString());
                }
            }
        }
        return list;
    }
}
