/*
 * Robolectric tests of AppStore persistence with its singletons reset before each test. They cover
 * the login flag and auth token, resources with their tokens and validity windows, blacklist and
 * PIN rows tracked by delivery status through to deletion, and an upgrade of a version 4 database
 * to version 10. Resource ids are base64 strings made from hex, and resources are stored only
 * after a token has been saved for the user.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import fi.oblenex.service.TestEnvironment;
import fi.oblenex.service.common.AppUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStoreTest {

    private AppStore store;

    /**
     * The id is stored as base64 and reads back in hex as lowercase "0102a0ff".
     */
    private final String id = AppUtil.hexToBase64("0102A0FF");

    @Before
    public void setUp() throws Exception {
        // The reset gives each test a fresh AppStore instead of one carrying rows from an earlier
        // test.
        TestEnvironment.resetSingletons();
        store = AppStore.getInstance(RuntimeEnvironment.getApplication());
    }

    private void logIn() {
        // resources hang off the logged-in user's row, as after /login
        store.saveAuthToken("user@example.com", "{\"token\":\"abc\"}");
    }

    @Test
    public void keepsLoginStateAndAuthToken() {
        assertFalse(store.isLoggedIn());
        assertFalse(store.hasAuthToken());
        // With no token, the getter returns a marker string rather than null.
        assertEquals("RESULT_AUTH_TOKEN_NOT_AVAILABLE", store.getAuthTokenJson());

        store.saveAuthToken("user@example.com", "{\"token\":\"abc\"}");
        // The login state is a flag kept apart from the token, which is why it can be cleared at
        // the end while the token stays saved.
        store.setLoginState(true);

        assertTrue(store.isLoggedIn());
        assertTrue(store.hasAuthToken());
        assertEquals("{\"token\":\"abc\"}", store.getAuthTokenJson());
        assertEquals("user@example.com", store.getUserEmail());

        store.setLoginState(false);
        assertFalse(store.isLoggedIn());
    }

    @Test
    public void storesAResourceWithItsTokensAndValidityWindow() {
        logIn();
        // Both token windows are built from this instant: seed-now runs from now-60s to now+1h,
        // and seed-old from now-2h to now-1h.
        long now = System.currentTimeMillis();
        Resource resource = new Resource().setResourceIdEncoded(id).setMacAddress("AA:BB:CC:DD:EE:01")
                .setDescription("Front door").setAddress("Main street 1").setLatitude("60.1").setLongitude("24.9")
                .setSerialNumber(AppUtil.hexToBase64("5E01")).setSoftToken(true);
        store.saveUserResource("user@example.com", resource);
        store.saveResourceToken(new Token().setTokenId(id).setLabel("AABBCCDDEE01").setSeed(AppUtil.toBytes("seed-now"))
                .setNotBefore("" + (now - 60000)).setNotAfter("" + (now + 3600000)));
        store.saveResourceToken(new Token().setTokenId(id).setLabel("AABBCCDDEE01").setSeed(AppUtil.toBytes("seed-old"))
                .setNotBefore("" + (now - 7200000)).setNotAfter("" + (now - 3600000)));

        Resource read = store.getUserResource(id);
        assertEquals("Front door", read.getDescription());
        assertEquals("0102a0ff", read.getResourceIdHex());
        assertTrue(read.isSoftToken());
        // The resource can also be found by its MAC address, which gives back the base64 id.
        assertEquals(id, store.getUserResourceId("AA:BB:CC:DD:EE:01"));
        assertTrue(read.isValidAt(new Date(now)));
        // At now+2h both windows have ended, since the later one closes at now+1h, so the resource
        // is not valid.
        assertFalse(read.isValidAt(new Date(now + 7200000)));
        // At now only seed-now's window is open, because seed-old ended an hour earlier, so it is
        // the seed returned here and by selectActive.
        assertEquals("seed-now", new String(read.getTokenAt(new Date(now))));
        assertEquals("seed-now", new String(AppUtil.selectActive(store.getResourceTokens(id)).getSeed()));
        // The two tokens still count as a single resource.
        assertEquals(1, store.getUserResources().size());

        store.deleteResourceTokens(id);
        // The resource row survives deleting its tokens, but with no window it is valid at no
        // time.
        assertFalse(store.getUserResource(id).isValidAt(new Date(now)));
    }

    @Test
    public void tracksBlacklistAndPinRowsByDeliveryStatus() {
        logIn();
        store.saveUserResource("user@example.com", new Resource().setResourceIdEncoded(id).setDescription("Door"));
        // The blacklist row is keyed by the resource id in its value and by its label "7".
        Criteria blackList = new Criteria().setValue(id).setLabel("7").setValues(Arrays.asList("0A0B0C0D"));
        store.insertBlackList(blackList, "NOT_DELIVERED");
        store.saveBlackList(blackList, "NOT_DELIVERED");
        Options pins = new Options().setValue(id).setLabel("m-1").setValues(Arrays.asList("1234", "5678"));
        store.insertPinCodes(pins, "NOT_DELIVERED");
        store.savePinCodes(pins, "NOT_DELIVERED");

        // After both insert and save with the same status there is one pending blacklist row and
        // two PIN rows, one for each value.
        List<Criteria> pending = store.getPendingBlackList(id);
        assertEquals(1, pending.size());
        assertEquals("7", pending.get(0).getLabel());
        assertEquals(2, store.getPinCodes(id).size());
        // Nothing counts as delivered before the status update.
        assertTrue(store.getDeliveredBlackList(id).isEmpty());

        // written to the lock, not yet reported to the backend
        store.updateBlackListStatus(blackList, "DELIVERED");
        store.updatePinCodeStatus(pins, "DELIVERED");
        assertTrue(store.getPendingBlackList(id).isEmpty());
        assertEquals(1, store.getDeliveredBlackList(id).size());
        assertEquals(2, store.getDeliveredPinCodes(id).size());

        // reported: the delivered blacklist row goes
        store.deleteBlackListItem(id, "7");
        assertTrue(store.getDeliveredBlackList(id).isEmpty());
        // Once its only row is deleted, the summary has a null label.
        assertNull(store.getBlackListSummary(id).getLabel());

        // the PIN rows still hang off the resource: the user's data goes all the same
        store.clearUserData();
        // clearUserData removes the token and the resources even though delivered PIN rows still
        // refer to the resource.
        assertFalse(store.hasAuthToken());
        assertTrue(store.getUserResources().isEmpty());
    }

    @Test
    public void upgradesAVersion4Database() {
        // a version 4 database lacks just the columns that its upgrade branch adds
        SQLiteDatabase db = store.getWritableDatabase();
        // In each row the first entry is the table and the rest are the columns its upgrade branch
        // adds.
        String[][] added = {
                {"TABLE_RESOURCE_MAINTENANCE_DATA", "KEY_RESOURCE_SERIAL_NUMBER", "KEY_RESOURCE_BATTERY_LEVEL", "KEY_RESOURCE_ALARM",
                        "KEY_RESOURCE_EVENT_LOG_SERVER_ERROR_RESPONSE"},
                {"TABLE_RESOURCE_BLACK_LIST", "KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS_TO_RESOURCE"},
                {"TABLE_RESOURCE_PIN_CODE", "KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS_TO_RESOURCE"},
                {"TABLE_RESOURCE_ACCESS_LOG", "KEY_RESOURCE_ACCESS_DATE", "KEY_RESOURCE_ACCESS_STATUS", "KEY_RESOURCE_ACCESS_STATUS_INT",
                        "KEY_RESOURCE_ACCESS_ERROR_REASON", "KEY_RESOURCE_ACCESS_DATE_INT"},
                {"TABLE_USER_RESOURCES", "KEY_USER_RESOURCE_SOFT_TOKEN"}};
        for (String[] table : added) {
            for (int i = 1; i < table.length; i++)
                db.execSQL("ALTER TABLE " + table[0] + " DROP COLUMN " + table[i]);
        }
        // The version is set back to 4 and the helper closed, so the next open finds an older
        // stored version and runs the upgrade.
        db.setVersion(4);
        store.close();

        // The upgrade must climb all the way from 4 to 10.
        assertEquals(10, store.getWritableDatabase().getVersion());
        // Querying the added columns throws if any of them is missing; each cursor is closed at
        // once.
        for (String[] table : added)
            store.getReadableDatabase().query(table[0], Arrays.copyOfRange(table, 1, table.length), null, null, null, null, null).close();
    }
}
