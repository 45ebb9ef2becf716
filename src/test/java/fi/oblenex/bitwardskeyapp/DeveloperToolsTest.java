/*
 * Exercises developer mode for a logged-in user against the backend from TestEnvironment. setUp
 * redirects Robolectric's log output into LOG in timestamped logcat form, so lines the app logs
 * reach its own log readers, and then logs in through the access service. start builds each
 * screen, idles the main looper and records its controller so tearDown can destroy it; waitForText
 * polls a view until a text appears. showsErrorsOnly logs one plain line and one error line and
 * checks the filter, and sentLog checks the chooser and mail intents before reading the attached
 * file. LocksInRange advertises and serves locks for the scanning parts.
 */
package fi.oblenex.bitwardskeyapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import app.res.OblenexService;

import fi.oblenex.bitwardskeyapp.logcat.LogcatListener;
import fi.oblenex.bitwardskeyapp.logcat.LogcatReader;
import fi.oblenex.service.TestEnvironment;
import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.common.Preferences;
import fi.stanley.stanleyapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import stubs.backend.BackendServer;
import stubs.lock.Lock;

/**
 * What bob, logged in, reaches through developer mode: Home's log panel, the log viewer, the SDK
 * test screen, and knock to open (an option of the log panels). The app reads its log by running
 * logcat: the stand-in in src/test/bin prints what Robolectric's log stream writes to LOG.
 */
@RunWith(RobolectricTestRunner.class)
public class DeveloperToolsTest {

    /**
     * Lock ids in hex, passed to inRange.lock to pick the lock to advertise or serve.
     */
    private static final String BIKE = "7c0ffee5d00dfa11", TECH = "a4b3c2d1e0f90817";
    /**
     * Relative path, so it resolves against the working directory of the test run.
     */
    private static final String LOG = "target/logcat.txt";

    private BackendServer backend;
    private Application app;
    private LocksInRange inRange;
    /**
     * Every screen built through start, in order, so tearDown can close each one.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = TestEnvironment.setUp();
        app = RuntimeEnvironment.getApplication();
        // Fine location is granted before any screen starts, so scans run without a permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        inRange = new LocksInRange(backend);
        // the phone's log as "logcat -v time" prints it: "12-16 18:13:45.123 E/Tag,thread( 4242): text"
        new FileOutputStream(LOG).close();
        // Autoflush makes each line reach the file as soon as it is written, while a reader may be
        // following it. Only println(String) is overridden, so other print methods write
        // unformatted text.
        ShadowLog.stream = new PrintStream(new FileOutputStream(LOG, true), true) {
            @Override
            public void println(String line) {
                // Adds the time and turns the first ": " into "( 4242): ". For example, "E/Lock:
                // battery alarm" becomes "<time> E/Lock( 4242): battery alarm".
                super.println(new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(new Date()) + " " + line.replaceFirst(": ", "( 4242): "));
            }
        };
        OblenexService service = KeyAppUtil.initAccessService(app);
        // Set before login, together with the service that reads Preferences.
        Preferences.getInstance().setBoolean("skip.maintenance", true);
        // A one-element array, so the anonymous callback can set a flag that the lambda below
        // reads.
        boolean[] in = {false};
        service.login("", "bob@example.com", backend.password("bob@example.com"), new OblenexService.ResultCallback() {
            public void onSuccess() {
                in[0] = true;
            }

            public void onFailure(int code) {
                throw new AssertionError("login " + code);
            }
        });
        // Blocks until onSuccess has run, so every test starts logged in.
        TestEnvironment.waitFor(() -> in[0]);
    }

    /** Leaving the screens stops their log readers; reports still under way are the test's own. */
    @After
    public void tearDown() throws Exception {
        // Screens a test has already destroyed itself are skipped, so none is destroyed twice.
        for (ActivityController<?> screen : started) {
            if (!screen.get().isDestroyed())
                screen.pause().stop().destroy();
        }
        // Stops further writes to the log file.
        ShadowLog.stream = null;
        TestEnvironment.finishReports();
    }

