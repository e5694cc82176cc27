/*
 * Shows the noticeboards the signed-in user belongs to, as a live list. A listener on the
 * "noticeboard" node, ordered by Date, rebuilds the shared list on every change: it keeps only
 * entries whose Members list holds the user's uid, stores each entry's key in it, reverses the
 * order and rebinds a new adapter. Tapping a row opens NoticeboardActivity with that entry's key
 * and shown name. The listener is removed in onDestroy.
 */
package quavono.esosocial;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class NoticeboardsActivity extends AppCompatActivity{


    private DatabaseReference mDatabase;
    private ValueEventListener noticeboardsListner;
    private DatabaseReference accountDatabase;
    /**
     * Filled by the database listener and read by the click handler, so a row position indexes
     * straight into it.
     */
    public List<Map> list = new ArrayList<>();
    public ListView listview;
    public List<Map> accounts = new ArrayList<>();
    private RelativeLayout loadingView;
    public FirebaseUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        user = FirebaseAuth.getInstance().getCurrentUser();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Must run before setContentView, because Android rejects window features once content has
        // been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_noticeboards);

        final int[] backgroundColors = {ContextCompat.getColor(this,R.color.topColour), ContextCompat.getColor(this,R.color.bottomColour)};
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, backgroundColors);
        Window window = NoticeboardsActivity.this.getWindow();
        View decorView = window.getDecorView();
        decorView.setBackground(gd);

        loadingView = (RelativeLayout) findViewById(R.id.noticeboards_loadingPanel);

        mDatabase = FirebaseDatabase.getInstance().getReference().child("noticeboard");
        // The listener handle is kept so onDestroy can detach it.
        noticeboardsListner = mDatabase.orderByChild("Date").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                list.clear();

                for (DataSnapshot noticeboardSnapshot : dataSnapshot.getChildren())
                {
                    Map noticeboard = (Map)noticeboardSnapshot.getValue();
                    // Boards without a Members field are skipped entirely, as are boards whose
                    // member list lacks this user's uid.
                    if (noticeboard.containsKey("Members")) {
                        List members = (List) noticeboard.get("Members");
                        if (members.contains(user.getUid())) {
                            // The snapshot key is added to the map under "key" so the click
                            // handler can pass it on.
                            noticeboard.put("key",  noticeboardSnapshot.getKey());
                            list.add(noticeboard);
                        }
                    }
                }

                // Results arrive in ascending Date order, so reversing puts the highest Date
                // first; for dates 1, 2, 3 the list becomes 3, 2, 1.
                Collections.reverse(list);

                refreshList();
                // The loading panel is hidden after the first result or on cancellation.
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                loadingView.setVisibility(View.GONE);

            }
        });


        listview = (ListView) findViewById(R.id.list);
        // The list may still be empty here, since the first data callback arrives asynchronously.
        NoticeboardsListView adapter = new NoticeboardsListView(this, list);
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // The name passed on is read from the row's text view, not from the map.
                TextView namelabe = (TextView) v.findViewById(R.id.noticeboardname);
                String noticeboard_name = namelabe.getText().toString();

                Map object = list.get(position);

                Intent intent = new Intent(NoticeboardsActivity.this, NoticeboardActivity.class).putExtra("Key", object.get("key").toString()).putExtra("Name",noticeboard_name);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        mDatabase.removeEventListener(noticeboardsListner);
        super.onDestroy();
    }

    public void refreshList()
    {
        // A new adapter is created over the same list on each refresh instead of notifying the
        // existing one.
        NoticeboardsListView adapter = new NoticeboardsListView(this, list);
        listview.setAdapter(adapter);
        listview.invalidate();
    }
}
