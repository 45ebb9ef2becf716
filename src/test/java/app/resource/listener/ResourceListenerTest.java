/*
 * Drives ResourceListener directly, with an AppStore that holds one user resource whose id is ID,
 * and checks both the bytes it returns and the callbacks it makes. Test input is challenge,
 * result, maintenance and lock-list messages built as TLV bytes. setUp fills the store and
 * installs Events, which appends one string per callback to events in call order; each test ends
 * by comparing that list. The helpers tlv and bytes build both the input and the expected output.
 * token stores tokens whose validity windows are relative to the current time, and tags renders
 * parsed TLV tags as hex so command order can be compared as text.
 */
package app.resource.listener;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.data.AppStore;
import app.data.Resource;
import app.data.Token;
import app.resourceinfo.Credentials;
import app.resourceinfo.Flags;
import app.resourceinfo.ResourceInfo;

import fi.oblenex.service.TestEnvironment;
import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.common.Preferences;
import fi.oblenex.service.resource.communication.tlv.Tlv;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceListenerTest {

    /**
     * ID is the resource id saved in setUp and the id the challenges name. CHALLENGE is the
     * eight-byte value that challenge() embeds and that the expected checksum covers.
     */
    private static final byte[] ID = {0x0a, 0x0b, 0x0c, 0x0d}, CHALLENGE = {1, 2, 3, 4, 5, 6, 7, 8};
    private final ResourceListener listener = new ResourceListener();
    /**
     * Appended to by Events, one entry per callback in the order the listener made them. Tests
     * compare the whole list, so an extra or missing callback fails them.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Handed out by buildMaintenanceResponse and replaced by whatever onMaintenanceComplete
     * receives, so after maintenance it holds the listener's result rather than the test's input.
     */
    private Credentials completed;
    private AppStore store;

    @Before
    public void setUp() throws Exception {
        // Runs before the store is fetched and filled, so the data below is all the store holds
        // for the test.
        TestEnvironment.resetSingletons();
        store = AppStore.getInstance(RuntimeEnvironment.getApplication());
        store.saveAuthToken("user@example.com", "{}");
        // The id is stored as Base64 of ID, so challenge(ID) matches this resource. The serial
        // from hex 5E01 equals the two bytes that challenge() puts under tag 0x21.
        store.saveUserResource("user@example.com", new Resource().setResourceIdEncoded(AppUtil.encodeBase64(ID))
                .setMacAddress("AA:BB:CC:DD:EE:01").setSerialNumber(AppUtil.hexToBase64("5E01")));
        listener.setEventCallback(new Events());
    }

    /**
     * Stores a token under the resource's id, with the seed string as its key bytes and a window
     * given as decimal millisecond strings offset from now. For example, token("current", -60000,
     * 3600000) is valid from one minute ago until one hour ahead.
     */
    private void token(String seed, long fromNow, long toNow) {
        long now = System.currentTimeMillis();
        store.saveResourceToken(new Token().setTokenId(AppUtil.encodeBase64(ID)).setSeed(AppUtil.toBytes(seed))
                .setNotBefore("" + (now + fromNow)).setNotAfter("" + (now + toNow)));
    }

    /**
     * Three TLVs in order: the id under 0x01, CHALLENGE under 0x15 and the bytes 5E 01 under 0x21.
     */
    private static byte[] challenge(byte[] id) {
        return bytes(tlv(0x01, id), tlv(0x15, CHALLENGE), tlv(0x21, new byte[] {0x5e, 0x01}));
    }

    @Test
    public void answersTheChallengeWithTheCurrentTokenOnly() throws Exception {
        // Of the three windows, one lies wholly in the past, one spans now and one lies wholly in
        // the future, so only "current" may be used.
        token("expired", -7200000, -3600000);
        token("current", -60000, 3600000);
        token("coming", 3600000, 7200000);

        byte[] answer = listener.onResourceChallenge(challenge(ID));

        // The expected answer is computed here from the "current" seed. The token id is the first
        // 8 bytes of its SHA-1 digest, and the checksum is HMAC-SHA1 keyed with the seed over
        // CHALLENGE, then ID, then that token id.
        byte[] seed = AppUtil.toBytes("current");
        byte[] tokenId = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(seed), 8);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(seed, "HmacSHA1"));
        byte[] checksum = mac.doFinal(bytes(CHALLENGE, ID, tokenId));
        // The reply nests the 0x16 token id and the 0xee checksum inside one 0xe0 TLV. A
        // successful answer reports no event.
        assertArrayEquals(tlv(0xe0, bytes(tlv(0x16, tokenId), tlv(0xee, checksum))), answer);
        assertTrue(events.isEmpty());
    }

    @Test
    public void staysSilentWithoutAUsableToken() throws Exception {
        token("expired", -7200000, -3600000);
        // Known resource but only an expired token: an empty array, and an "denied 0101" event
        // carrying that result code.
        assertEquals(0, listener.onResourceChallenge(challenge(ID)).length);
        // An id with no stored resource also returns an empty array, but reports "not found 66"
        // instead of a denial.
        assertEquals(0, listener.onResourceChallenge(challenge(new byte[] {0x66})).length);
        // A message without the 0x15 challenge returns null and adds no event, which is why events
        // ends with just two entries.
        assertNull(listener.onResourceChallenge(tlv(0x01, ID)));
        assertEquals(Arrays.asList("denied 0101", "not found 66"), events);
    }

    @Test
    public void reportsTheLocksResult() {
        // Four result payloads. F5 00 is expected to report granted with the resource id, 01 06
        // denied with that code, and both 00 00 and the empty array error -4.
        for (byte[] result : new byte[][] {{(byte) 0xf5, 0}, {0x01, 0x06}, {0x00, 0x00}, {}}) {
            // Each result comes after a discovery, the order in which the listener is called
            // elsewhere in these tests.
            listener.onResourceDiscovered(null);
            listener.onResourceResult(ID, result);
        }
        assertEquals(Arrays.asList("granted 0A0B0C0D", "denied 0106", "error -4", "error -4"), events);
    }

    @Test
    public void maintenanceCarriesFlagsAndCredentialsAsTlvs() throws Exception {
        // Twenty 0x08 TLVs of eight bytes each, differing only in the last byte, so the blacklist
        // is long enough to be split across commands.
        ByteArrayOutputStream blacklist = new ByteArrayOutputStream();
        for (int i = 0; i < 20; i++)
            blacklist.write(tlv(0x08, new byte[] {0, 0, 0, 0, 0, 0, 0, (byte) i}));
        byte[] pins = bytes(tlv(0x62, "123456".getBytes()), tlv(0x62, "654321".getBytes()));
        byte[] setTime = tlv(0x35, new byte[] {1, 2, 3, 4});
        // Maintenance starts with a time setting, the blacklist and two PIN TLVs; the listener's
        // step 1 output is built from these.
        completed = new Credentials.CredentialsBuilder().setTimeSetting(setTime).setBlacklist(blacklist.toByteArray())
                .setPinCodeSettings(pins).build();
        listener.onResourceDiscovered(null);

        // Step 0 with logs under 0x22: Events records "logs 07" and returns every flag enabled,
        // and the reply is three empty TLVs, 0x34, 0x37 and 0x33.
        assertArrayEquals(bytes(tlv(0x34, new byte[0]), tlv(0x37, new byte[0]), tlv(0x33, new byte[0])),
                listener.onResourceMaintenance((byte) 0, tlv(0x22, new byte[] {7})));
        List<Tlv> commands = Tlv.parseAll(listener.onResourceMaintenance((byte) 1, new byte[0]));
        // Step 1 sends the time setting first, the blacklist split over two 0x32 commands, and the
        // PINs under 0x60.
        assertEquals("35 32 32 60", tags(commands));
        // Joining the two 0x32 values gives back the whole blacklist, so the split keeps byte
        // order and loses nothing.
        assertArrayEquals(bytes(commands.get(1).getValue(), commands.get(2).getValue()), blacklist.toByteArray());
        assertArrayEquals(pins, commands.get(3).getValue());

        // Step 2, acknowledging 0x32, makes the listener call onMaintenanceComplete, which
        // replaces completed.
        listener.onResourceMaintenance((byte) 2, tlv(0x32, new byte[0]));
        assertArrayEquals(blacklist.toByteArray(), completed.getBlacklist());
        // After completion the credentials keep the blacklist but no longer hold PIN or time
        // settings.
        assertFalse(completed.hasPinCodeSettings() || completed.hasTimeSetting());
        assertEquals(Arrays.asList("logs 07", "response", "complete"), events);
    }

    @Test
    public void severalLocksFoundAreForTheAppToChoose() {
        List<String> selected = new ArrayList<>();
        // An empty list passes null to the select callback and reports "not found null". A single
        // address is passed on directly with no event. Two addresses go to onSelectResource, which
        // here only records "select 2" and never calls the callback, so selected receives nothing
        // for that case.
        listener.onResourcesFound(new String[0], selected::add);
        listener.onResourcesFound(new String[] {"AA:BB:CC:DD:EE:01"}, selected::add);
        listener.onResourcesFound(new String[] {"AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02"}, selected::add);
        assertEquals(Arrays.asList(null, "AA:BB:CC:DD:EE:01"), selected);
        assertEquals(Arrays.asList("not found null", "select 2"), events);
    }

    /**
     * Records each access and maintenance callback as a string in events. Scan callbacks are
     * ignored.
     */
    private class Events implements ResourceListener.ResourceEventCallback {
        public void onResourceFound(String macAddress, int rssi) {}
        public void onResourceUpdate(String macAddress, int rssi) {}
        public void onResourceLost(String macAddress) {}
        public void onResourceDisconnected(String macAddress) {}

        public void onAccessGranted(ResourceInfo session) {
            events.add("granted " + AppUtil.toHexString(session.getResourceIdBytes()));
        }

        public void onAccessDenied(ResourceInfo session) {
            events.add("denied " + AppUtil.toHexString(session.getResultCode()));
        }

        public void onResourceNotFound(ResourceInfo session) {
            events.add("not found " + session.getResourceIdHex());
        }

        public void onResourceError(int error, ResourceInfo session) {
            events.add("error " + error);
        }

        public void onSelectResource(String[] addresses, ResourceListener.ResourceSelectCallback callback) {
            events.add("select " + addresses.length);
        }

        /**
         * Logs the first log entry in hex and enables every maintenance flag.
         */
        public Flags buildMaintenanceStart(ResourceInfo session) {
            events.add("logs " + AppUtil.toHexString(session.getResourceLogs().get(0)));
            return new Flags.FlagsBuilder().enableAll().build();
        }

        public Credentials buildMaintenanceResponse(ResourceInfo session) {
            events.add("response");
            return completed;
        }

        public void onMaintenanceComplete(ResourceInfo session, Credentials configurations) {
            events.add("complete");
            completed = configurations;
        }
    }

    /**
     * Two-digit upper-case hex tags, space-separated, for example "35 32 32 60".
     */
    private static String tags(List<Tlv> tlvs) {
        StringBuilder tags = new StringBuilder();
        for (Tlv tlv : tlvs)
            tags.append(tags.length() > 0 ? " " : "").append(String.format("%02X", tlv.getTag()));
        return tags.toString();
    }

    private static byte[] tlv(int tag, byte[] value) {
        // Casting to byte keeps the bit pattern, so tags above 0x7f such as 0xe0 still encode as
        // written.
        return new Tlv((byte) tag, value.length, value).encode();
    }

    /**
     * Concatenates the parts in argument order.
     */
    private static byte[] bytes(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.writeBytes(part);
        return out.toByteArray();
    }
}
