/*
 * Entry screen with two radio groups, one for platform and one for server, and three buttons. The
 * guildhouse and trade house buttons pass the checked buttons' texts as the "Platform" and
 * "Server" extras. The noticeboards button opens its screen with no extras.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Launcher: picks the platform and server and opens the guildhouse, trade house or noticeboards.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Read when a button is clicked, so the choice at that moment is what gets passed on.
     */
    private RadioGroup platformGroup;
    private RadioGroup serverGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        int[] colours = new int[] {
                ContextCompat.getColor(this, R.color.topColour),
                ContextCompat.getColor(this, R.color.bottomColour)
        };
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, colours);
        getWindow().getDecorView().setBackground(gd);

        platformGroup = (RadioGroup) findViewById(R.id.platform_group);
        serverGroup = (RadioGroup) findViewById(R.id.server_group);

        Button guildhousebutton = (Button) findViewById(R.id.guildhouse_button);
        guildhousebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both extras are read at click time from whichever radio buttons are checked
                // then.
                Intent goto_intent = new Intent(MainActivity.this, GuildhouseActivity.class)
                        .putExtra("Platform", checked(platformGroup))
                        .putExtra("Server", checked(serverGroup));
                startActivity(goto_intent);
            }
        });

        Button tradehousebutton = (Button) findViewById(R.id.tradehouse_button);
        tradehousebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goto_intent = new Intent(MainActivity.this, TradehouseActivity.class)
                        .putExtra("Platform", checked(platformGroup))
                        .putExtra("Server", checked(serverGroup));
                startActivity(goto_intent);
            }
        });

        Button noticeboardsbutton = (Button) findViewById(R.id.noticeboards_button);
        noticeboardsbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The noticeboards screen is opened without a platform or server.
                Intent goto_intent = new Intent(MainActivity.this, NoticeboardsActivity.class);
                startActivity(goto_intent);
            }
        });
    }

    // The radio buttons' texts are the values stored in the database, e.g. "PC" and "EU"
    private String checked(RadioGroup group) {
        // The checked id is a view id, so the activity's own findViewById finds the button inside
        // the group.
        RadioButton button = (RadioButton) findViewById(group.getCheckedRadioButtonId());
        return button.getText().toString();
    }
}
