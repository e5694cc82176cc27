/*
 * Fills a list with one group_cell row per group map in objects, showing the member count and a
 * title. A group with a "Name" entry shows that name. Otherwise the title comes from the first
 * member other than the signed-in user, looked up by "key" in accounts, as that account's Username
 * plus how many other members remain. Both lists are held by reference, so edits to them show only
 * when the list next redraws its rows.
 */
package quavono.esosocial;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GroupsListView extends BaseAdapter {

    private Context mContext;
    /**
     * Group maps, one per row; each must hold a "Members" list and may hold a "Name".
     */
    public List<Map> objects;
    /**
     * Account maps matched on their "key" entry against a member id; "Username" supplies the title
     * text.
     */
    public List<Map> accounts;

    public GroupsListView(Context context, List<Map> objects, List<Map> accounts) {
        mContext = context;
        this.objects = objects;
        this.accounts = accounts;
    }

    @Override
    public int getCount() {
        // The row count follows objects directly, so objects must not be null.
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

        // A row is inflated only when no recycled view is offered; both branches then fill the
        // same two labels in the same way.
        if (convertView == null) {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Map object = objects.get(position);

            list = inflater.inflate(R.layout.group_cell, null);

            // Copied so that removing the current user below leaves the stored group map
            // unchanged.
            List<Map> members = new ArrayList<>((List) object.get("Members"));

            TextView namelabel = list.findViewById(R.id.groupname);
            TextView memberslabel = list.findViewById(R.id.members);
            // The count is taken before the current user is removed, so it includes them;
            // Locale.ENGLISH keeps Western digits on any device locale.
            memberslabel.setText(String.format(Locale.ENGLISH, "MEMBERS: %d", members.size()));

            if (object.containsKey("Name")){
                namelabel.setText(object.get("Name").toString());
            }else {
                // remove(Object) drops the first entry equal to the uid. Example: members [me, A,
                // B] becomes [A, B], and a match on A gives "A's Username + 1".
                members.remove(user.getUid());
                for (final Map account : accounts) {
                    // If no other member is left, or no account "key" matches the first one, the
                    // title is left unset.
                    if (!members.isEmpty() && account.get("key").equals(members.get(0))) {
                        namelabel.setText(String.format("%s + %d", account.get("Username").toString(), (members.size() - 1)));
                    }
                }
            }
        }else {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            Map object = objects.get(position);

            list = convertView;

            List<Map> members = new ArrayList<>((List) object.get("Members"));

            TextView namelabel = list.findViewById(R.id.groupname);
            TextView memberslabel = list.findViewById(R.id.members);
            memberslabel.setText(String.format(Locale.ENGLISH, "MEMBERS: %d", members.size()));
            // Cleared first because a recycled row still holds the previous group's title, which
            // would otherwise stay whenever no account matches.
            namelabel.setText("");

            if (object.containsKey("Name")){
                namelabel.setText(object.get("Name").toString());
            }else {
                members.remove(user.getUid());
                for (final Map account : accounts) {
                    // The loop does not stop at a match, so if several accounts share the key, the
                    // last one sets the title.
                    if (!members.isEmpty() && account.get("key").equals(members.get(0))) {
                        namelabel.setText(String.format("%s + %d", account.get("Username").toString(), (members.size() - 1)));
                    }
                }
            }
        }

        return list;
    }
}
