/*
 * Hub screen with three buttons that open the guilds list, the friends screen and the groups list.
 * Only the guilds list receives the Platform and Server extras this screen was started with.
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
import android.widget.Button;

public class GuildhouseActivity extends AppCompatActivity {

    /**
     * Taken from the starting intent and passed on unchanged; null if the extra was absent.
     */
    private String platform;
    private String server;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        platform = getIntent().getStringExtra("Platform");
        server = getIntent().getStringExtra("Server");

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The title feature must be requested before setContentView installs the layout, or the
        // window rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_guildhouse);
        int[] colours = new int[] {
                ContextCompat.getColor(this, R.color.topColour),
                ContextCompat.getColor(this, R.color.bottomColour)
        };
        // Paints topColour at the top, fading to bottomColour at the bottom, behind the whole
        // window.
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, colours);
        getWindow().getDecorView().setBackground(gd);

        Button guildsbutton = (Button) findViewById(R.id.guilds_button);
        guildsbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the same Platform and Server values on under the same extra names.
                Intent goto_intent = new Intent(GuildhouseActivity.this, GuildsListActivity.class)
                        .putExtra("Platform", platform)
                        .putExtra("Server", server);
                startActivity(goto_intent);
            }
        });

        Button friendsbutton = (Button) findViewById(R.id.friends_button);
        friendsbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The friends and groups screens are started with no extras.
                Intent goto_intent = new Intent(GuildhouseActivity.this, FriendsActivity.class);
                startActivity(goto_intent);
            }
        });

        Button groupsbutton = (Button) findViewById(R.id.groups_button);
        groupsbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goto_intent = new Intent(GuildhouseActivity.this, GroupsListActivity.class);
                startActivity(goto_intent);
            }
        });


    }
}
