/*
 * Drives HomeActivity for a user with no locks and a user with two. home() closes any Home still
 * open, logs the user in, builds a new Home and waits until its list has the expected row count.
 * Location and map are provided by RecordingLocationClient and RecordingMap, which the tests
 * install into the activity. Assertions read rows through the list adapter and also check map
 * markers and camera, dialogs and started activities. The open list holds each Home controller, so
 * every one is destroyed when it is replaced or when the test ends.
 */
package fi.oblenex.bitwardskeyapp;

import static fi.oblenex.bitwardskeyapp.Screens.click;
import static fi.oblenex.bitwardskeyapp.Screens.next;
import static fi.oblenex.bitwardskeyapp.Screens.started;
import static fi.oblenex.bitwardskeyapp.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.data.AppStore;
import app.res.OblenexService;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import fi.oblenex.service.TestEnvironment;
import fi.oblenex.service.common.AppUtil;
import fi.stanley.stanleyapp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.location.RecordingLocationClient;
import stubs.maps.RecordingMap;

/**
 * Home with the user's locks (list, map, lock info), its drawer and logging out. Bob's locks:
 * Bike storage in Helsinki, Technical room in Tampere.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * The addresses exactly as the list headers and map marker titles show them.
     */
    private static final String HELSINKI = "Mannerheimintie 12, 00100 Helsinki", TAMPERE = "Hameenkatu 3, 33100 Tampere";

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Screens.setUp returns the application used for string lookups and system services.
        app = Screens.setUp();
    }

    /** The rows as shown: "address | distance" for headers, the lock's name for locks. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A null adapter gives an empty list, which matters after setAdapter(null). Each getView
        // call with a null convertView builds a new row, and a row counts as a header when it has
        // a section title.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView title = row.findViewById(R.id.tvSectionTitle);
            // Headers read "address | distance". The distance is empty until a location is known,
            // which gives rows such as HELSINKI + " | ".
            rows.add(title != null ? title.getText() + " | " + ((TextView) row.findViewById(R.id.distance)).getText()
                    : ((TextView) row.findViewById(R.id.resource_name)).getText().toString());
        }
        return rows;
    }

    /** Home screens still open: closed as the user leaves them (their refresh timers stop). */
    private final List<ActivityController<HomeActivity>> open = new ArrayList<>();

    @After
    public void leaveHome() {
        // home() clears the list after destroying, so each controller is destroyed once.
        for (ActivityController<HomeActivity> home : open)
            home.pause().stop().destroy();
    }

    /**
     * Row counts include headers: two addresses with one lock each give 4, and a user without
     * locks gives 0.
     */
    private ActivityController<HomeActivity> home(String user, int rows) throws Exception {
        for (ActivityController<HomeActivity> home : open)
            home.pause().stop().destroy();
        open.clear();
        Screens.logIn(user);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        open.add(home);
        ListView list = home.get().findViewById(R.id.resourceListView);
        // Waits for the lock refresh to fill the list.
        TestEnvironment.waitFor(() -> rows(list).size() == rows);
        return home;
    }

    /**
     * A real down and up 50 ms apart at (1,1), so the view's touch handling runs instead of
     * performClick.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The drawer after a frame: its slide moves on at each frame, which Robolectric does not draw. */
    private static DrawerLayout drawn(DrawerLayout drawer) {
        // Advances the drawer's slide by one step. waitFor calls this repeatedly until the drawer
        // settles.
        drawer.computeScroll();
        return drawer;
    }

    private static View navRow(HomeActivity home, int position) {
        ListView nav = home.findViewById(R.id.navList);
        return nav.getAdapter().getView(position, null, nav);
    }

    @Test
    public void homeListsTheLocksUnderAddressesWithDistance() throws Exception {
        LocksInRange inRange = new LocksInRange(Screens.backend);
        // For a user without locks, the empty-state header and body are shown with the no_locks
        // text.
        HomeActivity none = home("carol@example.com", 0).get();
        assertEquals(View.VISIBLE, none.findViewById(R.id.empty_resource_list_header).getVisibility());
        assertEquals(View.VISIBLE, none.findViewById(R.id.empty_resource_list_body).getVisibility());
        assertEquals(app.getString(R.string.no_locks), text(none, R.id.empty_resource_list_header));
        KeyAppUtil.disconnect();
        // Waits for the static lock list to clear before the next user's Home is built.
        TestEnvironment.waitFor(() -> HomeActivity.resources == null);

        HomeActivity home = home("bob@example.com", 4).get();
        ListView list = home.findViewById(R.id.resourceListView);
        assertEquals(Arrays.asList(HELSINKI + " | ", "Bike storage", TAMPERE + " | ", "Technical room"), rows(list));
        assertEquals(View.GONE, home.findViewById(R.id.empty_resource_list_header).getVisibility());

        // in Tampere: the nearest address first, with distances
        RecordingLocationClient.installIn(home).setLastLocation(RecordingLocationClient.location(61.4978, 23.7610));
        new RecordingMap().deliverTo(home);
        // Sorted by distance: Tampere at 0 m first, then Helsinki at a distance between 100 and
        // 199 km, with one optional decimal.
        TestEnvironment.waitFor(() -> rows(list).get(0).startsWith(TAMPERE));
        List<String> shown = rows(list);
        assertEquals(TAMPERE + " | 0 m", shown.get(0));
        assertEquals("Technical room", shown.get(1));
        // Dots in the address are escaped for the regex, and the actual row is the failure
        // message.
        assertTrue(shown.get(2), shown.get(2).matches(HELSINKI.replace(".", "\\.") + " \\| 1\\d\\d(\\.\\d)? km"));
        assertEquals("Bike storage", shown.get(3));

        click(home, R.string.refresh);
        // While refreshing, the button is hidden and the progress wheel shown; both swap back when
        // the refresh ends, and the rows stay the same.
        assertEquals(View.GONE, home.findViewById(R.id.refreshButton).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.progressWheel).getVisibility());
        TestEnvironment.waitFor(() -> home.findViewById(R.id.refreshButton).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.progressWheel).getVisibility());
        TestEnvironment.waitFor(() -> rows(list).size() == 4);
        assertEquals(shown, rows(list));

        // a lock's signal while the list is cleared (as during an opening): the refresh goes on
        list.setAdapter(null);
        inRange.advertise(inRange.lock("7c0ffee5d00dfa11"), -50);
        TestEnvironment.waitFor(() -> HomeActivity.resources.stream().anyMatch(lock -> lock.getRssi() == -50));
        // The signal updated the lock's rssi, and updatingList is false afterwards.
        assertFalse(HomeActivity.updatingList);
    }

    @Test
    public void mapShowsAMarkerPerLockAndMyLocation() throws Exception {
        HomeActivity home = home("bob@example.com", 4).get();
        RecordingLocationClient location = RecordingLocationClient.installIn(home);
        RecordingMap map = new RecordingMap();
        map.deliverTo(home);
        List<String> markers = new ArrayList<>();
        for (MarkerOptions marker : map.getMarkers())
            markers.add(marker.getTitle() + " " + marker.getPosition());
        // One marker per address, in list order, each titled with the address at its coordinates.
        assertEquals(Arrays.asList(HELSINKI + " " + new LatLng(60.1698, 24.9386), TAMPERE + " " + new LatLng(61.4978, 23.7610)), markers);

        location.setLastLocation(RecordingLocationClient.location(60.45, 22.27));
        TestEnvironment.waitFor(() -> map.getCameraPosition().target.equals(new LatLng(60.45, 22.27)));
        // The camera moves to the last known location at zoom 15, and my-location is enabled.
        assertEquals(15f, map.getCameraPosition().zoom, 0f);
        assertTrue(map.isMyLocationEnabled());

        TestEnvironment.waitFor(() -> !location.getLocationCallbacks().isEmpty());
        // Waits until a location request is registered; a second map delivery must not add
        // another.
        map.deliverTo(home); // ready again before a location update came: still one request
        assertEquals(1, location.getLocationCallbacks().size());
        // A location update moves the camera to the new position.
        location.deliverLocation(RecordingLocationClient.location(61.5, 23.8));
        TestEnvironment.waitFor(() -> map.getCameraPosition().target.equals(new LatLng(61.5, 23.8)));
    }

    @Test
    public void infoIconOpensTheLockInfoWithItsHistory() throws Exception {
        Screens.logIn("bob@example.com");
        AppStore store = AppStore.getInstance(app);
        String bike = AppUtil.hexToBase64("7c0ffee5d00dfa11");
        long now = System.currentTimeMillis();
        // Three access log entries for the first lock, one second apart; the history lists them
        // under today's header.
        store.saveAccessLog(bike, now - 3000, 1, 0);
        store.saveAccessLog(bike, now - 2000, 3, -12);
        store.saveAccessLog(bike, now - 1000, 2, 262);
        HomeActivity home = home("bob@example.com", 4).get();

        ListView list = home.findViewById(R.id.resourceListView);
        // Row 1 is Bike storage, under its address header at row 0, since no location has
        // reordered the list.
        list.getAdapter().getView(1, null, list).findViewById(R.id.resource_info).performClick();
        ResourceInfoActivity info = next(home, ResourceInfoActivity.class);
        // The extra holds the lock id as upper-case hex.
        assertEquals("7C0FFEE5D00DFA11", info.getIntent().getStringExtra("RESOURCE_DETAILS"));
        assertEquals("Bike storage", text(info, R.id.resource_info_header));
        assertEquals("Bike storage", text(info, R.id.resource_details));
        assertEquals(HELSINKI, text(info, R.id.resource_address));
        assertEquals("Basement", text(info, R.id.additional_info));
        // bob's current token: from 3 h before the backend started to 72 h after
        SimpleDateFormat day = new SimpleDateFormat("EEE dd MMM yyyy", Locale.getDefault());
        // Expected dates come from the backend's start time with the same day format the screen
        // uses.
        assertEquals(day.format(new Date(Screens.backend.startTime() - 3 * 3600_000L)), text(info, R.id.resource_valid_from_date));
        assertEquals(day.format(new Date(Screens.backend.startTime() + 72 * 3600_000L)), text(info, R.id.resource_valid_till_date));
        ImageView validity = info.findViewById(R.id.resource_validity_status_image);
        // The validity image and error message shown for this token.
        assertEquals(R.drawable.circle_shape_blue, shadowOf(validity.getDrawable()).getCreatedFromResId());
        assertEquals(app.getString(R.string.access_revoked), text(info, R.id.resource_error_message));

        ListView history = info.findViewById(R.id.resourceInfoListView);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < history.getAdapter().getCount(); i++) {
            View row = history.getAdapter().getView(i, null, history);
            TextView title = row.findViewById(R.id.tvSectionTitle);
            entries.add(title != null ? title.getText().toString()
                    : ((TextView) row.findViewById(R.id.resource_access_status)).getText().toString());
        }
        // Today's header is the dayDateFormat text split at commas, with the first part
        // upper-cased and the second kept; parts after a second comma are dropped.
        String[] today = KeyAppUtil.dayDateFormat.format(new Date()).split(",");
        assertEquals(Arrays.asList(today[0].toUpperCase() + "," + today[1],
                app.getString(R.string.access_denied),
                app.getString(R.string.access_error) + "\n" + app.getString(R.string.resource_not_in_range),
                app.getString(R.string.access_granted)), entries);
    }

    @Test
    public void drawerShowsTheMenuAndTheUser() throws Exception {
        HomeActivity home = home("bob@example.com", 4).get();
        DrawerLayout drawer = home.findViewById(R.id.drawerLayout);
        click(home, R.string.menu);
        TestEnvironment.waitFor(() -> drawn(drawer).isDrawerOpen(Gravity.START));
        // The user's name is filled in after the drawer opens, so it is polled.
        TestEnvironment.waitFor(() -> text(home, R.id.navHeaderUserName).length() > 0);
        assertEquals("Bob Berg", text(home, R.id.navHeaderUserName));
        assertEquals("bob@example.com", text(home, R.id.navHeaderEmailAddress));
        // The environment label is visible and shows the test_environment text.
        assertEquals(View.VISIBLE, home.findViewById(R.id.navHeaderEnvironment).getVisibility());
        assertEquals(app.getString(R.string.test_environment), text(home, R.id.navHeaderEnvironment));
        ListView nav = home.findViewById(R.id.navList);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < nav.getAdapter().getCount(); i++)
            items.add(((TextView) navRow(home, i).findViewById(R.id.navText)).getText().toString());
        assertEquals(Arrays.asList("Home", "Settings", "Log out"), items);

        // Tapping Home closes the drawer; after reopening, Settings starts SettingsActivity.
        tap(navRow(home, 0));
        TestEnvironment.waitFor(() -> !drawn(drawer).isDrawerOpen(Gravity.START));
        click(home, R.string.menu);
        tap(navRow(home, 1));
        started(home, SettingsActivity.class);
    }

    @Test
    public void logOutFromTheDrawerOrOnSessionExpiryShowsLogin() throws Exception {
        HomeActivity home = home("bob@example.com", 4).get();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // One alarm is scheduled while logged in, and none after logging out.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        logOutFromTheDrawer(home);
        OblenexService service = KeyAppUtil.initAccessService(app);
        assertFalse(service.isLoggedIn());
        // Logging out also clears the auth token, the stored locks and the static lock list.
        assertFalse(AppStore.getInstance(app).hasAuthToken());
        assertTrue(AppStore.getInstance(app).getUserResources().isEmpty());
        assertEquals(null, HomeActivity.resources);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // the session had already ended elsewhere: log out still leads to login
        HomeActivity ended = home("bob@example.com", 4).get();
        // Ends the session without logging out; the drawer's log out must still reach Login.
        KeyAppUtil.disconnect();
        TestEnvironment.waitFor(() -> !service.isLoggedIn());
        logOutFromTheDrawer(ended);

        // the backend refuses the session: back to login
        HomeActivity again = home("bob@example.com", 4).get();
        // A token the backend refuses makes the next refresh log the user out, start Login and
        // delete the token.
        AppStore.getInstance(app).saveAuthToken("bob@example.com", "stale-token");
        click(again, R.string.refresh);
        TestEnvironment.waitFor(() -> !service.isLoggedIn());
        started(again, LoginActivity.class);
        assertFalse(AppStore.getInstance(app).hasAuthToken());

        // logged out and in again: the next refusal starts Login once and closes the Home that is open
        logOutFromTheDrawer(home("bob@example.com", 4).get());
        HomeActivity last = home("bob@example.com", 4).get();
        AppStore.getInstance(app).saveAuthToken("bob@example.com", "stale-token");
        click(last, R.string.refresh);
        TestEnvironment.waitFor(() -> !service.isLoggedIn());
        started(last, LoginActivity.class);
        // Only one Login was started, and this Home is finishing.
        assertEquals(null, shadowOf(last).getNextStartedActivity());
        assertTrue(last.isFinishing());
    }

    private void logOutFromTheDrawer(HomeActivity home) throws Exception {
        click(home, R.string.menu);
        // Row 2 is Log out. The confirmation message is checked before confirming, and then Home
        // finishes and starts Login.
        tap(navRow(home, 2));
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.logout_alert_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        TestEnvironment.waitFor(() -> home.isFinishing());
        started(home, LoginActivity.class);
    }
}
