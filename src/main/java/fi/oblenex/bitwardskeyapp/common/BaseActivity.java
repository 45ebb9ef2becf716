/*
 * Base for screens that share a navigation drawer. onCreate removes the window title, sets the
 * shared drawer layout and builds the drawer menu from KeyAppUtil's menu items. When the
 * HomeActivity session manager reports a logged-in user, it also fills the header with that user's
 * name and email. The static HomeActivity fields must be set before onCreate runs for the header
 * to appear.
 */
package fi.oblenex.bitwardskeyapp.common;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import app.res.Device;

import fi.oblenex.bitwardskeyapp.KeyAppUtil;
import fi.oblenex.bitwardskeyapp.HomeActivity;
import fi.stanley.stanleyapp.R;

public class BaseActivity extends AppCompatActivity {
    protected DrawerLayout drawerLayout;

    /**
     * Fills the drawer header with the device's first and last name joined by a space and its
     * email. It then replaces the menu adapter with a new one. drawerLayout must already be set,
     * because the adapter keeps it to close the drawer.
     */
    protected void showUserHeader(Device currentDevice) {
        TextView navHeaderUserName = findViewById(R.id.navHeaderUserName);
        TextView navHeaderEmailAddress = findViewById(R.id.navHeaderEmailAddress);
        navHeaderUserName.setText(currentDevice.getFirstName() + " " + currentDevice.getLastName());
        navHeaderEmailAddress.setText(currentDevice.getEmail());

        TextView loggerView = findViewById(R.id.loggerViewText);
        ListView navList = findViewById(R.id.navList);
        navList.setAdapter(new NavigationAdapter(this, KeyAppUtil.getMenuItems(), drawerLayout, loggerView));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content. Android throws if
        // this call comes after it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_base);

        // Assigned before any NavigationAdapter is built, because each adapter closes the drawer
        // through this reference.
        drawerLayout = findViewById(R.id.drawerLayout);

        TextView navHeaderEnvironment = findViewById(R.id.navHeaderEnvironment);
        // The environment label is shown only outside production. Otherwise it keeps the
        // visibility set in the layout.
        if (!KeyAppUtil.isProduction()) {
            navHeaderEnvironment.setVisibility(View.VISIBLE);
        }

        TextView loggerView = findViewById(R.id.loggerViewText);
        ListView navList = findViewById(R.id.navList);
        navList.setAdapter(new NavigationAdapter(this, KeyAppUtil.getMenuItems(), drawerLayout, loggerView));

        // The user header is filled only when a session manager exists, reports logged in, and a
        // current user is set.
        if (HomeActivity.sessionManager != null && HomeActivity.sessionManager.isLoggedIn()) {
            if (HomeActivity.currentUser != null) {
                showUserHeader(HomeActivity.currentUser);
            }
        }
    }
}
