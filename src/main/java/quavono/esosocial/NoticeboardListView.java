/*
 * Turns each post map into a post_cell row showing the sender's username and the post text. It
 * reads the same post and account lists that NoticeboardActivity fills, so its row count follows
 * whatever the activity last put there.
 */
package quavono.esosocial;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class NoticeboardListView extends BaseAdapter
{

    public List<Map> objects;
    public List<Map> accounts;
    private Context mContext;

    public NoticeboardListView(Context c, List<Map> objects, List<Map> accounts)
    {
        mContext = c;
        this.objects =objects;
        this.accounts = accounts;
    }

    @Override
    public int getCount() {
        // Row count is the size of the activity's shared post list at the time the list asks.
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
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View list;

        if (convertView == null)
        {

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);

            Map object = objects.get(position);

            list = inflater.inflate(R.layout.post_cell, null);

            TextView namelabel = (TextView) list.findViewById(R.id.nameLabel);
            LinearLayout layout = (LinearLayout) list.findViewById(R.id.postView);
            TextView postlabel = (TextView) list.findViewById(R.id.postLabel);

            // The sender name starts empty and stays empty when accounts is empty or no account
            // key equals Sent By; with several matches, the last one in the list wins.
            String sender = "";

            if(accounts.size() >0) {
                for (Map useraccount : accounts) {
                    if (useraccount.get("key").equals(object.get("Sent By").toString())) {
                        sender = useraccount.get("Username").toString();
                    }
                }
            }

            namelabel.setText(sender);
            postlabel.setText(object.get("Post").toString());

        } else
        {
            Map object = objects.get(position);

            // A recycled row keeps its inflated views, so only the sender and post labels are set
            // again for the new position.
            list = convertView;

            TextView namelabel = (TextView) list.findViewById(R.id.nameLabel);
            LinearLayout layout = (LinearLayout) list.findViewById(R.id.postView);
            TextView postlabel = (TextView) list.findViewById(R.id.postLabel);

            // Same sender lookup as for a fresh row: compare each account's key with the post's
            // Sent By.
            String sender = "";

            if(accounts.size() >0) {
                for (Map useraccount : accounts) {
                    if (useraccount.get("key").equals(object.get("Sent By").toString())) {
                        sender = useraccount.get("Username").toString();
                    }
                }
            }

            namelabel.setText(sender);
            postlabel.setText(object.get("Post").toString());
        }
        return list;
    }
}
