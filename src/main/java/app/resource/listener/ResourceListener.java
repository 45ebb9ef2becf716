package app.resource.listener;

import app.auth.logic.ServiceLogic;
import app.data.Token;
import app.resourceinfo.Credentials;
import app.resourceinfo.Flags;
import app.resourceinfo.ResourceInfo;
import app.resourceinfo.ResourceInfoImpl;

import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.resource.communication.tlv.Tlv;
import fi.oblenex.service.resource.communication.tlv.TlvException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The phone's side of the lock protocol, driven by ApduHandler (NFC, or BLE with the lock's
 * address). One exchange runs at a time:
 *
 *   SELECT (AID "flefsa")       onResourceDiscovered: a new exchange starts.
 *   CHALLENGE  TLVs 01 ResourceId, 15 Challenge, 21 SerialNumber, 25 Timestamp, 26 BleMacAddress
 *              -> E0 AuthenticationContainer { 16 TokenId, EE AuthenticationChecksumExplicit }:
 *                 TokenId = SHA-1(seed)[0..8], checksum = HmacSHA1(seed, challenge | resource id
 *                 | token id), seed = the lock's current token (ServiceLogic.getAuthToken).
 *                 No token for the lock: not found; no valid one: denied. Both answer nothing.
 *   MAINTENANCE P1 0  lock state (21, 25, 03 BatteryCriticality, 23 BatteryAlarm, 22 Log, 99
 *                     ErrorNotification) -> Flags as requests: 34 ResourceInfoRequest,
 *                     37 ResourceTimeRequest, 33 AllLogRequest.
 *               P1 1  the requested data (24 FirmwareInfo, 20 BuildHash, 26, 25, 22) ->
 *                     Credentials as commands: 35 SetTime, 32 UpdateBlacklist { 08 .. },
 *                     60 PinCodeSettingRequest { 62 .. }.
 *               P1 2  the commands the lock applied, echoed as empty TLVs (35, 32, 60), and 99 for
 *                     failures -> maintenance complete with what was applied.
 *   PROTOCOL_COMPLETE  the lock's result: F5 granted, 01 xx denied (cause 0x01xx), else error.
 *
 * Events reach the service through the ResourceEventCallback it registers.
 */
public class ResourceListener {

	/**
	 * What the engine reports; the service (app.res.ResourceCallbacks) implements it. The
	 * maintenance builders run on the protocol thread and their result goes to the lock.
	 */
	public interface ResourceEventCallback {
		void onResourceFound(String macAddress, int rssi);
		void onResourceUpdate(String macAddress, int rssi);
		void onResourceLost(String macAddress);
		void onAccessGranted(ResourceInfo session);
		void onAccessDenied(ResourceInfo session);
		void onResourceNotFound(ResourceInfo session);
		void onResourceError(int error, ResourceInfo session);
		void onSelectResource(String[] addresses, ResourceSelectCallback callback);
		Flags buildMaintenanceStart(ResourceInfo session);
		Credentials buildMaintenanceResponse(ResourceInfo session);
		void onMaintenanceComplete(ResourceInfo session, Credentials configurations);
		void onResourceDisconnected(String macAddress);
	}

	/**
	 * Answers a choice among several locks: the chosen lock's address, or null to cancel.
	 */
	public interface ResourceSelectCallback {
		void onResourceSelected(String address);
	}

	static final byte TAG_RESOURCE_ID = 0x01;
	static final byte TAG_BATTERY_LEVEL = 0x03;
	static final byte TAG_TOKEN_ID = 0x16;
	static final byte TAG_CHALLENGE = 0x15;
	static final byte TAG_BUILD_HASH = 0x20;
	static final byte TAG_SERIAL_NUMBER = 0x21;
	static final byte TAG_LOG = 0x22;
	static final byte TAG_BATTERY_ALARM = 0x23;
	static final byte TAG_FIRMWARE_INFO = 0x24;
	static final byte TAG_TIMESTAMP = 0x25;
	static final byte TAG_MAC_ADDRESS = 0x26;
	static final byte TAG_ALL_LOG_REQUEST = 0x33;
	static final byte TAG_RESOURCE_INFO_REQUEST = 0x34;
	static final byte TAG_SET_TIME = 0x35;
	static final byte TAG_RESOURCE_TIME_REQUEST = 0x37;
	static final byte TAG_UPDATE_BLACKLIST = 0x32;
	static final byte TAG_PIN_CODE_SETTING = 0x60;
	static final byte TAG_ERROR_NOTIFICATION = (byte) 0x99;
	static final byte TAG_AUTHENTICATION = (byte) 0xe0;
	static final byte TAG_CHECKSUM = (byte) 0xee;

	/** First result byte: granted, denied. Anything else is a lock error. */
	static final byte RESULT_GRANTED = (byte) 0xf5;
	static final byte RESULT_DENIED = 0x01;
	/** The phone holds no valid token for the lock, so it did not answer. */
	static final byte[] DENIED_NO_VALID_TOKEN = {RESULT_DENIED, 0x01};
	/** The lock is malfunctioning (resource_error_code_4). */
	static final int ERROR_LOCK = -4;
	/** Containers are split so that each fits one GET RESPONSE frame. */
	static final int MAX_CONTAINER = 200;

