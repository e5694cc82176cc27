/*
 * List adapter for guild rows. Each guild map supplies its Name, its Alliance and the size of its
 * Members list. A row gets a light highlight when the signed-in user's uid appears as a "key" in
 * the guild's Pending Members. The alliance text is coloured blue, yellow or red for the three
 * named alliances. New rows are inflated from guild_cell, and recycled rows have their background
 * reset before being filled the same way.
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
import java.util.Locale;
import java.util.Map;

public class GuildsListView extends BaseAdapter {
    private Context mContext;

    /**
     * Guild maps in display order; getCount returns their number.
     */
    public List<Map> objects;

    public GuildsListView(Context c, List<Map> guilds) {
        mContext = c;
        objects = guilds;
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
            list = inflater.inflate(R.layout.guild_cell, null);
            // Fetched for each row so its uid can be compared with the pending-member keys.
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            List<Map> members = (List<Map>) object.get("Members");
            // Highlight guilds the current user has a pending request for
            if (object.containsKey("Pending Members")) {
                List<Map> pendingmembers = (List<Map>) object.get("Pending Members");
                for (Map map : pendingmembers) {
                    if (map.get("key").equals(user.getUid())) {
                        // Alpha 102 out of 255 is about 40% opaque white, so the window's gradient
                        // still shows through the highlight.
                        list.setBackgroundColor(Color.argb(102, 255, 255, 255));
                    }
                }
            }
            TextView namelabel = (TextView) list.findViewById(R.id.guildname);
            TextView alliancelabel = (TextView) list.findViewById(R.id.alliance);
            TextView memberslabel = (TextView) list.findViewById(R.id.members);
            namelabel.setText(object.get("Name").toString());
            alliancelabel.setText(object.get("Alliance").toString());
            // Locale.ENGLISH keeps the count in ASCII digits; for example, a Members list of 12
            // maps shows "MEMBERS: 12".
            memberslabel.setText(String.format(Locale.ENGLISH, "MEMBERS: %d", members.size()));
            // The match is on the exact alliance text; for any other value this branch sets no
            // colour.
            if(alliancelabel.getText().equals("Daggerfall Covenant")){
                alliancelabel.setTextColor(ContextCompat.getColor(mContext, R.color.colourBlue));
            } else if(alliancelabel.getText().equals("Aldmeri Dominion")){
                alliancelabel.setTextColor(ContextCompat.getColor(mContext, R.color.colourYellow));
            } else if(alliancelabel.getText().equals("Ebonheart Pact")){
                alliancelabel.setTextColor(ContextCompat.getColor(mContext, R.color.colourRed));
            }
        } else {
            // The recycled branch repeats the steps above on the reused view.
            list = convertView;
            Map object = objects.get(position);
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            List<Map> members = (List<Map>) object.get("Members");
            // A recycled row may still be highlighted for another guild
            list.setBackground(null);
            if (object.containsKey("Pending Members")) {
                List<Map> pendingmembers = (List<Map>) object.get("Pending Members");
                for (Map map : pendingmembers) {
                    if (map.get("key").equals(user.getUid())) {
                        list.setBackgroundColor(Color.argb(102, 255, 255, 255));
                    }
                }
            }
            TextView namelabel = (TextView) list.findViewById(R.id.guildname);
            TextView alliancelabel = (TextView) list.findViewById(R.id.alliance);
            TextView memberslabel = (TextView) list.findViewById(R.id.members);
            namelabel.setText(object.get("Name").toString());
            alliancelabel.setText(object.get("Alliance").toString());
            memberslabel.setText(String.format(Locale.ENGLISH, "MEMBERS: %d", members.size()));
            if(alliancelabel.getText().equals("Daggerfall Covenant")){
                alliancelabel.setTextColor(ContextCompat.getColor(mContext, R.color.colourBlue));
            } else if(alliancelabel.getText().equals("Aldmeri Dominion")){
                alliancelabel.setTextColor(ContextCompat.getColor(mContext, R.color.colourYellow));
            } else if(alliancelabel.getText().equals("Ebonheart Pact")){
                alliancelabel.setTextColor(ContextCompat.getColor(mContext, R.color.colourRed));
            }
        }
        return list;
    }
}
