/*
 * Stand-in for a lock: the reader side of the app's lock protocol (the phone's side is
 * app.resource.listener.ResourceListener). Its identity, serial number, MAC and token seeds come
 * from the backend replacement's data file (stubs/backend-data.json), so it opens exactly for the
 * phones the backend gave a valid token. One tap(link) is one exchange over a Link (for NFC, the
 * HostApduService messages to NFCService):
 *
 *   SELECT AID "flefsa"; CHALLENGE (01 ResourceId, 15 Challenge, 21 SerialNumber, 25 Timestamp,
 *   26 BleMacAddress) and GET RESPONSE for the phone's answer E0 { 16 TokenId, EE HmacSHA1(seed,
 *   challenge | resource id | token id) }. Denied (unknown token or bad answer 01 01, blacklisted
 *   01 06, outside its window 01 07): PROTOCOL_COMPLETE with the result. Granted: the lock opens,
 *   MAINTENANCE 0 hands over serial, clock, battery and pending logs; when the phone asks (34, 37,
 *   33), MAINTENANCE 1 hands over firmware info, build hash, MAC and clock and takes the phone's
 *   commands (35 SetTime, 32 { 08 blacklisted token ids }, 60 { 62 PIN codes }), MAINTENANCE 2
 *   echoes what was applied; then PROTOCOL_COMPLETE F5 00.
 *
 * Every decision is also a log entry (minutes since 2000, 4 bytes; 01 granted / 02 denied; token
 * id, 8 bytes) handed over at the next maintenance.
 *
 * Bluetooth LE (the test drives Robolectric's Bluetooth shadows): the lock advertises its MAC with
 * a signal strength to a phone's scan (advertise), offers its GATT service (gattService) and runs
 * the same exchange over a phone's GATT connection (gatt): each command goes to the phone as a
 * notification of its TX characteristic, the answer is what the phone then writes to RX.
 */