	private ResourceEventCallback events = null;
	private ResourceInfoImpl session = null;
	private Credentials configurations = null;

	public synchronized void setEventCallback(ResourceEventCallback events) {
		this.events = events;
	}

	public synchronized void onResourceDiscovered(String bledeviceid) {
		AppUtil.log("ResourceListener", "lock selected " + (bledeviceid == null ? "over NFC" : bledeviceid));
		session = new ResourceInfoImpl().setResourceType(bledeviceid == null ? "NFC" : "BLE")
				.setMacAddress(bledeviceid);
		configurations = null;
	}

	/**
	 * Returns the answer TLVs, an empty array to stay silent (the outcome is reported here), or
	 * null when the request is no lock challenge.
	 */
	public synchronized byte[] onResourceChallenge(byte[] request) throws TlvException {
		ResourceInfoImpl current = current();
		byte[] challenge = null;
		for (Tlv tlv : Tlv.parseAll(request)) {
			if (tlv.getTag() == TAG_CHALLENGE) {
				challenge = tlv.getValue();
			} else {
				read(current, tlv);
			}
		}
		if (challenge == null || current.getResourceIdBytes() == null) {
			AppUtil.logError("ResourceListener", "challenge without resource id or challenge");
			return null;
		}
		Token token = ServiceLogic.getAuthToken(current.getResourceIdBytes());
		if (token == null) {
			AppUtil.log("ResourceListener", "no token for lock " + current.getResourceIdHex());
			end().onResourceNotFound(current);
			return new byte[0];
		}
		if (token.getSeed() == null) {
			AppUtil.log("ResourceListener", "no valid token for lock " + current.getResourceIdHex());
			current.setResultCode(DENIED_NO_VALID_TOKEN);
			end().onAccessDenied(current);
			return new byte[0];
		}
		return answer(token.getSeed(), challenge, current.getResourceIdBytes());
	}

