/*
 * Drives the settings screen and the screens it links to through Robolectric, checking what they
 * show against Preferences and the backend replacement. Each test begins from Screens.setUp, which
 * clears HomeActivity's static fields, so the profile and password screens have no service until a
 * test sets HomeActivity.sessionManager, logged in or not. Views are found and clicked by the text
 * the user sees, and waits poll until toasts or fields filled by asynchronous backend calls
 * appear.
 */
package fi.oblenex.bitwardskeyapp;

import static fi.oblenex.bitwardskeyapp.Screens.click;
import static fi.oblenex.bitwardskeyapp.Screens.next;
import static fi.oblenex.bitwardskeyapp.Screens.start;
import static fi.oblenex.bitwardskeyapp.Screens.started;
import static fi.oblenex.bitwardskeyapp.Screens.text;
import static fi.oblenex.bitwardskeyapp.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.res.OblenexService;

import fi.oblenex.service.TestEnvironment;
import fi.oblenex.service.common.Preferences;
import fi.stanley.stanleyapp.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings and the screens it links to: personal details, change password, about.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Screens.setUp();
    }

    /** Logged in and come through Home, which holds the service for the settings screens. */
    private void loggedIn(String user) throws Exception {
        Screens.logIn(user);
        HomeActivity.sessionManager = KeyAppUtil.initAccessService(app);
    }

    @Test
    public void settingsKeepTheSwitchesInPreferencesAndLinkTheScreens() {
        Preferences prefs = Preferences.getInstance(app);
        // The controller is kept so the same activity can be paused and resumed; the resume shows
        // the screen reading show.development again and keeping the diagnostic switch in step with
        // the preference.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        SwitchCompat diagnostic = settings.findViewById(R.id.send_error_report_switch);
        assertFalse(diagnostic.isChecked());
        // The switch starts off in a fresh setup, and a click stores diagnostic.enabled.
        diagnostic.performClick();
        assertTrue(prefs.getBoolean("diagnostic.enabled"));
        // developer rows appear once developer mode was unlocked (seven taps in the drawer)
        assertEquals(View.GONE, settings.findViewById(R.id.enable_development_mode).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.send_error).getVisibility());
        prefs.setBoolean("show.development", true);
        controller.pause().resume();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.enable_development_mode).getVisibility());
        assertTrue(diagnostic.isChecked());
        SwitchCompat developer = settings.findViewById(R.id.enable_developement_switch);
        assertFalse(developer.isChecked());
        // The developer switch stores show.logger, a key unlike its view id, and a fresh settings
        // screen must start with it checked.
        developer.performClick();
        assertTrue(prefs.getBoolean("show.logger"));
        diagnostic.performClick();
        assertFalse(prefs.getBoolean("diagnostic.enabled"));
        // kept for the next visit
        assertTrue(((SwitchCompat) start(SettingsActivity.class).findViewById(R.id.enable_developement_switch)).isChecked());

        // The log is cleared so only entries from the send-error click count; it must write an
        // error whose tag starts with "Diagnostics,".
        ShadowLog.clear();
        settings.findViewById(R.id.send_error).performClick();
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.tag.startsWith("Diagnostics,") && log.type == Log.ERROR));

        // started() reads only the next started intent, so each click is checked before the next
        // one.
        click(settings, R.string.personal_details);
        started(settings, PersonalDetailsActivity.class);
        click(settings, R.string.change_password);
        started(settings, ChangePasswordActivity.class);
    }

    @Test
    public void personalDetailsShowAndSaveTheProfile() throws Exception {
        // not logged in: no profile loads, and save says it failed
        HomeActivity.sessionManager = KeyAppUtil.initAccessService(app);
        // With a service that is not logged in, save shows the failure toast instead of sending
        // anything.
        click(start(PersonalDetailsActivity.class), R.string.save);
        assertEquals(app.getString(R.string.failed_to_edit_personal_info), ShadowToast.getTextOfLatestToast());

        loggedIn("bob@example.com");
        PersonalDetailsActivity details = start(PersonalDetailsActivity.class);
        // The profile loads asynchronously; the email field being filled marks that it has
        // arrived.
        TestEnvironment.waitFor(() -> text(details, R.id.email).length() > 0);
        JSONObject profile = Screens.backend.profile("bob@example.com");
        assertEquals(profile.getString("firstName"), text(details, R.id.first_name));
        assertEquals(profile.getString("lastName"), text(details, R.id.last_name));
        assertEquals(profile.getString("streetAddress"), text(details, R.id.address));
        assertEquals(profile.getString("zipCode"), text(details, R.id.zip_code));
        assertEquals(profile.getString("city"), text(details, R.id.city));
        assertEquals(profile.getString("country"), text(details, R.id.country));
        assertEquals("bob@example.com", text(details, R.id.email));
        assertEquals(profile.getString("phoneNumber"), text(details, R.id.phone_number));

        // Saving with no field changed shows the edit prompt instead of calling the backend.
        click(details, R.string.save);
        assertEquals(app.getString(R.string.please_edit_personal_information), ShadowToast.getTextOfLatestToast());

        // The last seven digits of the clock make a number that most likely differs from the
        // stored one; for 1,700,001,234,567 ms the remainder is 1,234,567 and the phone becomes
        // +358401234567. The city check then shows that only the edited field changed.
        String phone = "+35840" + (System.currentTimeMillis() % 10_000_000);
        type(details, R.id.phone_number, phone);
        click(details, R.string.save);
        TestEnvironment.waitFor(() -> "Successfully updated user profile.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(phone, Screens.backend.profile("bob@example.com").getString("phoneNumber"));
        assertEquals(profile.getString("city"), Screens.backend.profile("bob@example.com").getString("city"));
    }

    @Test
    public void changePasswordChecksTheFieldsAndTheBackendsAnswer() throws Exception {
        String user = "carol@example.com", old = Screens.backend.password(user), changed = "Carol5Secret";
        loggedIn(user);
        ChangePasswordActivity screen = start(ChangePasswordActivity.class);
        TextView error = screen.findViewById(R.id.password_error);
        // The empty-field checks run in order old, new, confirm and then the match check, and each
        // click shows the first one not met; the confirmation differs from the new password by a
        // trailing letter.
        click(screen, R.string.change_password);
        assertEquals(app.getString(R.string.fill_password), error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());
        type(screen, R.id.old_password, old);
        click(screen, R.string.change_password);
        assertEquals(app.getString(R.string.fill_new_password), error.getText().toString());
        type(screen, R.id.new_password, changed);
        click(screen, R.string.change_password);
        assertEquals(app.getString(R.string.fill_confirm_password), error.getText().toString());
        type(screen, R.id.confirm_new_password, "Carol5Secrets");
        click(screen, R.string.change_password);
        assertEquals(app.getString(R.string.password_do_not_match), error.getText().toString());

        // Each candidate is typed into both new fields, so it passes the empty and match checks
        // and is expected to fail the strength check alone: the inline error hides and a dialog
        // shows the message, dismissed before the next round.
        for (String weak : new String[] {"Short1", "alllowercase1", "ALLUPPERCASE1", "Seventeen-Chars-X", "abcd efgh1"}) {
            type(screen, R.id.new_password, weak);
            type(screen, R.id.confirm_new_password, weak);
            click(screen, R.string.change_password);
            assertEquals(View.INVISIBLE, error.getVisibility());
            assertTrue(weak, ShadowDialog.getLatestDialog().isShowing());
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals(weak, app.getString(R.string.password_not_strong_enough), message.getText().toString());
            ShadowDialog.getLatestDialog().dismiss();
        }

        // Toasts are counted rather than read, since the text alone cannot tell a new answer from
        // the last one: more than zero means the backend's first answer arrived, more than one the
        // second.
        type(screen, R.id.old_password, "Not-" + old);
        type(screen, R.id.new_password, changed);
        type(screen, R.id.confirm_new_password, changed);
        click(screen, R.string.change_password);
        TestEnvironment.waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Failed to change password.", ShadowToast.getTextOfLatestToast());
        assertEquals(old, Screens.backend.password(user));

        // Only the old password is retyped; the new and confirm fields still hold the changed
        // password from the failed attempt.
        type(screen, R.id.old_password, old);
        click(screen, R.string.change_password);
        TestEnvironment.waitFor(() -> ShadowToast.shownToastCount() > 1);
        assertEquals("Successfully changed password.", ShadowToast.getTextOfLatestToast());
        assertEquals(changed, Screens.backend.password(user));

        // undone for the other tests
        Screens.logIn(user);
        // The user logs in again before changing back, as the session ended with the password
        // change.
        boolean[] undone = {false};
        KeyAppUtil.initAccessService(app).changePassword(changed, old, new OblenexService.ResultCallback() {
            public void onSuccess() {
                undone[0] = true;
            }

            public void onFailure(int code) {
            }
        });
        TestEnvironment.waitFor(() -> undone[0]);
    }

    @Test
    public void aboutShowsTheAppVersion() throws Exception {
        // The about screen is started from the intent settings sent; its version text must begin
        // with the package's versionName, and back must finish it.
        SettingsActivity settings = start(SettingsActivity.class);
        click(settings, R.string.about_the_app);
        AboutTheAppActivity about = next(settings, AboutTheAppActivity.class);
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertTrue(text(about, R.id.version), text(about, R.id.version).startsWith(version));
        click(about, R.string.back);
        assertTrue(about.isFinishing());
    }
}