package stubs.lock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Lock {

    /** Carries one command APDU to the phone and returns its answer, null for none. */
    public interface Link {
        byte[] transceive(byte[] commandApdu);
    }

    public enum Outcome { NO_ANSWER, REFUSED, DENIED, GRANTED, ERROR }

    private static final long EPOCH_2000 = 946684800000L;
    private static final byte[] AID = "flefsa".getBytes(StandardCharsets.US_ASCII);

    private final byte[] resourceId;
    private final byte[] serialNumber;
    private final byte[] macAddress;
    private final List<byte[]> seeds = new ArrayList<>();
    private final List<long[]> windows = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    private long clockOffset = 0;
    private int frameSize = 200;
    private int batteryLevel = -1;
    private byte[] batteryAlarm = null;
    private byte[] firmwareInfo = "FW 2.4.1".getBytes(StandardCharsets.US_ASCII);
    private byte[] buildHash = {0x5a, 0x17, (byte) 0xc0, 0x3e};
    private final List<byte[]> pendingLogs = new ArrayList<>();
    private final List<String> logsHandedOver = new ArrayList<>();
    private final Set<String> blacklist = new LinkedHashSet<>();
    private final List<String> pinCodes = new ArrayList<>();
    private final List<byte[]> setTimeCommands = new ArrayList<>();
    private byte[] result = null;

    /**
     * The lock with this resource id (hex) in the data file; token windows are relative to
     * timeBase (the backend's start time), as the backend reads them.
     */
    public Lock(String dataFile, String resourceIdHex, long timeBase) throws Exception {
        JSONArray locks = new JSONObject(Files.readString(Path.of(dataFile), StandardCharsets.UTF_8)).getJSONArray("locks");
        JSONObject lock = null;
        for (int i = 0; i < locks.length(); i++) {
            if (locks.getJSONObject(i).getString("resourceId").equalsIgnoreCase(resourceIdHex))
                lock = locks.getJSONObject(i);
        }
        if (lock == null)
            throw new IllegalArgumentException("no lock " + resourceIdHex + " in " + dataFile);
        resourceId = hex(lock.getString("resourceId"));
        serialNumber = hex(lock.getString("serialNumber"));
        macAddress = hex(lock.getString("macAddress"));
        JSONArray tokens = lock.getJSONArray("tokens");
        for (int i = 0; i < tokens.length(); i++) {
            JSONObject token = tokens.getJSONObject(i);
            seeds.add(token.getString("token").getBytes(StandardCharsets.UTF_8));
            windows.add(new long[] {timeBase + (long) (token.getDouble("validFromHours") * 3600000),
                    timeBase + (long) (token.getDouble("validToHours") * 3600000)});
        }
    }

    public Outcome tap(Link link) {
        result = null;
        Response selected = command(link, 0x00, 0xa4, 0x04, AID);
        if (selected == null)
            return Outcome.NO_ANSWER;
        if (selected.sw != 0x9000)
            return Outcome.ERROR;

        byte[] challenge = new byte[16];
        random.nextBytes(challenge);
        Response answer = exchange(link, 0x02, 0x00, concat(tlv(0x01, resourceId), tlv(0x15, challenge),
                tlv(0x21, serialNumber), tlv(0x25, clockBytes()), tlv(0x26, macAddress)));
        if (answer == null)
            return Outcome.NO_ANSWER;
        if (answer.sw == 0x6900)
            return Outcome.REFUSED;
        if (answer.sw != 0x9000 || answer.data.length == 0)
            return Outcome.ERROR;

        byte[] tokenId = new byte[8];
        byte denial = check(answer.data, challenge, tokenId);
        pendingLogs.add(concat(Arrays.copyOfRange(clockBytes(), 0, 4), new byte[] {(byte) (denial == 0 ? 1 : 2)}, tokenId));
        if (denial != 0) {
            return complete(link, new byte[] {0x01, denial}) ? Outcome.DENIED : Outcome.ERROR;
        }
        return maintain(link) && complete(link, new byte[] {(byte) 0xf5, 0x00}) ? Outcome.GRANTED : Outcome.ERROR;
    }

    /** 0 when the answer opens the lock, else the denial reason; the token id is copied out. */
    private byte check(byte[] answer, byte[] challenge, byte[] tokenIdOut) {
        byte[] container = find(answer, 0xe0);
        byte[] tokenId = container == null ? null : find(container, 0x16);
        byte[] checksum = container == null ? null : find(container, 0xee);
        if (tokenId == null || checksum == null || tokenId.length != 8)
            return 0x01;
        System.arraycopy(tokenId, 0, tokenIdOut, 0, 8);
        for (int i = 0; i < seeds.size(); i++) {
            byte[] seed = seeds.get(i);
            if (!Arrays.equals(tokenId, tokenId(seed)))
                continue;
            if (!MessageDigest.isEqual(checksum, hmac(seed, concat(challenge, resourceId, tokenId))))
                return 0x01;
            if (blacklist.contains(hexString(tokenId)))
                return 0x06;
            long now = clock();
            return now > windows.get(i)[0] && now < windows.get(i)[1] ? 0 : (byte) 0x07;
        }
        return 0x01;
    }

    private boolean maintain(Link link) {
        ByteArrayOutputStream state = new ByteArrayOutputStream();
        state.writeBytes(tlv(0x21, serialNumber));
        state.writeBytes(tlv(0x25, clockBytes()));
        if (batteryLevel >= 0)
            state.writeBytes(tlv(0x03, new byte[] {(byte) batteryLevel}));
        if (batteryAlarm != null)
            state.writeBytes(tlv(0x23, batteryAlarm));
        for (byte[] log : pendingLogs) {
            state.writeBytes(tlv(0x22, log));
            logsHandedOver.add(hexString(log));
        }
        pendingLogs.clear();
        Response requests = exchange(link, 0x10, 0x00, state.toByteArray());
        if (requests == null || requests.sw != 0x9000)
            return false;
        if (requests.data.length == 0)
            return true;

        ByteArrayOutputStream requested = new ByteArrayOutputStream();
        if (find(requests.data, 0x34) != null) {
            requested.writeBytes(tlv(0x24, firmwareInfo));
            requested.writeBytes(tlv(0x20, buildHash));
            requested.writeBytes(tlv(0x26, macAddress));
        }
        if (find(requests.data, 0x37) != null)
            requested.writeBytes(tlv(0x25, clockBytes()));
        Response commands = exchange(link, 0x10, 0x01, requested.toByteArray());
        if (commands == null || commands.sw != 0x9000)
            return false;

        ByteArrayOutputStream applied = new ByteArrayOutputStream();
        for (byte[] item : items(commands.data)) {
            int tag = item[0] & 0xff;
            byte[] value = Arrays.copyOfRange(item, 3, item.length);
            if (tag == 0x35 && value.length == 4) {
                setTimeCommands.add(item);
                clockOffset = EPOCH_2000 + 60000L * (((long) (value[0] & 0xff) << 24) | ((value[1] & 0xff) << 16)
                        | ((value[2] & 0xff) << 8) | (value[3] & 0xff)) - System.currentTimeMillis();
            } else if (tag == 0x32) {
                for (byte[] entry : items(value)) {
                    blacklist.add(hexString(Arrays.copyOfRange(entry, 3, entry.length)));
                }
            } else if (tag == 0x60) {
                for (byte[] entry : items(value))
                    pinCodes.add(Base64.getEncoder().encodeToString(entry));
            } else {
                continue;
            }
            applied.writeBytes(tlv(tag, new byte[0]));
        }
        Response done = exchange(link, 0x10, 0x02, applied.toByteArray());
        return done != null && done.sw == 0x9000;
    }

    private boolean complete(Link link, byte[] result) {
        this.result = result;
        Response done = command(link, 0x80, 0x04, 0x00, result);
        return done != null && done.sw == 0x9000;
    }

    /** A command with its data chained in frames, then GET RESPONSE for the whole answer. */
    private Response exchange(Link link, int ins, int p1, byte[] data) {
        int offset = 0;
        Response response;
        do {
            int length = Math.min(frameSize, data.length - offset);
            boolean more = offset + length < data.length;
            response = command(link, 0x80, ins, p1, more ? 1 : 0, Arrays.copyOfRange(data, offset, offset + length));
            offset += length;
            if (response == null || (more && response.sw != 0x9000))
                return response;
        } while (offset < data.length);
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        while ((response.sw >> 8) == 0x61) {
            response = command(link, 0x00, 0xc0, 0x00, 0x00, null, response.sw & 0xff);
            if (response == null)
                return null;
            answer.writeBytes(response.data);
        }
        return new Response(answer.toByteArray(), response.sw);
    }

    private Response command(Link link, int cla, int ins, int p1, byte[] data) {
        return command(link, cla, ins, p1, 0x00, data);
    }

    private Response command(Link link, int cla, int ins, int p1, int p2, byte[] data) {
        return command(link, cla, ins, p1, p2, data, -1);
    }

    private Response command(Link link, int cla, int ins, int p1, int p2, byte[] data, int le) {
        ByteArrayOutputStream apdu = new ByteArrayOutputStream();
        apdu.writeBytes(new byte[] {(byte) cla, (byte) ins, (byte) p1, (byte) p2});
        if (data != null) {
            apdu.write(data.length);
            apdu.writeBytes(data);
        } else if (le >= 0) {
            apdu.write(le);
        }
        byte[] answer = link.transceive(apdu.toByteArray());
        if (answer == null || answer.length < 2)
            return null;
        int sw = ((answer[answer.length - 2] & 0xff) << 8) | (answer[answer.length - 1] & 0xff);
        return new Response(Arrays.copyOf(answer, answer.length - 2), sw);
    }

    private static final class Response {
        final byte[] data;
        final int sw;

        Response(byte[] data, int sw) {
            this.data = data;
            this.sw = sw;
        }
    }

    // --- Bluetooth LE ---

    public static final UUID SERVICE = UUID.fromString("0b1e0001-6c6f-636b-8000-00805f9b34fb");
    public static final UUID TX = UUID.fromString("0b1e0002-6c6f-636b-8000-00805f9b34fb");
    public static final UUID RX = UUID.fromString("0b1e0003-6c6f-636b-8000-00805f9b34fb");
    public static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The lock's Bluetooth address as a phone sees it (C4:A1:B2:C3:D4:E1). */
    public String address() {
        return hexString(macAddress).replaceAll("(..)(?!$)", "$1:");
    }

    /** One advertisement, heard by a phone's scan with this signal strength. */
    public void advertise(ScanCallback scan, int rssi) {
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address()), null, rssi, SystemClock.elapsedRealtimeNanos()));
    }

    /** The lock's GATT service as a phone discovers it. */
    public static BluetoothGattService gattService() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    /**
     * The link over a phone's GATT connection (its callback): a command is a notification of TX,
     * the answer the phone's last write (written).
     */
    public Link gatt(BluetoothGatt gatt, BluetoothGattCallback phone, Supplier<byte[]> written) {
        BluetoothGattCharacteristic tx = gatt.getService(SERVICE).getCharacteristic(TX);
        return command -> {
            tx.setValue(command);
            phone.onCharacteristicChanged(gatt, tx, command);
            return written.get();
        };
    }

    // --- state and settings ---

    /** The lock's clock (epoch ms). */
    public long clock() {
        return System.currentTimeMillis() + clockOffset;
    }

    public Lock setClockOffset(long ms) {
        clockOffset = ms;
        return this;
    }

    public Lock setBattery(int level, byte[] alarm) {
        batteryLevel = level;
        batteryAlarm = alarm;
        return this;
    }

    public Lock addLog(byte[] log) {
        pendingLogs.add(log);
        return this;
    }

    public Lock setFrameSize(int frameSize) {
        this.frameSize = frameSize;
        return this;
    }

    public byte[] firmwareInfo() {
        return firmwareInfo;
    }

    public byte[] buildHash() {
        return buildHash;
    }

    /** The last result sent (F5 00 granted, 01 xx denied), null when none was. */
    public byte[] result() {
        return result;
    }

    /** Logs handed over to the phone, hex. */
    public List<String> logsHandedOver() {
        return logsHandedOver;
    }

    /** Blacklisted token ids written by the phone, hex. */
    public Set<String> blacklist() {
        return blacklist;
    }

    /** PIN code entries written by the phone, Base64 of each 62 TLV (as in the data file). */
    public List<String> pinCodes() {
        return pinCodes;
    }

    /** Set-time commands written by the phone (35 0004 minutes since 2000). */
    public List<byte[]> setTimeCommands() {
        return setTimeCommands;
    }

    /** The token id a phone sends for this seed. */
    public static byte[] tokenId(byte[] seed) {
        try {
            return Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(seed), 8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // --- TLV and bytes ---

    private byte[] clockBytes() {
        long minutes = (clock() - EPOCH_2000) / 60000L;
        return new byte[] {(byte) (minutes >>> 24), (byte) (minutes >>> 16), (byte) (minutes >>> 8), (byte) minutes};
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] tlv(int tag, byte[] value) {
        return concat(new byte[] {(byte) tag, (byte) (value.length >> 8), (byte) value.length}, value);
    }

    /** The encoded TLVs in data, each whole (tag, length, value); malformed rest is dropped. */
    private static List<byte[]> items(byte[] data) {
        List<byte[]> items = new ArrayList<>();
        int offset = 0;
        while (offset + 3 <= data.length) {
            int end = offset + 3 + (((data[offset + 1] & 0xff) << 8) | (data[offset + 2] & 0xff));
            if (end > data.length)
                break;
            items.add(Arrays.copyOfRange(data, offset, end));
            offset = end;
        }
        return items;
    }

    private static byte[] find(byte[] data, int tag) {
        for (byte[] item : items(data)) {
            if ((item[0] & 0xff) == tag)
                return Arrays.copyOfRange(item, 3, item.length);
        }
        return null;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.writeBytes(part);
        return out.toByteArray();
    }

    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    private static String hexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes)
            builder.append(String.format("%02X", b));
        return builder.toString();
    }
}