	/**
	 * The keyed answer: the token id and an HMAC over the challenge made with the token seed.
	 */
	static byte[] answer(byte[] seed, byte[] challenge, byte[] resourceId) {
		try {
			byte[] tokenId = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(seed), 8);
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(seed, "HmacSHA1"));
			mac.update(challenge);
			mac.update(resourceId);
			byte[] checksum = mac.doFinal(tokenId);
			return tlv(TAG_AUTHENTICATION, concat(tlv(TAG_TOKEN_ID, tokenId), tlv(TAG_CHECKSUM, checksum)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Phase 0 answers with the Flags as requests, phase 1 with the Credentials as commands, phase
	 * 2 reports what the lock applied; null when there is nothing to send.
	 */
	public synchronized byte[] onResourceMaintenance(byte phase, byte[] data) throws TlvException, IOException {
		ResourceInfoImpl current = current();
		// each phase reports its own logs and alarm
		current.getResourceLogs().clear();
		current.setBatteryAlarm(null);
		List<Tlv> tlvs = Tlv.parseAll(data);
		for (Tlv tlv : tlvs) {
			read(current, tlv);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (phase == 0) {
			Flags flags = events.buildMaintenanceStart(current);
			if (flags.isResourceInfoRequested())
				out.write(tlv(TAG_RESOURCE_INFO_REQUEST, new byte[0]));
			if (flags.isResourceTimeRequested())
				out.write(tlv(TAG_RESOURCE_TIME_REQUEST, new byte[0]));
			if (flags.isAllLogRequested())
				out.write(tlv(TAG_ALL_LOG_REQUEST, new byte[0]));
		} else if (phase == 1) {
			configurations = events.buildMaintenanceResponse(current);
			if (configurations.hasTimeSetting())
				out.write(isTlv(configurations.getTimeSetting(), TAG_SET_TIME)
						? configurations.getTimeSetting() : tlv(TAG_SET_TIME, configurations.getTimeSetting()));
			if (configurations.hasBlacklist())
				containers(out, TAG_UPDATE_BLACKLIST, configurations.getBlacklist());
			if (configurations.hasPinCodeSettings())
				containers(out, TAG_PIN_CODE_SETTING, configurations.getPinCodeSettings());
		} else if (phase == 2) {
			events.onMaintenanceComplete(current, applied(tlvs));
		} else {
			throw new TlvException("unknown maintenance phase " + phase);
		}
		return out.size() > 0 ? out.toByteArray() : null;
	}

	/**
	 * The part of the sent Credentials the lock echoed back as applied.
	 */
	private Credentials applied(List<Tlv> tlvs) {
		Credentials.CredentialsBuilder applied = new Credentials.CredentialsBuilder();
		if (configurations != null) {
			for (Tlv tlv : tlvs) {
				if (tlv.getTag() == TAG_SET_TIME && configurations.hasTimeSetting())
					applied.setTimeSetting(configurations.getTimeSetting());
				else if (tlv.getTag() == TAG_UPDATE_BLACKLIST && configurations.hasBlacklist())
					applied.setBlacklist(configurations.getBlacklist());
				else if (tlv.getTag() == TAG_PIN_CODE_SETTING && configurations.hasPinCodeSettings())
					applied.setPinCodeSettings(configurations.getPinCodeSettings());
			}
		}
		return applied.build();
	}

	public synchronized void onResourceResult(byte[] resourceId, byte[] result) {
		ResourceInfoImpl current = current();
		ResourceEventCallback events = end();
		if (current.getResourceIdBytes() == null)
			current.setResourceId(resourceId);
		current.setResultCode(result);
		AppUtil.log("ResourceListener", "lock result " + AppUtil.toHexString(result));
		if (result != null && result.length > 0 && result[0] == RESULT_GRANTED)
			events.onAccessGranted(current);
		else if (result != null && result.length > 1 && result[0] == RESULT_DENIED)
			events.onAccessDenied(current);
		else
			events.onResourceError(ERROR_LOCK, current);
	}

	/**
	 * Also before any exchange: a BLE link that failed (bledeviceid) or NFC.
	 */
	public synchronized void onResourceError(int error, String bledeviceid) {
		if (session == null)
			onResourceDiscovered(bledeviceid);
		ResourceInfoImpl current = current();
		if (bledeviceid != null && current.getMacAddress() == null)
			current.setMacAddress(bledeviceid);
		end().onResourceError(error, current);
	}

	public synchronized void onResourceDisconnected(String bledeviceid) {
		end().onResourceDisconnected(bledeviceid);
	}

	public void onResourceFound(String macAddress, int rssi) {
		events.onResourceFound(macAddress, rssi);
	}

	public void onResourceUpdate(String macAddress, int rssi) {
		events.onResourceUpdate(macAddress, rssi);
	}

	public void onResourceLost(String macAddress) {
		events.onResourceLost(macAddress);
	}

	/**
	 * Locks found for an opening: none is not found, one is taken, several are for the app to
	 * choose from.
	 */
	public void onResourcesFound(String[] addresses, ResourceSelectCallback callback) {
		if (addresses == null || addresses.length == 0) {
			events.onResourceNotFound(new ResourceInfoImpl().setResourceType("BLE"));
			callback.onResourceSelected(null);
		} else if (addresses.length == 1) {
			callback.onResourceSelected(addresses[0]);
		} else {
			events.onSelectResource(addresses, callback);
		}
	}

	private ResourceInfoImpl current() {
		if (session == null)
			onResourceDiscovered(null);
		return session;
	}

	/**
	 * Ends the exchange; its outcome goes to the returned callback.
	 */
	private ResourceEventCallback end() {
		session = null;
		configurations = null;
		return events;
	}

	private static void read(ResourceInfoImpl session, Tlv tlv) {
		byte[] value = tlv.getValue();
		switch (tlv.getTag()) {
			case TAG_RESOURCE_ID: session.setResourceId(value); break;
			case TAG_SERIAL_NUMBER: session.setSerialNumber(value); break;
			case TAG_TIMESTAMP: session.setResourceTime(value); break;
			case TAG_MAC_ADDRESS:
				if (session.getMacAddress() == null)
					session.setMacAddress(AppUtil.toHexString(value));
				break;
			case TAG_FIRMWARE_INFO: session.setFirmwareInfo(value); break;
			case TAG_BUILD_HASH: session.setBuildHash(value); break;
			case TAG_LOG: session.addResourceLog(value); break;
			case TAG_BATTERY_ALARM: session.setBatteryAlarm(value); break;
			case TAG_BATTERY_LEVEL:
				if (value.length > 0)
					session.setBatteryLevel(value[0] & 0xff);
				break;
			case TAG_ERROR_NOTIFICATION:
				if (value.length > 0)
					session.addErrorNotification(value);
				break;
			default:
				AppUtil.log("ResourceListener", "ignored TLV " + String.format("%02X", tlv.getTag()));
		}
	}

	/**
	 * Wraps the entries (TLVs) in containers of the tag, as many as the frame size needs.
	 */
	private static void containers(ByteArrayOutputStream out, byte tag, byte[] entries) throws TlvException, IOException {
		ByteArrayOutputStream container = new ByteArrayOutputStream();
		for (Tlv entry : Tlv.parseAll(entries)) {
			byte[] encoded = entry.encode();
			if (container.size() > 0 && container.size() + encoded.length > MAX_CONTAINER) {
				out.write(tlv(tag, container.toByteArray()));
				container.reset();
			}
			container.write(encoded);
		}
		out.write(tlv(tag, container.toByteArray()));
	}

	/**
	 * True when the bytes are exactly one TLV of the tag (the server hands the set-time command
	 * ready made).
	 */
	private static boolean isTlv(byte[] bytes, byte tag) {
		try {
			List<Tlv> tlvs = Tlv.parseAll(bytes);
			return tlvs.size() == 1 && tlvs.get(0).getTag() == tag;
		} catch (TlvException e) {
			return false;
		}
	}

	static byte[] tlv(byte tag, byte[] value) {
		return new Tlv(tag, value.length, value).encode();
	}

	private static byte[] concat(byte[] first, byte[] second) {
		byte[] both = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, both, first.length, second.length);
		return both;
	}
}
