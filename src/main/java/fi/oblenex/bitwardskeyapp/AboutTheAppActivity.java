/*
 * Shows a screen with the app version from KeyAppUtil.getVersion() and a back button that returns
 * to the previous screen.
 */
package fi.oblenex.bitwardskeyapp;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import fi.stanley.stanleyapp.R;

/**
 * Shows the version information of the application
 */
public class AboutTheAppActivity extends AppCompatActivity {
    TextView versionView;

    public void onClickAboutBackButton(View v) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_the_app);
        versionView = findViewById(R.id.version);
        // The version text is set once here, so it does not change while the screen is open.
        versionView.setText(KeyAppUtil.getVersion());
    }
}
