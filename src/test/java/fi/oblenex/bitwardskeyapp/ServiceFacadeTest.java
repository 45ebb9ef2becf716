/*
 * Tests the access service the way the screens obtain it, against the backend replacement and
 * simulated locks. Each test logs a user in and calls one service operation with a callback that
 * appends a short label to heard, then awaits the exact list of labels it expects. setUp rebuilds
 * the environment before every test, grants fine location, turns Bluetooth on through LocksInRange
 * and sets the maintenance-skip preference; finishReports runs after each test. Opening tests must
 * call requestAccess or selectResource before LocksInRange.serve, because serve waits until the
 * service has opened a GATT connection to the lock's address.
 */
package fi.oblenex.bitwardskeyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import app.data.AppStore;
import app.data.Token;
import app.res.Device;
import app.res.OblenexService;
import app.res.Resource;

import fi.oblenex.service.TestEnvironment;
import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.common.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackendServer;
import stubs.lock.Lock;

/**
 * The service as the screens get it (KeyAppUtil.initAccessService), against the backend
 * replacement and locks that advertise and answer over Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceFacadeTest {

    /**
     * Lock ids in hex; resource() matches them to each resource's id bytes ignoring case, while
     * the open callback prints the id through AppUtil.toHexString, so granted labels are expected
     * with the id uppercased. FRONT is advertised in tests but is not among the logged-in user's
     * locks.
     */
    private static final String BIKE = "7c0ffee5d00dfa11", TECH = "a4b3c2d1e0f90817", FRONT = "fbefbe7a10c4d2e1";

    private BackendServer backend;
    private Application app;
    private LocksInRange inRange;
    private BluetoothAdapter adapter;
    private OblenexService service;
    /** What the callbacks heard, in order. */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = TestEnvironment.setUp();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        inRange = new LocksInRange(backend);
        adapter = inRange.adapter;
        service = KeyAppUtil.initAccessService(app);
        Preferences.getInstance().setBoolean("skip.maintenance", true);
    }

    @After
    public void finishReports() throws Exception {
        TestEnvironment.finishReports();
    }

    /**
     * Waits for exactly one "login ok" and clears heard, so a failed login stops the test here
     * with its code shown in the assertion.
     */
    private void logIn(String user) throws Exception {
        service.login("", user, backend.password(user), result("login"));
        await("login ok");
    }

    /**
     * Success is heard as "name ok" and failure as "name code", so an expected label such as
     * "login 6" names both the operation and the failure code.
     */
    private OblenexService.ResultCallback result(String name) {
        return new OblenexService.ResultCallback() {
            public void onSuccess() {
                heard.add(name + " ok");
            }

            public void onFailure(int code) {
                heard.add(name + " " + code);
            }
        };
    }

    /**
     * Waits until at least as many labels as expected have arrived, then compares the whole list
     * in order, so an extra, missing or reordered callback fails; clearing leaves the next await
     * starting from empty.
     */
    private void await(String... events) throws Exception {
        TestEnvironment.waitFor(() -> heard.size() >= events.length);
        assertEquals(Arrays.asList(events), heard);
        heard.clear();
    }

    /**
     * Looks the id up in the service's resource list without refreshing it, failing the test with
     * the id if the user has no such lock.
     */
    private Resource resource(String id) throws Exception {
        for (Resource resource : service.getResourceInfo(false)) {
            if (AppUtil.toHexString(resource.getResourceIdBytes()).equalsIgnoreCase(id))
                return resource;
        }
        throw new AssertionError("no lock " + id);
    }

    private OblenexService.OpenCallback open() {
        return new OblenexService.OpenCallback() {
            public void onMultipleResourcesFound(List<Resource> resources, OblenexService.ResourceSelector selection) {
                heard.add("several");
            }

            public void onResourceNotFound(Resource resource) {
                heard.add("not found");
            }

            public void onAccessGranted(Resource resource) {
                heard.add("granted " + AppUtil.toHexString(resource.getResourceIdBytes()));
            }

            public void onAccessDenied(Resource resource, int cause) {
                heard.add("denied " + cause);
            }

            public void onError(Resource resource, int error) {
                heard.add("error " + error);
            }
        };
    }

    @Test
    public void logInAndDisconnectWithTheScreensResultCodes() throws Exception {
        // Nothing has been heard right after login returns, so the result is delivered
        // asynchronously; a wrong password is expected to fail with code 6 and leave the user
        // logged out.
        service.login("", "bob@example.com", "wrong", result("login"));
        assertTrue(heard.isEmpty());
        await("login 6");
        assertFalse(service.isLoggedIn());

        logIn("bob@example.com");
        assertTrue(service.isConnected() && service.isInitialized() && service.isAuthenticated());

        // Disconnecting is expected to end both the login and the initialized state.
        service.disconnect(new OblenexService.DisconnectCallback() {
            public void onDisconnected() {
                heard.add("disconnected");
            }

            public void onDisconnectError(int code) {
                heard.add("disconnect " + code);
            }
        });
        await("disconnected");
        assertFalse(service.isLoggedIn() || service.isInitialized());
    }

    @Test
    public void serverDownIsACommunicationError() throws Exception {
        TestEnvironment.serverDown(true);
        // The finally brings the backend back up even if the assertion fails; while it is down,
        // login is expected to fail with code 27.
        try {
            service.login("", "bob@example.com", backend.password("bob@example.com"), result("login"));
            await("login 27");
        } finally {
            TestEnvironment.serverDown(false);
        }
    }

    @Test
    public void fetchResourcesReturnsTheSyncedLocks() throws Exception {
        logIn("bob@example.com");
        List<Resource> locks = new ArrayList<>();
        // Refreshing from the backend must yield the user's two locks, with the description, MAC
        // address and validity held in the data file.
        service.fetchResources(true, new OblenexService.ResourceListener() {
            public void onResources(List<Resource> resources) {
                locks.addAll(resources);
                heard.add("locks");
            }

            public void onResourcesError(int code) {
                heard.add("error " + code);
            }
        });
        await("locks");
        assertEquals(2, locks.size());
        assertEquals("Bike storage", resource(BIKE).getDescription());
        assertEquals("D0:A1:B2:C3:D4:F3", resource(BIKE).getMacAddress());
        assertTrue(resource(BIKE).isValidNow());
        // one Resource per lock, shared with the screens, so scans update what they show
        assertTrue(locks.contains(resource(BIKE)));
    }

    @Test
    public void scanGivesSignalUpdatesAndLostLocks() throws Exception {
        logIn("bob@example.com");
        Resource bike = resource(BIKE);
        service.startScan(new OblenexService.ScanListener() {
            public void onResourceUpdated(Resource resource) {
                heard.add(resource.getDescription() + " " + resource.getRssi());
            }

            public void onResourceLost(Resource resource) {
                heard.add(resource.getDescription() + " lost");
            }

            public void onError(int code) {
                heard.add("error " + code);
            }
        });
        assertTrue(service.isScanning());
        // The FRONT advertisement at -40 yields no label because it is not the user's lock, so
        // only the two signal readings of the bike lock are heard, in the order advertised.
        inRange.advertise(inRange.lock(BIKE), -70);
        inRange.advertise(inRange.lock(FRONT), -40); // not one of bob's locks
        inRange.advertise(inRange.lock(BIKE), -55);
        await("Bike storage -70", "Bike storage -55");
        assertEquals(-55, bike.getRssi());

        // With no further advertisement the service must report the lock lost on its own, after
        // which its signal reads 0.
        await("Bike storage lost");
        assertEquals(0, bike.getRssi());
        service.stopScan();
        assertFalse(service.isScanning());
    }

    @Test
    public void requestAccessOpensALockInRange() throws Exception {
        logIn("bob@example.com");
        // The lock's outcome comes from its side of the exchange, and the service must store
        // exactly one access log under the Base64 form of the lock id.
        service.requestAccess(resource(BIKE), open());
        assertEquals(Lock.Outcome.GRANTED, inRange.serve(inRange.lock(BIKE)));
        await("granted " + BIKE.toUpperCase());
        assertEquals(1, AppStore.getInstance(app).getAccessLogs(AppUtil.hexToBase64(BIKE)).size());
    }

    @Test
    public void withoutAValidTokenTheLockIsRefused() throws Exception {
        logIn("bob@example.com");
        AppStore store = AppStore.getInstance(app);
        // Keeps only a token whose notAfter, read as milliseconds, is already past; get() throws
        // if the data file gives the user no such token for this lock. All tokens for the lock are
        // then deleted and only the expired one saved, so the lock refuses and the service reports
        // cause 257.
        Token expired = store.getResourceTokens(AppUtil.hexToBase64(BIKE)).stream()
                .filter(token -> Long.parseLong(token.getNotAfter()) < System.currentTimeMillis()).findFirst().get();
        store.deleteResourceTokens(AppUtil.hexToBase64(BIKE));
        store.saveResourceToken(expired);

        service.requestAccess(resource(BIKE), open());
        assertEquals(Lock.Outcome.REFUSED, inRange.serve(inRange.lock(BIKE)));
        await("denied 257");
    }

    @Test
    public void withBluetoothOffNothingIsOpened() throws Exception {
        logIn("bob@example.com");
        // With the adapter off the request fails with error -10 before any GATT connection to the
        // lock's MAC address is made.
        shadowOf(adapter).setEnabled(false);
        assertTrue(service.isScanBlocked());
        service.requestAccess(resource(BIKE), open());
        await("error -10");
        assertTrue(shadowOf(adapter.getRemoteDevice("D0:A1:B2:C3:D4:F3")).getBluetoothGatts().isEmpty());
    }

    @Test
    public void oneOpeningAtATime() throws Exception {
        logIn("bob@example.com");
        // The second request, made while the first is pending, fails at once with -6; the first
        // still completes when the lock serves it.
        service.requestAccess(resource(BIKE), open());
        service.requestAccess(resource(TECH), open());
        await("error -6");
        assertEquals(Lock.Outcome.GRANTED, inRange.serve(inRange.lock(BIKE)));
        await("granted " + BIKE.toUpperCase());
    }

    @Test
    public void anUnknownLockInRangeIsNotFound() throws Exception {
        logIn("bob@example.com");
        // The request names no lock, so the service must take one from what advertises; FRONT
        // alone advertises and is not the user's, so the result is "not found" and no connection
        // is made to it.
        service.requestAccess(new OblenexService.AccessRequestCallback() {
            public void onResourceSelectionRequired(List<Resource> resources, OblenexService.ResourceSelector selection) {
                heard.add("several");
            }

            public void onResourceNotFound(Resource resource) {
                heard.add("not found");
            }

            public void onAccessGranted(Resource resource) {
                heard.add("granted");
            }

            public void onAccessDenied(Resource resource, int cause) {
                heard.add("denied " + cause);
            }

            public void onError(Resource resource, int error) {
                heard.add("error " + error);
            }
        });
        inRange.advertise(inRange.lock(FRONT), -40);
        await("not found");
        assertTrue(shadowOf(adapter.getRemoteDevice(inRange.lock(FRONT).address())).getBluetoothGatts().isEmpty());
    }

    @Test
    public void selectResourceOpensTheNearestLock() throws Exception {
        logIn("bob@example.com");
        // The callback always picks the first resource offered; since the lock advertised at -50
        // is the one served and the -80 one gets no connection, the test holds only if the list
        // comes with the strongest signal first.
        service.selectResource(new OblenexService.SelectCallback() {
            public void onSelectResource(List<Resource> resources, OblenexService.ResourceSelector selection) {
                heard.add(resources.size() + " found");
                selection.select(resources.get(0));
            }

            public void onResourceNotFound(Resource resource) {
                heard.add("not found");
            }

            public void onAccessGranted(Resource resource) {
                heard.add("granted " + resource.getDescription());
            }

            public void onAccessDenied(Resource resource, int cause) {
                heard.add("denied " + cause);
            }

            public void onError(Resource resource, int error) {
                heard.add("error " + error);
            }
        });
        inRange.advertise(inRange.lock(BIKE), -80);
        inRange.advertise(inRange.lock(TECH), -50);
        assertEquals(Lock.Outcome.GRANTED, inRange.serve(inRange.lock(TECH)));
        await("2 found", "granted Technical room");
        assertTrue(shadowOf(adapter.getRemoteDevice(inRange.lock(BIKE).address())).getBluetoothGatts().isEmpty());
    }

    @Test
    public void aSessionRefusedByTheBackendTellsTheListeners() throws Exception {
        logIn("bob@example.com");
        // A stale auth token saved for the user makes the backend refuse the next call: listeners
        // must hear an expired token and the list callback error 29. The two arrive through
        // different callbacks, so only their presence is checked, not their order.
        service.addSessionListener(expired -> heard.add("expired " + expired.isTokenExpired()));
        AppStore.getInstance(app).saveAuthToken("bob@example.com", "stale-token");
        service.getResources(true, new OblenexService.ResourceListCallback() {
            public void onSuccess(List<Resource> resources) {
                heard.add("locks");
            }

            public void onError(int code) {
                heard.add("error " + code);
            }
        });
        TestEnvironment.waitFor(() -> heard.size() == 2);
        assertTrue(heard.containsAll(Arrays.asList("expired true", "error 29")));
    }

    @Test
    public void profileAndPasswordAnswerThroughTheirCallbacks() throws Exception {
        logIn("carol@example.com");
        Device[] profile = {null};
        OblenexService.DeviceCallback answer = new OblenexService.DeviceCallback() {
            public void onSuccess(Device device) {
                profile[0] = device;
                heard.add("profile " + device.getEmail());
            }

            public void onError(int code) {
                heard.add("profile " + code);
            }
        };
        // The same callback answers both reading and updating the profile; the updated city must
        // reach the backend's copy.
        service.getUserProfile(answer);
        await("profile carol@example.com");
        profile[0].setCity("Oulu");
        service.updateUserProfile(profile[0], answer);
        await("profile carol@example.com");
        assertEquals("Oulu", backend.profile("carol@example.com").optString("city"));

        String old = backend.password("carol@example.com");
        // A wrong old password fails with code 1 and leaves the password as it was; only the right
        // one changes it.
        service.changePassword("nope", "Carol2Passw0rd", result("password"));
        await("password 1");
        service.changePassword(old, "Carol2Passw0rd", result("password"));
        await("password ok");
        assertEquals("Carol2Passw0rd", backend.password("carol@example.com"));
        logIn("carol@example.com"); // the backend ended the session
        // Changes the password back to the one the test started with.
        service.changePassword("Carol2Passw0rd", old, result("password"));
        await("password ok");
    }
}
