/*
 * Robolectric tests that drive ServiceLogic against the stub BackendServer, then check both the
 * backend's records and the local AppStore, KeyStore and CryptoFactory state. Each test gets a
 * fresh backend from TestEnvironment.setUp, re-initialises ServiceLogic with the application, and
 * takes the AppStore singleton that ServiceLogic writes to. Failed calls are checked through the
 * failure helper, which turns a ServiceException into its detail string, a RESULT_ name, so each
 * test can assert the exact result.
 */
package app.auth.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.crypto.CryptoFactory;
import app.data.AppStore;
import app.data.Resource;
import app.data.User;

import fi.oblenex.service.TestEnvironment;
import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.common.CallbackRegistry;

import java.security.KeyStore;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceLogicTest {

    private BackendServer backend;

    private AppStore store;

    @Before
    public void setUp() throws Exception {
        // The returned stub is the backend that later asserts read from, through its devices,
        // profiles and passwords.
        backend = TestEnvironment.setUp();
        ServiceLogic.init(RuntimeEnvironment.getApplication());
        store = AppStore.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * The call must throw a ServiceException; any other Throwable fails with its toString as the
     * message. The fail call sits after the try, so its AssertionError is not swallowed by the
     * catch, and the return only satisfies the compiler.
     */
    private static String failure(Runnable call) {
        try {
            call.run();
        } catch (Throwable t) {
            assertTrue(t.toString(), t instanceof ServiceException);
            return ((ServiceException) t).getDetail();
        }
        fail("no ServiceException");
        return null;
    }

    @Test
    public void initializeLogsInRegistersTheDeviceAndSyncsTheLocks() throws Exception {
        // The device count is taken first so the test can prove that initialize adds exactly one
        // device.
        int devices = backend.devices().size();
        // The address is padded and mixed-case, yet the registered device is later found under the
        // lower-case address.
        ServiceLogic.initialize("", " Alice@Example.com ", "Alice2024pw");

        assertTrue(ServiceLogic.isLoggedIn());
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore is loaded with a null parameter before containsAlias can be asked.
        keyStore.load(null);
        assertTrue(keyStore.containsAlias("oblenex.user_cert"));
        // the HMAC key from /registerdevice was unwrapped with the device key and works
        assertTrue(CryptoFactory.getInstance().hasKey());
        // The unwrapped key is exercised with a real signature, which must be 20 bytes long.
        assertEquals(20, CryptoFactory.getInstance().sign("data".getBytes()).length);
        assertEquals(devices + 1, backend.devices().size());
        // the phone's attestation ("" while it has none) goes with its key
        JSONObject device = backend.devices().stream().filter(d -> d.optString("user").equalsIgnoreCase("alice@example.com")).findFirst().get();
        assertEquals(Objects.toString(CryptoFactory.getInstance().getAttestation(), ""), device.getJSONObject("deviceKeyAttestationChain").getString("attestation"));

        List<Resource> locks = store.getUserResources();
        assertEquals(3, locks.size());
        // Lock ids are hex in the fixture but base64 in the store, so the id is converted before
        // the lookup.
        String frontDoor = AppUtil.hexToBase64("fbefbe7a10c4d2e1");
        Resource front = store.getUserResource(frontDoor);
        assertEquals("Front door", front.getDescription());
        assertEquals("C4:A1:B2:C3:D4:E1", front.getMacAddress());
        assertEquals("alice-front-current", new String(front.getTokenAt(new Date())));
        // getAuthToken takes the raw id bytes, so the base64 id is decoded back, and it yields the
        // same current seed.
        assertEquals("alice-front-current", new String(ServiceLogic.getAuthToken(AppUtil.decodeBase64(frontDoor)).getSeed()));
        assertEquals("5", store.getPendingBlackList(frontDoor).get(0).getLabel());
        assertEquals(2, store.getPinCodes(frontDoor).size());
    }

    @Test
    public void loginFailuresGiveTheirResults() {
        // A wrong password must leave nothing behind: no login state and no stored token.
        assertEquals("RESULT_LOGIN_FAILED", failure(() -> ServiceLogic.login("alice@example.com", "wrong")));
        assertFalse(ServiceLogic.isLoggedIn());
        assertFalse(store.hasAuthToken());
    }

    @Test
    public void profileIsReadAndUpdated() {
        ServiceLogic.login("bob@example.com", "BobSecret9");
        User profile = ServiceLogic.getUserProfile();
        assertEquals("bob@example.com", profile.getEmail());
        assertNotNull(profile.getFirstName());

        // Only city and phone are set, and the backend profile must show both after the update.
        User change = new User();
        change.setCity("Turku");
        change.setPhoneNumber("+358500000001");
        User updated = ServiceLogic.updateUserProfile(change);
        assertEquals("Turku", updated.getCity());
        assertEquals("Turku", backend.profile("bob@example.com").optString("city"));
        assertEquals("+358500000001", backend.profile("bob@example.com").optString("phoneNumber"));
    }

    @Test
    public void changePasswordChecksTheOldAndTheNewPassword() {
        ServiceLogic.login("carol@example.com", "CarolNoLocks1");
        // The old password is checked, and the call fails when it does not match.
        assertEquals("RESULT_CHANGE_PASSWORD_OLD_PASSWORD_DOES_NOT_MATCH",
                failure(() -> ServiceLogic.changePassword("nope", "NewPassw0rd")));
        // A five-character new password is rejected under the rule named in the result.
        assertEquals("RESULT_CHANGE_PASSWORD_MUST_CONTAIN_8_TO_16_CHARS_AND_1_UPER_CHAR_1_LOWER_CHAR",
                failure(() -> ServiceLogic.changePassword("CarolNoLocks1", "short")));

        // After a success the backend holds the new password, the old one no longer logs in, and
        // the new one does.
        ServiceLogic.changePassword("CarolNoLocks1", "NewPassw0rd");
        assertEquals("NewPassw0rd", backend.password("carol@example.com"));
        assertEquals("RESULT_LOGIN_FAILED", failure(() -> ServiceLogic.login("carol@example.com", "CarolNoLocks1")));
        ServiceLogic.login("carol@example.com", "NewPassw0rd");
        assertTrue(ServiceLogic.isLoggedIn());
    }

    @Test
    public void logoutClearsTheLocalData() {
        // initialize rather than login is used, so that there are synced locks for logout to
        // clear.
        ServiceLogic.initialize("", "bob@example.com", "BobSecret9");
        assertFalse(store.getUserResources().isEmpty());

        ServiceLogic.logout();

        assertFalse(ServiceLogic.isLoggedIn());
        assertFalse(store.hasAuthToken());
        assertTrue(store.getUserResources().isEmpty());
        // Logout also removes the crypto key, not only the token and the resources.
        assertFalse(CryptoFactory.getInstance().hasKey());
    }

    @Test
    public void anExpiredSessionDropsTheTokenAndTellsTheApp() {
        ServiceLogic.login("bob@example.com", "BobSecret9");
        // Overwriting the saved token with one the backend rejects makes the next call fail with
        // RESULT_AUTH_TOKEN_EXPIRED.
        store.saveAuthToken("bob@example.com", "stale-token");
        // A one-element array lets the lambda record the callback.
        boolean[] expired = {false};
        CallbackRegistry.register("AUTH_TOKEN_EXPIRED", () -> expired[0] = true);

        assertEquals("RESULT_AUTH_TOKEN_EXPIRED", failure(() -> ServiceLogic.getKeyEntries(true)));
        // Pending main-looper tasks are run before the flag is read, so the registered callback
        // shows as fired only after this idle.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(expired[0]);
        // The dropped token reads back as the RESULT_AUTH_TOKEN_NOT_AVAILABLE marker.
        assertEquals("RESULT_AUTH_TOKEN_NOT_AVAILABLE", store.getAuthTokenJson());
    }

    @Test
    public void errorMessagesComeFromTheirPinnedStrings() {
        // -13 has a message of its own, distinct from -5, while -14 gets the same message as 0.
        String thirteen = ServiceLogic.getErrorMessage(-13);
        assertNotNull(thirteen);
        assertFalse(thirteen.equals(ServiceLogic.getErrorMessage(-5)));
        assertEquals(ServiceLogic.getErrorMessage(0), ServiceLogic.getErrorMessage(-14));
    }
}
