/*
 * Drives the welcome, login and terms screens under Robolectric the way a user meets them, with
 * shadowed keyguard, permissions, network and popup windows in place of a device. Each test starts
 * from the application Screens.setUp returns. The welcome test walks the onboarding steps in the
 * order the screen keeps them: lock screen, then location, then routing by login state. The login
 * test walks the error messages field by field before a successful sign-in, and the terms test
 * checks the popup's texts and its closing.
 */
package fi.oblenex.bitwardskeyapp;

import static fi.oblenex.bitwardskeyapp.Screens.click;
import static fi.oblenex.bitwardskeyapp.Screens.started;
import static fi.oblenex.bitwardskeyapp.Screens.start;
import static fi.oblenex.bitwardskeyapp.Screens.text;
import static fi.oblenex.bitwardskeyapp.Screens.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.text.Html;
import android.view.View;

import fi.oblenex.service.TestEnvironment;
import fi.stanley.stanleyapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The first screen, login and the terms popup as the user meets them.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeLoginTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Screens.setUp();
    }

    /**
     * Builds the text the welcome view should show: the shared welcome_text followed by the step's
     * own string, with every APP_NAME in both replaced by the app name. The result goes through
     * Html.fromHtml and toString so it compares with the TextView's plain content;
     * welcome(R.string.welcome_text2), for example, is what the screen shows once a lock screen
     * exists.
     */
    private String welcome(int second) {
        String name = app.getString(R.string.app_name);
        return Html.fromHtml(app.getString(R.string.welcome_text).replace("APP_NAME", name)
                + app.getString(second).replace("APP_NAME", name)).toString();
    }

    @Test
    public void welcomeAsksForLockScreenThenLocationThenRoutes() throws Exception {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // An insecure keyguard and denied location permissions put the screen on its first step,
        // the request for a lock screen.
        shadowOf(keyguard).setIsDeviceSecure(false);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity screen = controller.get();
        assertEquals(welcome(R.string.welcome_text1), text(screen, R.id.welcome_text));
        screen.findViewById(R.id.continue_button).performClick();
        // Continue on the first step hands off to the system's set-new-password screen.
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(screen).getNextStartedActivity().getAction());

        // back from the settings with a lock screen: location is asked for
        shadowOf(keyguard).setIsDeviceSecure(true);
        // Pausing and resuming plays the return from settings; with the keyguard now secure, the
        // screen moves on to the location step.
        controller.pause().resume();
        assertEquals(welcome(R.string.welcome_text2), text(screen, R.id.welcome_text));
        assertTrue(screen.findViewById(R.id.continue_button).isEnabled());
        screen.findViewById(R.id.continue_button).performClick();
        // Both location permissions are requested together, coarse before fine, and Robolectric
        // records the request as a started activity with the permissions action.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(screen).getNextStartedActivity().getAction());

        // permission granted: nobody logged in goes to login
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        controller.pause().resume();
        // With permission granted and nobody logged in, the resume routes to login and finishes
        // the welcome screen.
        started(screen, LoginActivity.class);
        assertTrue(screen.isFinishing());

        // logged in: straight to home
        Screens.logIn("bob@example.com");
        // A new welcome screen with a logged-in user goes directly to home.
        started(start(WelcomeActivity.class), HomeActivity.class);
    }

    @Test
    public void loginChecksTheFieldsAndTheBackendsAnswer() throws Exception {
        // The checks come in a fixed order: an empty email is reported first, then an empty
        // password, then the backend's verdict.
        LoginActivity screen = start(LoginActivity.class);
        assertEquals(KeyAppUtil.getVersion(), text(screen, R.id.version));
        click(screen, R.string.login_button_text);
        assertEquals(app.getString(R.string.please_fill_email), text(screen, R.id.errorMsg));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.errorMsg).getVisibility());

        type(screen, R.id.user_e_mail, "bob@example.com");
        click(screen, R.string.login_button_text);
        assertEquals(app.getString(R.string.fill_password), text(screen, R.id.errorMsg));

        type(screen, R.id.password, "Wrong-Password1");
        click(screen, R.string.login_button_text);
        // The credential check answers asynchronously, so waitFor runs the main looper until an
        // error shows; a wrong password starts no activity.
        TestEnvironment.waitFor(() -> text(screen, R.id.errorMsg).length() > 0);
        assertEquals(app.getString(R.string.username_password_incorrect), text(screen, R.id.errorMsg));
        assertNull(shadowOf(screen).getNextStartedActivity());

        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = network.getActiveNetworkInfo();
        // Clearing the active network makes login report no internet; the saved NetworkInfo is put
        // back afterwards so the last login can reach the server.
        shadowOf(network).setActiveNetworkInfo(null);
        click(screen, R.string.login_button_text);
        assertEquals(app.getString(R.string.internet_not_available), text(screen, R.id.errorMsg));
        shadowOf(network).setActiveNetworkInfo(online);

        type(screen, R.id.password, Screens.backend.password("bob@example.com"));
        // Typing into a field hides the error line as INVISIBLE, keeping its layout space, before
        // the next click.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.errorMsg).getVisibility());
        click(screen, R.string.login_button_text);
        // The real password finishes the screen once the backend answers, then home is started and
        // the access service reports a logged-in session.
        TestEnvironment.waitFor(() -> screen.isFinishing());
        started(screen, HomeActivity.class);
        assertTrue(KeyAppUtil.initAccessService(app).isLoggedIn());
    }

    @Test
    public void termsPopupShowsTheBackendsTerms() {
        LoginActivity screen = start(LoginActivity.class);
        // The expected popup texts are the backend replacement's terms data.
        click(screen, R.string.terms_and_conditions);
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        assertEquals("Terms of service for the Oblenex key app (test copy). Use your keys responsibly.",
                ((android.widget.TextView) popup.findViewById(R.id.tos_details_text)).getText().toString());
        assertEquals("Date: 2024-05-01", ((android.widget.TextView) popup.findViewById(R.id.tos_date)).getText().toString());
        assertEquals("Version: 3", ((android.widget.TextView) popup.findViewById(R.id.tos_version)).getText().toString());
        // Close is found by its label text, and clicking it dismisses the popup.
        Screens.find(popup, app.getString(R.string.close)).performClick();
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
    }
}
