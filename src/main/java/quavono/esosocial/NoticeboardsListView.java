/*
 * Renders each board map as a noticeboards_cell row with its name and last post, and highlights
 * boards the current user has not read. A board counts as unread when its Read By list lacks the
 * user's id. NoticeboardActivity adds that id when the board is opened, and its send button resets
 * the list to just the sender.
 */
package quavono.esosocial;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.List;
import java.util.Map;

public class NoticeboardsListView extends BaseAdapter
{

    public List<Map> objects;
    private Context mContext;

    public NoticeboardsListView(Context c, List<Map> objects)
    {
        mContext = c;
        this.objects =objects;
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
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View list;

        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);

            // Board maps come from NoticeboardsActivity and carry Name, Read By and, once a post
            // has been made, Last Post.
            Map object = objects.get(position);

            list = inflater.inflate(R.layout.noticeboards_cell, null);

            String noticeboardname = object.get("Name").toString();

            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            String lastPost;
            // A board that has never had a post has no Last Post entry, so its label is left
            // blank.
            if(object.containsKey("Last Post"))
                lastPost = object.get("Last Post").toString();
            else
                lastPost = "";

            TextView namelabel = (TextView) list.findViewById(R.id.noticeboardname);
            TextView postlabel = (TextView) list.findViewById(R.id.lastpost);

            namelabel.setText(noticeboardname);
            postlabel.setText(lastPost);

            List read = (List)object.get("Read By");

            // Unread style: blue name, black last post and a white background at alpha 102 of 255,
            // about 40% opaque.
            if (!read.contains(user.getUid())) {
                namelabel.setTextColor(ContextCompat.getColor(mContext, R.color.colourBlue));
                postlabel.setTextColor(Color.BLACK);
                list.setBackgroundColor(Color.argb(102,255,255,255));
            }

        } else
        {
            Map object = objects.get(position);

            list = convertView;

            String noticeboardname = object.get("Name").toString();

            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            List members = (List)object.get("Members");
            members.remove(user.getUid());

            String lastPost;
            // Same blank fallback for boards without a Last Post.
            if(object.containsKey("Last Post"))
                lastPost = object.get("Last Post").toString();
            else
                lastPost = "";

            TextView namelabel = (TextView) list.findViewById(R.id.noticeboardname);
            TextView postlabel = (TextView) list.findViewById(R.id.lastpost);

            namelabel.setText(noticeboardname);
            postlabel.setText(lastPost);

            List read = (List)object.get("Read By");

            // Same unread check as for a fresh row; the else branch puts back the read colours and
            // clears the background.
            if (!read.contains(user.getUid())) {
                namelabel.setTextColor(ContextCompat.getColor(mContext, R.color.colourBlue));
                postlabel.setTextColor(Color.BLACK);
                list.setBackgroundColor(Color.argb(102,255,255,255));
            } else {
                // A recycled row may still wear an unread board's colours
                namelabel.setTextColor(ContextCompat.getColor(mContext, R.color.colourWhite));
                postlabel.setTextColor(ContextCompat.getColor(mContext, R.color.colourGrey));
                list.setBackground(null);
            }
        }

        return list;
    }


}
