/*
 * Robolectric tests of the app's background delivery against the stub backend. Logging in sets an
 * alarm, running AlarmReceiver by hand fills the user's resource list from the backend, and
 * logging out clears the alarm. A connectivity broadcast to SendUndeliveredMaintenanceData sends
 * maintenance data, blacklist and PIN delivery states and device details that were stored as
 * undelivered. Results are checked on both sides, in the backend's recorded reports and in
 * AppStore, by polling with TestEnvironment.waitFor.
 */
package fi.oblenex.service.server.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import app.auth.logic.ServiceLogic;
import app.data.AppStore;
import app.data.MaintenanceRecord;
import app.data.Details;
import app.data.Resource;

import fi.oblenex.service.TestEnvironment;
import fi.oblenex.service.common.AppUtil;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundDeliveryTest {

    private BackendServer backend;

    private Application app;

    private AppStore store;

    @Before
    public void setUp() throws Exception {
        // The backend returned here is the one whose recorded reports the tests read.
        // ServiceLogic.init and AppStore.getInstance both take the Robolectric application as
        // context.
        backend = TestEnvironment.setUp();
        app = RuntimeEnvironment.getApplication();
        ServiceLogic.init(app);
        store = AppStore.getInstance(app);
    }

    @Test
    public void theAlarmSetAtLoginSyncsAndIsCancelledAtLogout() throws Exception {
        ServiceLogic.login("alice@example.com", "Alice2024pw");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        // Login alone schedules the alarm but leaves the resource list empty, so the three
        // resources below can only come from the receiver's sync.
        assertTrue(store.getUserResources().isEmpty());

        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        TestEnvironment.waitFor(() -> store.getUserResources().size() == 3);

        ServiceLogic.logout();
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void storedReportsAreSentWhenTheNetworkComesBack() throws Exception {
        ServiceLogic.initialize("", "bob@example.com", "BobSecret9");
        Resource lock = store.getUserResource(AppUtil.hexToBase64("a4b3c2d1e0f90817"));
        String id = lock.getResourceIdString();
        // These are the list sizes before the test saves anything. The waits look for growth past
        // them, and the new reports are then read at exactly these indices.
        int maintenance = backend.maintenanceReports().size();
        int blackLists = backend.blackListDeliveries().size();
        int pins = backend.pinDeliveries().size();
        int deviceInfos = backend.deviceInfos().size();

        // as left by an opening whose reports could not be sent
        store.saveMaintenanceData(new MaintenanceRecord().setResourceId(id).setSerialNumber(lock.getSerialNumber()).setBatteryLevel("80")
                .setEventLog("[log-1,log-2]").setDeliveryStatus("NOT_DELIVERED"), "NOT_DELIVERED", "NO_RESPONSE_CODE");
        // A maintenance record and device info saved as NOT_DELIVERED, plus blacklist and PIN
        // summaries set to DELIVERED, make up the state the receiver is expected to report. Each
        // has a matching backend list checked below.
        store.updateBlackListStatus(store.getBlackListSummary(id), "DELIVERED");
        store.updatePinCodeStatus(store.getPinCodeSummary(id), "DELIVERED");
        store.saveDeviceInfo(new Details().setResourceId(id).setSerialNumber(lock.getSerialNumber()).setFirmwareInfo("fw 2.1")
                .setBuildHash("abc123").setMacAddress(lock.getMacAddress()), "NOT_DELIVERED");

        new SendUndeliveredMaintenanceData().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        TestEnvironment.waitFor(() -> backend.maintenanceReports().size() > maintenance
                && backend.blackListDeliveries().size() > blackLists
                && backend.pinDeliveries().size() > pins
                && backend.deviceInfos().size() > deviceInfos);
        JSONObject report = backend.maintenanceReports().get(maintenance);
        // The lock was looked up by the Base64 form of its id, yet the report carries the id as
        // upper-case hex.
        assertEquals("A4B3C2D1E0F90817", report.optString("resourceId"));
        assertEquals("log-1", report.getJSONArray("logs").getString(0));
        assertEquals("fw 2.1", backend.deviceInfos().get(deviceInfos).optString("firmwareInfo"));
        assertEquals("9", backend.blackListDeliveries().get(blackLists).optString("snapshotVersion"));
        // Once sent, the delivered blacklist and the maintenance records are expected to be
        // removed from the store.
        TestEnvironment.waitFor(() -> store.getDeliveredBlackList(id).isEmpty() && store.getMaintenanceData(id).isEmpty());
    }
}
