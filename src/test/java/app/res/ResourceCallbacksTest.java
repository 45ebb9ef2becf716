/*
 * Robolectric tests of ResourceCallbacks, which takes lock events as ResourceInfoImpl objects and
 * passes them on to OblenexService's app callbacks, to its session and to AppStore's access log.
 * setUp stores one user, one resource with ID and MAC, and a token valid for an hour. It starts
 * the service with an AccessCallback that records each event as a string in heard. Callbacks reach
 * the app through the main looper, so each test idles it before asserting.
 */
package app.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.data.AppStore;
import app.data.TimeWindow;
import app.data.Token;
import app.resourceinfo.ResourceInfoImpl;

import fi.oblenex.service.TestEnvironment;
import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.common.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceCallbacksTest {

    /**
     * The raw lock id; the store keys the resource by its base64 form.
     */
    private static final byte[] ID = {0x0a, 0x0b, 0x0c, 0x0d};
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private final List<String> heard = new ArrayList<>();
    private AppStore store;
    private OblenexService service;
    private ResourceCallbacks callbacks;

    @Before
    public void setUp() throws Exception {
        TestEnvironment.resetSingletons();
        store = AppStore.getInstance(RuntimeEnvironment.getApplication());
        store.saveAuthToken("user@example.com", "{}");
        String id = AppUtil.encodeBase64(ID);
        store.saveUserResource("user@example.com", new app.data.Resource().setResourceIdEncoded(id).setDescription("Door").setMacAddress(MAC)
                .setSerialNumber(AppUtil.hexToBase64("5E01")));
        long now = System.currentTimeMillis();
        store.saveResourceToken(new Token().setTokenId(id).setSeed(AppUtil.toBytes("seed"))
                .setNotBefore("" + (now - 60000)).setNotAfter("" + (now + 3600000)));
        service = OblenexService.init(RuntimeEnvironment.getApplication(), null);
        service.setAccessCallback(new OblenexService.AccessCallback() {
            public void onAccessGranted(Resource resource) {
                heard.add("granted " + resource.getMacAddress());
            }

            public void onAccessDenied(Resource resource, int cause) {
                heard.add("denied " + cause);
            }

            public void onAccessError(Resource resource, int error) {
                heard.add("error " + error);
            }
        });
        callbacks = new ResourceCallbacks(service, store);
    }

    @Test
    public void outcomesReachTheAppAndTheAccessLog() {
        // The two result-code bytes read high byte first give the cause: 1*256 + 6 = 262.
        ResourceInfoImpl lock = new ResourceInfoImpl().setResourceType("NFC").setResourceId(ID).setResultCode(new byte[] {1, 6});
        callbacks.onAccessDenied(lock);
        callbacks.onResourceError(-13, lock);
        // An id with no stored resource produces neither an app callback nor a log row, which is
        // why heard holds only two entries.
        callbacks.onResourceNotFound(new ResourceInfoImpl().setResourceType("NFC").setResourceId(new byte[] {0x66}));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("denied 262", "error -13"), heard);
        // Denied entries are logged with status 2 and their cause, errors with status 3 and their
        // code, in the order they arrived.
        List<TimeWindow> log = store.getAccessLogs(AppUtil.encodeBase64(ID));
        assertEquals(Arrays.asList("2 262", "3 -13"), Arrays.asList(
                log.get(0).getStatus() + " " + log.get(0).getReason(), log.get(1).getStatus() + " " + log.get(1).getReason()));
    }

    @Test
    public void aRequestedOpeningEndsWithItsOutcomeOnly() throws Exception {
        List<String> request = new ArrayList<>();
        // Starting a session on the stored resource must succeed before the grants are fed in.
        assertTrue(service.session.start(service.findResourceById(AppUtil.encodeBase64(ID)), new OblenexService.RequestCallback() {
            public void onResourceNotFound(Resource resource) {}
            public void onAccessDenied(Resource resource, int cause) {}
            public void onError(Resource resource, int error) {}

            public void onAccessGranted(Resource resource) {
                request.add("granted " + resource.getMacAddress());
            }
        }));

        // An NFC grant matched by id leaves the session open and does not reach the request
        // callback.
        callbacks.onAccessGranted(new ResourceInfoImpl().setResourceType("NFC").setResourceId(ID));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.session.isClosed());
        // The BLE grant for the session's MAC closes the session and ends the request. Both grants
        // reached the app, and each one reports the stored MAC.
        callbacks.onAccessGranted(new ResourceInfoImpl().setResourceType("BLE").setMacAddress(MAC));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("granted " + MAC), request);
        assertEquals(Arrays.asList("granted " + MAC, "granted " + MAC), heard);
        assertTrue(service.session.isClosed());
    }

    @Test
    public void theAppChoosesAmongTheUsersLocksFound() {
        List<String> chosen = new ArrayList<>();
        // The selector always picks the last resource it is offered.
        service.session.setSelector((resources, selection) -> selection.select(resources.get(resources.size() - 1)));
        // Of the two addresses only MAC is a stored lock, and it is the one chosen.
        callbacks.onSelectResource(new String[] {MAC, "11:22:33:44:55:66"}, chosen::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(MAC), chosen);
    }
}
