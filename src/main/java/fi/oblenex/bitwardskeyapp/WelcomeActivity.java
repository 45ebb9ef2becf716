/*
 * Entry screen that sends the user onward once coarse location is granted and the device keyguard
 * is secure. In that case each resume initializes the access service, keeps the result in a static
 * field, and opens the home or login screen depending on the session's login state, then finishes.
 * Otherwise it shows welcome text and a continue button that either requests location permission
 * or opens password settings. Returning to the activity runs onResume again, so the checks are
 * redone.
 */
package fi.oblenex.bitwardskeyapp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.res.OblenexService;

import fi.stanley.stanleyapp.R;

public class WelcomeActivity extends AppCompatActivity {

    /**
     * Shared session, null until onResume takes the forward path and set again on every such
     * resume. It may stay null if initialization returns null.
     */
    public static OblenexService authSession = null;

    // Checks whether coarse location permission is granted
    public boolean hasLocationPermission(){
        // Only coarse location is checked, so granting it alone is enough even though fine
        // location is also requested.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    // Requests location permission
    private void requestLocationPermission(){

        // Request code 120 must match the code checked in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},
                120);

    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {

        if(code == 120){

            for(int i = 0; i < results.length; i++){
                // Do nothing
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Initialize app session
        OblenexService.registry.by(this, EmptyMarker.class);

        setContentView(R.layout.activity_welcome);

    }

    @Override
    public void onResume() {

        super.onResume();

        // Both conditions must hold to skip the welcome text. A secure keyguard without location
        // permission still shows the text.
        if (hasLocationPermission() && KeyAppUtil.isKeyguardSecure(this)) {


            WelcomeActivity.authSession = KeyAppUtil.initAccessService(getApplicationContext());
            OblenexService session = WelcomeActivity.authSession;

            // A null session counts as logged out and leads to the login screen.
            boolean isLoggedIn = session != null && session.isLoggedIn();

            if(isLoggedIn) {

                openHome();

            } else {

                openLogin();

            }

        } else {

            // Every "APP_NAME" in each text becomes the app name. The first text is always shown,
            // followed by the second or third depending on the keyguard check below.
            String welcomeText = getString(R.string.welcome_text).replaceAll("APP_NAME", getString(R.string.app_name));
            String welcomeText1 = getString(R.string.welcome_text1).replaceAll("APP_NAME", getString(R.string.app_name));
            String welcomeText2 = getString(R.string.welcome_text2).replaceAll("APP_NAME", getString(R.string.app_name));
            TextView textView = findViewById(R.id.welcome_text);
            textView.setMovementMethod(new ScrollingMovementMethod());
            final Button continueButton = findViewById(R.id.continue_button);
            // The button is re-enabled on each resume because a click disables it.
            continueButton.setEnabled(true);

            // Here a secure keyguard means location permission is what is missing, so the button
            // asks for it.
            if (KeyAppUtil.isKeyguardSecure(getApplicationContext())) {

                textView.setText(Html.fromHtml(welcomeText + welcomeText2));

                continueButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {

                        // Disabling blocks repeated taps until the next resume enables the button
                        // again.
                        continueButton.setEnabled(false);

                        requestLocationPermission();

                    }
                });

            } else {

                textView.setText(Html.fromHtml(welcomeText + welcomeText1));

                continueButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {

                        continueButton.setEnabled(false);

                        KeyAppUtil.openPasswordSettings(WelcomeActivity.this);

                    }
                });
            }
        }
    }

    public void openHome(){

        Intent myIntent = new Intent(this, HomeActivity.class);
        WelcomeActivity.this.startActivity(myIntent);
        // Finishing removes this screen, so going back does not return to it.
        finish();

    }

    public void openLogin(){

        Intent myIntent = new Intent(this, LoginActivity.class);
        WelcomeActivity.this.startActivity(myIntent);
        // Same as openHome, but for the login screen when no logged-in session exists.
        finish();

    }

}
