/*
 * Plays a lock reader against NFCService: a Lock from the test library sends APDUs through
 * transceive, which wraps each in a HostApduService command message and collects the answer from
 * the replies Messenger. Before each test the backend replacement and singletons are set up
 * afresh, and an access callback appends every granted, denied or error event to heard, so tests
 * compare that list, the lock's own state and what the backend received. After each test the
 * queued AsyncTask reports are drained before the singletons are reset, so no report from one test
 * lands in the next.
 */
package fi.oblenex.service.resource.communication;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.IMessenger;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import app.auth.logic.ServiceLogic;
import app.data.AppStore;
import app.data.TimeWindow;
import app.data.Token;
import app.res.OblenexService;
import app.res.Resource;

import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.common.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fi.oblenex.service.TestEnvironment;

import stubs.backend.BackendServer;
import stubs.lock.Lock;

/**
 * NFC openings as a lock reader drives them: HostApduService messages to NFCService, answered
 * through sendResponseApdu; the backend replacement holds the user's locks and takes the reports.
 */
@RunWith(RobolectricTestRunner.class)
public class NFCServiceTest {

    /**
     * Lock resource ids in lower-case hex; reports and callbacks may carry them upper-cased, so
     * comparisons upper-case or ignore case.
     */
    private static final String FRONT = "fbefbe7a10c4d2e1", GARAGE = "3fa9c2e01b7d44f8", BIKE = "7c0ffee5d00dfa11",
            TECH = "a4b3c2d1e0f90817";

    private BackendServer backend;

    private NFCService service;
    /**
     * Callback events in arrival order, as "granted <id>", "denied <cause>" or "error <code>".
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Last answer the service sent; transceive clears it first, so null means no answer came.
     */
    private byte[] reply;
    /** The NFC stack's end: takes the answer as it is sent (the message is still in dispatch). */
    private final Messenger replies = new Messenger(new IMessenger.Stub() {
        @Override
        public void send(Message message) {
            reply = message.getData().getByteArray(HostApduService.KEY_DATA);
        }
    });
    /**
     * Lets each Lock send its APDUs through this test's transceive.
     */
    private final Lock.Link nfc = this::transceive;

    @Before
    public void setUp() throws Exception {
        backend = TestEnvironment.setUp();
        Application app = RuntimeEnvironment.getApplication();
        // The service is only created; send binds to it directly for each message.
        service = Robolectric.buildService(NFCService.class).create().get();
        OblenexService.init(app, null).setAccessCallback(new OblenexService.AccessCallback() {
            public void onAccessGranted(Resource resource) {
                heard.add("granted " + AppUtil.toHexString(resource.getResourceIdBytes()));
            }

            public void onAccessDenied(Resource resource, int cause) {
                heard.add("denied " + cause);
            }

            public void onAccessError(Resource resource, int error) {
                heard.add("error " + error);
            }
        });
    }

    @After
    public void finishReports() throws Exception {
        // The serial AsyncTask queue and the looper are drained before the reset, so a report
        // posted by this test cannot arrive after the next test has replaced the singletons.
        TestEnvironment.finishReports();
        shadowOf(Looper.getMainLooper()).idle();
        TestEnvironment.resetSingletons();
    }

    private void logIn(String user) {
        // Login then sync fills AppStore with the user's tokens, which the taps and the token
        // lookups below rely on.
        ServiceLogic.login(user, backend.password(user));
        ServiceLogic.syncData();
    }

    private Lock lock(String id) throws Exception {
        // The lock is built from the same data file the backend serves and shares its start time.
        return new Lock(BackendServer.DEFAULT_DATA_FILE, id, backend.startTime());
    }

    private static String stored(String hex) {
        // AppStore keys resources by the Base64 form of the hex id.
        return AppUtil.hexToBase64(hex);
    }

    @Test
    public void validTokenOpensWritesTheAccessLogAndTellsTheApp() throws Exception {
        logIn("alice@example.com");
        Preferences.getInstance().setBoolean("skip.maintenance", true);

        assertEquals(Lock.Outcome.GRANTED, lock(FRONT).tap(nfc));

        // The callback gives the id upper-cased, as toHexString does; the grant writes one access
        // log entry with status 1.
        assertEquals(Arrays.asList("granted " + FRONT.toUpperCase()), heard);
        List<TimeWindow> log = AppStore.getInstance(service).getAccessLogs(stored(FRONT));
        assertEquals(1, log.size());
        assertEquals(1, log.get(0).getStatus());
    }

