package quavono.esosocial;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class GroupMembersListView extends BaseAdapter {

    private Context mContext;
    public List objects;
    public List<Map> accounts;
    public List selected;

    public GroupMembersListView(Context c, List objects, List<Map> accounts, List selected) {
        mContext = c;

        this.objects = objects;
        this.accounts = accounts;
        this.selected = selected;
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
            list = inflater.inflate(R.layout.group_membercell, null);
            final TextView namelabel = list.findViewById(R.id.name);
            ImageView selectedMakrer = list.findViewById(R.id.selected);
            selectedMakrer.setVisibility(View.GONE);

            for(final Map account : accounts) {

                if(account.get("key").equals(object)) {
                    namelabel.setText(account.get("Username").toString());
                }
            }

            if(selected.contains(object)) {
                selectedMakrer.setVisibility(View.VISIBLE);
            }

            return list;
        } else {
            View list;
            String object = (String) objects.get(position);
            list = convertView;
            final TextView namelabel = list.findViewById(R.id.name);
            namelabel.setText("");
            ImageView selectedMakrer = list.findViewById(R.id.selected);
            selectedMakrer.setVisibility(View.GONE);

            for(final Map account : accounts) {

                if(account.get("key").equals(object)) {
                    namelabel.setText(account.get("Username").toString());
                }
            }

            if(selected.contains(object)) {
                selectedMakrer.setVisibility(View.VISIBLE);
            }

            return list;
        }
    }

}
