/*
 * Shows a full-screen trading menu with a vertical gradient background and eight buttons. Each
 * button opens a list screen for one of four categories: "traders", "listings", "orders" or
 * "completed". A text Button opens the general list screen, and its paired ImageButton opens the
 * user list screen. The platform and server strings are read from the launching intent once in
 * onCreate and passed on with every launch, so each list screen gets the same context.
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
import android.widget.ImageButton;

public class TradehouseActivity extends AppCompatActivity {
    /**
     * Set once in onCreate and read by every click listener below; either one is null if the
     * launching intent lacked that extra.
     */
    private String platform;
    private String server;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra names "Platform" and "Server" are also the names used when forwarding, so the
        // list screens read the same names this activity was started with.
        platform = getIntent().getStringExtra("Platform");
        server = getIntent().getStringExtra("Server");

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A window feature has to be requested before setContentView adds content, so this step
        // must stay ahead of the layout call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tradehouse);


        // The first colour is drawn at the top and the second at the bottom, because the
        // orientation is TOP_BOTTOM.
        int[] colors = {ContextCompat.getColor(this, R.color.topColour), ContextCompat.getColor(this, R.color.bottomColour)};
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        // Setting the gradient on the decor view puts it behind the whole window, so it shows
        // wherever the layout is transparent.
        getWindow().getDecorView().setBackground(gd);

        Button traderlistingsbutton = findViewById(R.id.trader_listing_button);
        traderlistingsbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only "Type" and the target class differ between the eight listeners, so
                // "traders" here and on the user button below share one category but open
                // different screens.
                Intent intent = new Intent(TradehouseActivity.this, TradeHouseListActivity.class).putExtra("Type", "traders").putExtra("Platform", platform).putExtra("Server", server);
                startActivity(intent);
            }
        });

        ImageButton usertraderlistingsbutton = findViewById(R.id.user_trader_listing_button);
        usertraderlistingsbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same extras as the traders Button, but it opens the user list screen instead of
                // the general one.
                Intent intent = new Intent(TradehouseActivity.this, TradeHouseUserListActivity.class).putExtra("Type", "traders").putExtra("Platform", platform).putExtra("Server", server);
                startActivity(intent);
            }
        });

        Button salelistingsbutton = findViewById(R.id.listings_button);
        salelistingsbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TradehouseActivity.this, TradeHouseListActivity.class).putExtra("Type", "listings").putExtra("Platform", platform).putExtra("Server", server);
                startActivity(intent);
            }
        });

        ImageButton usersalelistingsbutton = findViewById(R.id.user_listings_button);
        usersalelistingsbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TradehouseActivity.this, TradeHouseUserListActivity.class).putExtra("Type", "listings").putExtra("Platform", platform).putExtra("Server", server);
                startActivity(intent);
            }
        });

        Button buyordersbutton = findViewById(R.id.order_button);
        buyordersbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TradehouseActivity.this, TradeHouseListActivity.class).putExtra("Type", "orders").putExtra("Platform", platform).putExtra("Server", server);
                startActivity(intent);
            }
        });

        ImageButton userbuyordersbutton = findViewById(R.id.user_order_button);
        userbuyordersbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TradehouseActivity.this, TradeHouseUserListActivity.class).putExtra("Type", "orders").putExtra("Platform", platform).putExtra("Server", server);
                startActivity(intent);
            }
        });

        Button completedbutton = findViewById(R.id.completed_button);
        completedbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the other Buttons, this passes the current field values when clicked rather
                // than copies taken when the listener was built.
                Intent intent = new Intent(TradehouseActivity.this, TradeHouseListActivity.class).putExtra("Type", "completed").putExtra("Platform", platform).putExtra("Server", server);
                startActivity(intent);
            }
        });

        ImageButton usercompletedbutton = findViewById(R.id.user_completed_button);
        usercompletedbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TradehouseActivity.this, TradeHouseUserListActivity.class).putExtra("Type", "completed").putExtra("Platform", platform).putExtra("Server", server);
                startActivity(intent);
            }
        });
    }
}