    @Test
    public void expiredTokenIsDenied() throws Exception {
        logIn("alice@example.com");
        AppStore store = AppStore.getInstance(service);
        // Keeps one token whose notAfter has already passed and makes it the only stored token for
        // FRONT, so no valid token is left.
        Token expired = store.getResourceTokens(stored(FRONT)).stream()
                .filter(token -> Long.parseLong(token.getNotAfter()) < System.currentTimeMillis()).findFirst().get();
        store.deleteResourceTokens(stored(FRONT));
        store.saveResourceToken(expired);

        assertEquals(Lock.Outcome.REFUSED, lock(FRONT).tap(nfc));

        // The refusal reaches the app as a denial with cause 257, and its access log entry gets
        // status 2 where a grant gets 1.
        assertEquals(Arrays.asList("denied 257"), heard);
        assertEquals(2, store.getAccessLogs(stored(FRONT)).get(0).getStatus());
    }

    @Test
    public void loggedOutThereIsNoAnswer() throws Exception {
        // Without a login the lock gets no answer and the app hears nothing.
        assertEquals(Lock.Outcome.NO_ANSWER, lock(FRONT).tap(nfc));
        assertTrue(heard.isEmpty());
    }

    @Test
    public void locksLogsAndDeviceInfoReachTheBackend() throws Exception {
        logIn("alice@example.com");
        Lock lock = lock(GARAGE).addLog(new byte[] {0x01, 0x02, 0x03, 0x04, 0x10}).setBattery(12, new byte[] {0x02});

        assertEquals(Lock.Outcome.GRANTED, lock.tap(nfc));

        // Reports reach the backend from background tasks, so await polls until both have arrived.
        await(() -> reportOf(backend.maintenanceReports(), GARAGE) != null && reportOf(backend.deviceInfos(), GARAGE) != null);
        JSONObject maintenance = reportOf(backend.maintenanceReports(), GARAGE);
        // Spaces are stripped from the lock's side and quotes from the report's, so both text
        // forms compare equal.
        assertEquals(lock.logsHandedOver().toString().replace(" ", ""), maintenance.getJSONArray("logs").toString().replace("\"", ""));
        assertEquals("12", maintenance.getString("batteryLevel"));
        JSONObject deviceInfo = reportOf(backend.deviceInfos(), GARAGE);
        assertEquals(AppUtil.toHexString(lock.firmwareInfo()), deviceInfo.getString("firmwareInfo"));
        assertEquals(AppUtil.toHexString(lock.buildHash()), deviceInfo.getString("buildHash"));
        assertEquals("C4:A1:B2:C3:D4:E2", deviceInfo.getString("macAddress"));
    }

    @Test
    public void blacklistAndPinCodesReachTheLockAndAreReportedDelivered() throws Exception {
        logIn("alice@example.com");
        Lock lock = lock(BIKE);

        assertEquals(Lock.Outcome.GRANTED, lock.tap(nfc));

        assertEquals("[F0E1D2C3B4A59687]", lock.blacklist().toString());
        assertEquals(Arrays.asList("YgAGMjkwMzE4", "YgAGNjY0NDIw"), lock.pinCodes());
        await(() -> reportOf(backend.blackListDeliveries(), BIKE) != null && reportOf(backend.pinDeliveries(), BIKE) != null);
        assertEquals("1", reportOf(backend.blackListDeliveries(), BIKE).getString("snapshotVersion"));
        assertEquals("7003", reportOf(backend.pinDeliveries(), BIKE).getString("maintenanceId"));
        // Once the backend confirms delivery, the delivered pin codes are cleared from AppStore.
        await(() -> AppStore.getInstance(service).getDeliveredPinCodes(stored(BIKE)).isEmpty());
    }

