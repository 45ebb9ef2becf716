/*
 * Drives the navigation drawer's menu list and the hidden developer-mode switch. Each row reacts
 * to single taps through SwipeTouchListener. Position 0 goes home, 1 goes to settings and 2 asks
 * to log out, and the action depends on whether the hosting context is HomeActivity or
 * SettingsActivity. Logout runs through a confirm dialog, a progress dialog and disconnectDevice,
 * and each path ends in navigateToLogin. Taps on the logger text count up a static counter in
 * HomeActivity until development mode is switched on in Preferences.
 */
package fi.oblenex.bitwardskeyapp.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.res.ResourceException;
import app.res.OblenexService;

import fi.oblenex.bitwardskeyapp.HomeActivity;
import fi.oblenex.bitwardskeyapp.LoginActivity;
import fi.oblenex.bitwardskeyapp.SettingsActivity;
import fi.oblenex.bitwardskeyapp.resourcelist.SwipeTouchListener;
import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.common.Preferences;
import fi.stanley.stanleyapp.R;

import java.util.List;

public class NavigationAdapter extends BaseAdapter {

    private Context context;
    private ProgressDialog progressDialog;
    private List<String> items;
    /**
     * Static and reassigned by each constructor, so every adapter shares the most recently fetched
     * inflater.
     */
    private static LayoutInflater inflater = null;
    private DrawerLayout drawerLayout;
    private TextView loggerView;

    /**
     * The context is used both to launch activities and, in navigateToLogin, as an Activity to
     * finish, so it must be an Activity.
     */
    NavigationAdapter(Context context, List<String> items, DrawerLayout drawerLayout, TextView loggerViewText) {
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        this.drawerLayout = drawerLayout;
        this.loggerView = loggerViewText;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Recycled rows are reused, and only the text and touch listener are rebound below.
        View vi = view;
        if (vi == null) {
            vi = inflater.inflate(R.layout.navigation_list_row, parent, false);
        }
        TextView navText = vi.findViewById(R.id.navText);
        navText.setText(items.get(position));
        // A new listener replaces the previous one on each bind. It captures this position, so a
        // recycled row acts for the row it now shows.
        vi.setOnTouchListener(new SwipeTouchListener(context) {
            @Override
            public void onSingleTap() {
                super.onSingleTap();

                // Menu actions are tied to fixed positions, so the order of KeyAppUtil's menu
                // items must match 0 = home, 1 = settings, 2 = logout.
                if (position == 0) {
                    // On home just close the drawer; from settings go back to home
                    if (context.getClass().getName().endsWith(HomeActivity.class.getSimpleName())) {
                        drawerLayout.closeDrawer(Gravity.START);
                    } else if (context.getClass().getName().endsWith(SettingsActivity.class.getSimpleName())) {
                        Intent home = new Intent(context, HomeActivity.class);
                        // Combined with a plain startActivity from the current screen, the flag
                        // lets this start work even if the context were not an Activity.
                        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(home);
                        drawerLayout.closeDrawer(Gravity.START);
                    }
                } else if (position == 1) {
                    if (context.getClass().getName().endsWith(HomeActivity.class.getSimpleName())) {
                        Intent settings = new Intent(context, SettingsActivity.class);
                        settings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(settings);
                        drawerLayout.closeDrawer(Gravity.START);
                    } else if (context.getClass().getName().endsWith(SettingsActivity.class.getSimpleName())) {
                        drawerLayout.closeDrawer(Gravity.START);
                    }
                } else if (position == 2) {
                    showLogoutDialog(context);
                }
            }
        });

        // This listener is set again on every bind. All instances share the static counter
        // HomeActivity.developerModeTaps, and the counter is not reset here.
        loggerView.setOnClickListener(v -> {
            int tapCount;
            Preferences preferences = Preferences.getInstance(context);
            if (!preferences.getBoolean("show.development")) {
                HomeActivity.developerModeTaps++;
                tapCount = HomeActivity.developerModeTaps;
                // Feedback starts only at the fifth counted tap: taps 5, 6 and 7 each show a
                // "clicked N times" toast, and earlier taps are silent.
                if (tapCount > 4 && tapCount < 8) {
                    Toast.makeText(context, "clicked " + HomeActivity.developerModeTaps + " times", Toast.LENGTH_SHORT).show();
                }
                // On the seventh tap both logger and development flags are saved. The drawer
                // closes and a message dialog appears, and closing it restarts the active
                // HomeActivity so the new settings take effect.
                if (HomeActivity.developerModeTaps > 6 && !preferences.getBoolean("show.development")) {
                    preferences.setBoolean("show.logger", true);
                    preferences.setBoolean("show.development", true);
                    drawerLayout.closeDrawer(Gravity.START);
                    DialogUtils.showMessageDialog(v.getContext(), context.getString(R.string.enable_development_message), () -> HomeActivity.activeInstance.restartActivity());
                }
            } else {
                // Once development mode is on, taps no longer count and just close the drawer.
                drawerLayout.closeDrawer(Gravity.START);
            }
        });

        return vi;
    }

    /**
     * Closes the logout spinner if it is still up, opens the login screen and finishes the current
     * activity, so back does not return to the logged-in screen.
     */
    private void navigateToLogin(Context context) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        ((Activity) context).finish();
    }

    /**
     * Asks the user to confirm logout. Confirming shows a non-dismissable spinner and starts
     * disconnectDevice, while cancelling only closes the dialog.
     */
    private void showLogoutDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
        builder.setMessage(context.getString(R.string.logout_alert_message));
        builder.setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(context.getString(R.string.log_out));
                progressDialog.setIndeterminate(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                disconnectDevice(context);
            }
        });

        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog alert = builder.create();
        alert.show();
        // getButton returns the buttons only once the dialog is shown, so the colours are set
        // after show().
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.alert_dialog_button_color));
    }

    /**
     * Every outcome leads to login, but only a clean disconnect clears the cached resources. If
     * the session is already disconnected or disconnect throws, a log entry is written first.
     */
    private void disconnectDevice(Context context) {
        try {
            // Try to disconnect session if one is active
            if (HomeActivity.sessionManager.isConnected()) {
                HomeActivity.sessionManager.disconnect(new OblenexService.DisconnectCallback() {
                    @Override
                    public void onDisconnected() {
                        HomeActivity.resources = null;
                        HomeActivity.resourcesById = null;
                        navigateToLogin(context);
                    }

                    @Override
                    public void onDisconnectError(int code) {
                        navigateToLogin(context);
                    }
                });
            } else {
                AppUtil.log("Disconnect", "already disconnected");
                navigateToLogin(context);
            }
        } catch (ResourceException e) {
            AppUtil.logError("Disconnect", e.getMessage(), e);
            navigateToLogin(context);
        }
    }
}
