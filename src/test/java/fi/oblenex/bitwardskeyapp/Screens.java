package fi.oblenex.bitwardskeyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.res.OblenexService;

import fi.oblenex.service.TestEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackendServer;

/**
 * What the screen tests share: a phone with a secure lock screen and location granted, against
 * the backend replacement; screens started the way the app starts them, views found by the text
 * the user sees.
 */
final class Screens {

    static BackendServer backend;

    /** Fresh singletons and no screen state left from an earlier test in this JVM. */
    static Application setUp() throws Exception {
        backend = TestEnvironment.setUp();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        HomeActivity.sessionManager = null;
        HomeActivity.resources = null;
        HomeActivity.resourcesById = null;
        HomeActivity.listItems = null;
        HomeActivity.groupTitles = null;
        HomeActivity.currentUser = null;
        return app;
    }

    /** Logs the user in through the service, as LoginActivity does. */
    static void logIn(String user) throws Exception {
        OblenexService service = KeyAppUtil.initAccessService(RuntimeEnvironment.getApplication());
        boolean[] done = {false};
        service.login("", user, backend.password(user), new OblenexService.ResultCallback() {
            public void onSuccess() {
                done[0] = true;
            }

            public void onFailure(int code) {
                throw new AssertionError("login " + code);
            }
        });
        TestEnvironment.waitFor(() -> done[0]);
    }

    static <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** The activity started the expected screen next. */
    static Intent started(Activity from, Class<? extends Activity> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The screen the activity started next, which must be the expected one, started as the app does. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        return Robolectric.buildActivity(expected, started(from, expected)).setup().get();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Clicks the view showing this text. */
    static void click(Activity screen, int stringId) {
        View view = find(screen.getWindow().getDecorView(), screen.getString(stringId));
        assertNotNull("nothing shows " + screen.getString(stringId), view);
        view.performClick();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