    @Test
    public void lockClockMoreThanFiveMinutesOffIsSet() throws Exception {
        logIn("bob@example.com");
        // An offset of -7 * 60000 ms puts the lock 420000 ms, seven minutes, behind, and one
        // set-time command is expected.
        Lock lock = lock(TECH).setClockOffset(-7 * 60000);

        assertEquals(Lock.Outcome.GRANTED, lock.tap(nfc));

        assertEquals(1, lock.setTimeCommands().size());
        // After the command the lock's clock is within 61 seconds of real time.
        assertTrue(Math.abs(lock.clock() - System.currentTimeMillis()) < 61000);
        assertTrue(reportOf(backend.setTimeRequests(), TECH) != null);
    }

    @Test
    public void tapsCutOffMidExchangeAreReportedAndDoNotSpoilTheNext() throws Exception {
        logIn("alice@example.com");
        Preferences.getInstance().setBoolean("skip.maintenance", true);
        Lock lock = lock(FRONT);

        // Cut-off taps on both sides of a complete one: each is reported as error -13, and the
        // complete tap between them still opens.
        cutOffTap();
        assertEquals(Lock.Outcome.GRANTED, lock.tap(nfc));
        cutOffTap();

        assertEquals(Arrays.asList("error -13", "granted " + FRONT.toUpperCase(), "error -13"), heard);
    }

    @Test
    public void getResponseWithNothingPendingIsRefused() throws Exception {
        logIn("alice@example.com");
        // After SELECT, a GET RESPONSE with nothing buffered is answered 6900 both without and
        // with the trailing Le byte.
        transceive(new byte[] {0x00, (byte) 0xa4, 0x04, 0x00, 0x06, 'f', 'l', 'e', 'f', 's', 'a'});

        assertEquals("6900", AppUtil.toHexString(transceive(new byte[] {0x00, (byte) 0xc0, 0x00, 0x00})));
        assertEquals("6900", AppUtil.toHexString(transceive(new byte[] {0x00, (byte) 0xc0, 0x00, 0x00, 0x00})));
    }

    /** SELECT and the first frame of a chained challenge, then the field is lost. */
    private void cutOffTap() {
        transceive(new byte[] {0x00, (byte) 0xa4, 0x04, 0x00, 0x06, 'f', 'l', 'e', 'f', 's', 'a'});
        transceive(new byte[] {(byte) 0x80, 0x02, 0x00, 0x01, 0x05, 0x01, 0x00, 0x08, (byte) 0xfb, (byte) 0xef});
        // Link loss arrives as MSG_DEACTIVATED with DEACTIVATION_LINK_LOSS, as the NFC stack sends
        // it.
        send(Message.obtain(null, HostApduService.MSG_DEACTIVATED, HostApduService.DEACTIVATION_LINK_LOSS, 0));
    }

    private static JSONObject reportOf(List<JSONObject> reports, String lockId) {
        // Matches lockResourceId, falling back to resourceId, ignoring case; null when no report
        // matches.
        return reports.stream().filter(report -> lockId.equalsIgnoreCase(report.optString("lockResourceId", report.optString("resourceId")))).findFirst().orElse(null);
    }

    /** The NFC stack's side: the command to the service, its answer from sendResponseApdu. */
    private byte[] transceive(byte[] apdu) {
        // Cleared first so that a command the service leaves unanswered returns null.
        reply = null;
        Message command = Message.obtain(null, HostApduService.MSG_COMMAND_APDU);
        Bundle data = new Bundle();
        data.putByteArray(HostApduService.KEY_DATA, apdu);
        command.setData(data);
        // The service answers through replyTo, here the replies Messenger.
        command.replyTo = replies;
        send(command);
        return reply;
    }

    /** Delivers the message and lets the main looper and the NFC thread finish their work. */
    private void send(Message message) {
        try {
            new Messenger(service.onBind(new Intent())).send(message);
            // The looper is idled, then a marker posted to the NFCHandler thread waits for the
            // work queued there before it, and the looper is idled again for anything that thread
            // posted back.
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch nfcDone = new CountDownLatch(1);
            AppUtil.getHandler("NFCHandler").post(nfcDone::countDown);
            assertTrue(nfcDone.await(30, SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        } catch (Exception e) {
            // Checked exceptions become test failures, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 20 seconds, idling the main looper each round so that posted results are
        // delivered.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