    private <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        // setup() runs the lifecycle to resumed, and idling the main looper then runs work the
        // screen posted before the test looks at it.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        started.add(controller);
        return controller;
    }

    private static void waitForText(TextView view, String text) throws InterruptedException {
        // Matches a substring, so partial lines and prefixes are enough.
        TestEnvironment.waitFor(() -> view.getText().toString().contains(text));
    }

    /** The app logs a line and an error: the panel shows the error only. */
    private static void showsErrorsOnly(TextView panel) throws InterruptedException {
        AppUtil.log("Lock", "scanning");
        AppUtil.logError("Lock", "battery alarm");
        waitForText(panel, "battery alarm");
        // The error has already appeared, so an unfiltered plain line logged before it would be
        // shown by now.
        assertFalse(panel.getText().toString().contains("scanning"));
    }

    /** The e-mail the user is asked to send, with its log file through the FileProvider. */
    private String sentLog(String recipient) throws Exception {
        // Takes the next started activity off the application's list, so it must follow the send
        // click with no other start in between.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertArrayEquals(new String[] {recipient}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Only the first attachment is checked. Its path is resolved under the app's files
        // directory to read the contents.
        Uri file = mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("fi.stanley.stanleyapp.log.provider", file.getAuthority());
        assertEquals("logs", file.getPathSegments().get(0));
        return new String(Files.readAllBytes(new File(app.getFilesDir(), file.getPath()).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void sevenTapsTurnOnDeveloperModeAndHomeShowsTheLogPanel() throws Exception {
        // The counter is static, so it is reset so that taps from another test do not count toward
        // seven.
        HomeActivity.developerModeTaps = 0; // the process's tap count
        ActivityController<HomeActivity> first = start(HomeActivity.class, null);
        HomeActivity home = first.get();
        assertEquals(View.GONE, home.findViewById(R.id.logcatview).getVisibility());
        home.onClickNavigationButton(null);
        // Seven clicks make the toast read "clicked 7 times" and set show.logger, as asserted
        // next.
        for (int tap = 0; tap < 7; tap++)
            home.findViewById(R.id.loggerViewText).performClick();
        assertEquals("clicked 7 times", ShadowToast.getTextOfLatestToast());
        assertTrue(Preferences.getInstance().getBoolean("show.logger"));
        androidx.appcompat.app.AlertDialog message = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.enable_development_message),
                ((TextView) message.findViewById(android.R.id.message)).getText().toString());
        // The negative button finishes this Home, and the Home it starts is the one built below.
        message.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
        first.pause().stop().destroy();

        // The new Home shows the log panel and hides the map.
        home = start(HomeActivity.class, shadowOf(app).getNextStartedActivity()).get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.logcatview).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.map).getVisibility());
        TextView panel = home.findViewById(R.id.logcat);
        showsErrorsOnly(panel);

        home.findViewById(R.id.options_button).performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // clickOnItem works by position, so reordering the options menu changes which option these
        // indexes reach.
        shadowOf(options).clickOnItem(4); // Logcat: show all
        shadowOf(options).clickOnItem(7); // Triple tap to open: the service starts knock detection
        assertTrue(Preferences.getInstance().getBoolean("logcat-showall") && Preferences.getInstance().getBoolean("detect.taps"));
        assertEquals(GestureService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Clicking the same item again switches the option off and stops GestureService.
        shadowOf(options).clickOnItem(7);
        assertEquals(GestureService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(options.isShowing());
        AppUtil.log("Lock", "scanning again");
        // With show all on, plain lines appear too, prefixed by "| " in the panel.
        waitForText(panel, "| scanning again");

        home.findViewById(R.id.clear_button).performClick();
        // Clearing empties the panel at once. The file sent next still holds the earlier lines, so
        // clearing affects only the view.
        assertEquals("", panel.getText().toString());
        home.findViewById(R.id.send_button).performClick();
        String log = sentLog("developer@mail.example");
        assertTrue(log.contains("battery alarm") && log.contains("scanning again"));
    }

    @Test
    public void theLogViewerShowsTheLiveLogAndOpensTheLockPickedInRange() throws Exception {
        ActivityController<LoggerActivity> screen = start(LoggerActivity.class, new Intent(app, LoggerActivity.class));
        LoggerActivity logger = screen.get();
        TextView view = logger.findViewById(R.id.loggerText);
        showsErrorsOnly(view);
        // left and back: the recent lines once, not again as logcat follows on
        screen.pause().resume();
        AppUtil.logError("Lock", "door closed");
        waitForText(view, "door closed");
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one equals
        // the number of occurrences. For example, text holding "battery alarm" once splits into
        // two pieces, which gives 1.
        assertEquals(1, view.getText().toString().split("battery alarm", -1).length - 1);
        logger.findViewById(R.id.clear_button).performClick();
        // After clearing, the view begins with the "== logcat started" line and no longer holds
        // the earlier error.
        assertTrue(view.getText().toString().startsWith("\n== logcat started"));
        assertFalse(view.getText().toString().contains("battery alarm"));

        logger.findViewById(R.id.option_button).performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // Show all is item 5 in this menu but item 4 on Home, because the two menus list different
        // options.
        shadowOf(options).clickOnItem(5); // Logcat: show all
        assertTrue(Preferences.getInstance().getBoolean("logcat-showall"));
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        logger.findViewById(R.id.ble_button).performClick();
        // TECH is advertised with the stronger signal, yet the picker lets the user choose.
        inRange.advertise(inRange.lock(BIKE), -80);
        inRange.advertise(inRange.lock(TECH), -50);
        // Waits for a dialog other than the options dialog, which is the lock picker.
        TestEnvironment.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != options);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[] {"Key cabinet inside", "Basement"}, shadowOf(picker).getItems());
        // Item 1 leads to BIKE being contacted, which serve then answers.
        shadowOf(picker).clickOnItem(1);
        assertEquals(Lock.Outcome.GRANTED, inRange.serve(inRange.lock(BIKE)));
        waitForText(view, "onAccessGranted()");

        // Sends to another recipient than Home's send button.
        logger.findViewById(R.id.save_or_send_button).performClick();
        assertTrue(sentLog("log-recipient@mail.example").contains("onAccessGranted()"));
    }

    /** The panels' log reader stopped and started at once, as a panel left and resumed. */
    @Test
    public void theLogReaderRunsOneLogcatAtATime() throws Exception {
        // Copy-on-write, because the reader's thread adds lines while the test thread clears and
        // scans the list.
        List<String> lines = new CopyOnWriteArrayList<>();
        LogcatReader reader = new LogcatReader(new LogcatListener() {
            @Override
            public void onLine(String line) {
                lines.add(line);
            }
        });
        reader.start();
        // Stopped before its thread has started logcat; the loop below checks that this leaves no
        // second reader running.
        reader.stop(); // before its thread has run logcat
        for (String line : new String[] {"door open", "door locked"}) {
            lines.clear();
            reader.stop();
            // Each round restarts the reader, as a panel does when left and resumed.
            reader.start();
            AppUtil.logError("Lock", line);
            TestEnvironment.waitFor(() -> lines.stream().anyMatch(s -> s.endsWith(line)));
            assertTrue(reader.isRunning());
            // Exactly one copy of the line: a logcat left over from an earlier start would deliver
            // it twice.
            assertEquals(1, lines.stream().filter(s -> s.endsWith(line)).count());
        }
        reader.stop();
    }

    @Test
    public void theSdkTestScreenWritesEachCallToItsLog() throws Exception {
        // The screen runs its SDK calls when it starts and writes each result to its text view.
        TestActivity screen = start(TestActivity.class, new Intent(app, TestActivity.class)).get();
        TextView log = screen.findViewById(R.id.textView);
        waitForText(log, "User profile tests ok");
        assertTrue(log.getText().toString().contains("Bike storage"));

        // the lock ids as Tlv.toAscii writes them: Bike storage's 7c0ffee5d00dfa11 is "|......."
        screen.findViewById(R.id.backgroundScanButton).performClick();
        inRange.advertise(inRange.lock(BIKE), -60);
        // Advertising once gives a found line and then a lost line.
        waitForText(log, "resource found: |....... [D0:A1:B2:C3:D4:F3]");
        waitForText(log, "resource lost: |....... [D0:A1:B2:C3:D4:F3]");
        screen.findViewById(R.id.backgroundScanButton).performClick();
        // The second click stops the background scan.
        waitForText(log, "Stopping background scan...");

        // With two locks in range, BIKE is advertised at -50 against TECH's -70 and is the one
        // selected.
        screen.findViewById(R.id.scanButton).performClick();
        inRange.advertise(inRange.lock(TECH), -70);
        inRange.advertise(inRange.lock(BIKE), -50);
        assertEquals(Lock.Outcome.GRANTED, inRange.serve(inRange.lock(BIKE)));
        waitForText(log, "found multiple resources, selecting |.......");
        waitForText(log, "access granted for resource |.......");

        // The first connect click ends in a disconnect and the second in the error asking for a
        // username and password.
        screen.findViewById(R.id.connectButton).performClick();
        waitForText(log, "disconnected");
        screen.findViewById(R.id.connectButton).performClick();
        waitForText(log, "error: Username and password needs to be set (programmatically)");
    }

    @Test
    public void threeKnocksOpenTheNearestLock() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor motion = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        // The sensor is registered before the service starts, so the gesture service finds one to
        // listen to.
        shadowOf(sensors).addSensor(motion);
        // With detect.taps set, initAccessService starts GestureService, whose intent is taken off
        // the list next.
        Preferences.getInstance().setBoolean("detect.taps", true);
        KeyAppUtil.initAccessService(app);
        Intent knocking = shadowOf(app).getNextStartedService();
        assertEquals(GestureService.class.getName(), knocking.getComponent().getClassName());
        GestureService gestures = Robolectric.buildService(GestureService.class, knocking).create().startCommand(0, 1).get();
        // The service runs in the foreground with the app's notification title.
        assertEquals(1406, shadowOf(gestures).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.notification_title),
                shadowOf(gestures).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        // after a pause, knock, 600 ms, knock, 250 ms, knock (timed by the wall clock): moves along z
        Thread.sleep(1100);
        // Each pause follows its knock, so knocks are 600 ms and then 250 ms apart, with no wait
        // after the last.
        for (long pause : new long[] {600, 250, 0}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(motion)
                    .setValues(new float[] {0.05f, 0.05f, 0.9f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
            Thread.sleep(pause);
        }
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        // Polled, because the knocks are handled on the service's own timing.
        TestEnvironment.waitFor(() -> vibrator.getMilliseconds() == 100); // heard: a short buzz
        inRange.advertise(inRange.lock(TECH), -70);
        inRange.advertise(inRange.lock(BIKE), -50);
        assertEquals(Lock.Outcome.GRANTED, inRange.serve(inRange.lock(BIKE)));
        TestEnvironment.waitFor(() -> vibrator.getMilliseconds() == 500); // opened: a long one
        // No GATT connection was opened to TECH, so only the nearer lock was contacted.
        assertTrue(shadowOf(inRange.adapter.getRemoteDevice(inRange.lock(TECH).address())).getBluetoothGatts().isEmpty());
    }
}
