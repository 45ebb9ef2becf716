/*
 * Settings screen hosted in BaseActivity's drawerLayout, with buttons that open the about,
 * change-password and personal-details screens. onCreate inflates the settings layout into the
 * drawer. onResume reads the "show.development" preference to show or hide the developer rows,
 * then rebinds both switches through KeyAppUtil.
 */
package fi.oblenex.bitwardskeyapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.res.OblenexService;
import fi.oblenex.bitwardskeyapp.common.BaseActivity;
import fi.oblenex.service.common.Preferences;
import fi.stanley.stanleyapp.R;

/**
 * The settings screen lives inside BaseActivity's drawerLayout. It listens to the drawer only to
 * reset HomeActivity.developerModeTaps.
 */
public class SettingsActivity extends BaseActivity implements DrawerLayout.DrawerListener {

    SwitchCompat sendErrorReportSwitch;
    SwitchCompat developmentSwitch;
    TextView sendErrorText;
    View sendErrorDivider;
    /**
     * Null until the first onResume, which looks it up again each time before reading the flag.
     */
    Preferences preferences = null;
    View developmentModeView;

    private void sendErrorReport() {
        // The send-error button does nothing more than flush the service logger.
        OblenexService.Logger.flush();
    }

    public void aboutTheAppOnClick(View view) {
        Intent intent = new Intent(this, AboutTheAppActivity.class);
        startActivity(intent);
    }

    @Override
    public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(@NonNull View drawerView) {
    }

    @Override
    public void onDrawerClosed(@NonNull View drawerView) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        // Any drawer state change, whether opening, closing or dragging, resets the tap count
        // to 0.
        HomeActivity.developerModeTaps = 0;
    }

    public void changePasswordOnClick(View view) {
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        startActivity(intent);
    }

    public void onClickBackButton(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.activity_settings, null, false);
        // Index 0 makes the settings layout the first child of drawerLayout. DrawerLayout treats
        // its first child as the main content, so the drawer slides over it.
        drawerLayout.addView(contentView, 0);
        // Registering this activity routes drawer state changes to onDrawerStateChanged, which
        // resets the tap counter.
        drawerLayout.addDrawerListener(this);
        sendErrorReportSwitch = findViewById(R.id.send_error_report_switch);
        sendErrorText = findViewById(R.id.send_error);
        sendErrorDivider = findViewById(R.id.send_error_divider);
        developmentSwitch = findViewById(R.id.enable_developement_switch);
        developmentModeView = findViewById(R.id.enable_development_mode);
    }

    @Override
    public void onResume() {
        super.onResume();
        preferences = Preferences.getInstance(getApplicationContext());
        // One flag controls three views: the send-error text, its divider and the development-mode
        // row. The send-error switch itself is not hidden here.
        boolean showDebugOptions = preferences.getBoolean("show.development");
        if (!showDebugOptions) {
            sendErrorText.setVisibility(View.GONE);
            sendErrorDivider.setVisibility(View.GONE);
            developmentModeView.setVisibility(View.GONE);

        } else {
            sendErrorText.setVisibility(View.VISIBLE);
            sendErrorDivider.setVisibility(View.VISIBLE);
            developmentModeView.setVisibility(View.VISIBLE);
        }
        // Both switches are rebound on every resume, whether or not their rows are visible.
        KeyAppUtil.bindDiagnosticSwitch(this, sendErrorReportSwitch);
        KeyAppUtil.bindLoggerSwitch(this, developmentSwitch);
    }

    public void openSettingsNavigation(View view) {
        // Opens the drawer from the layout's start edge, which is the left edge in left-to-right
        // layouts.
        drawerLayout.openDrawer(Gravity.START);
    }

    public void personalDetailsOnClick(View view) {
        Intent intent = new Intent(this, PersonalDetailsActivity.class);
        startActivity(intent);
    }

    public void sendErrorOnClick(View view) {
        sendErrorReport();
    }
}
