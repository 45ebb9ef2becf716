package app.resource.listener;

import app.auth.logic.ServiceLogic;
import app.data.AppStore;
import app.data.MaintenanceRecord;
import app.data.Details;
import app.resourceinfo.ResourceInfo;

import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.server.communication.PassThroughCallback;
import fi.oblenex.service.server.communication.ServerTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the maintenance data a lock hands over and sends it to the backend. A row is stored
 * NOT_DELIVERED first, so the connectivity resend (SendUndeliveredMaintenanceData) picks it up when
 * sending fails; the server tasks mark it delivered.
 */
public class ResourceEventDispatcher {

	private static ResourceEventDispatcher instance = null;

	public static synchronized ResourceEventDispatcher getInstance() {
		if (instance == null)
			instance = new ResourceEventDispatcher();
		return instance;
	}

	private AppStore store() {
		return AppStore.getInstance(AppUtil.getContext());
	}

	/**
	 * Logs (hex, as the bracketed list the maintenance task reads), battery level and alarm to
	 * /V2/maintenance.
	 */
	public void onBatteryAlarmOrLogReceived(ResourceInfo session) {
		List<String> logs = new ArrayList<>();
		for (byte[] log : session.getResourceLogs())
			logs.add(AppUtil.toHexString(log));
		if (logs.isEmpty())
			logs.add("null");
		MaintenanceRecord record = new MaintenanceRecord()
				.setResourceId(session.getResourceId())
				.setSerialNumber(session.getSerialNumberString())
				.setBatteryLevel(session.getBatteryLevel() < 0 ? null : String.valueOf(session.getBatteryLevel()))
				.setBatteryAlarm(session.getBatteryAlarm() == null ? null : AppUtil.toHexString(session.getBatteryAlarm()))
				.setEventLog("[" + String.join(",", logs) + "]");
		store().saveMaintenanceData(record, "NOT_DELIVERED", "NO_STATUS_CODE");
		ServiceLogic.submitDeviceRecord(record);
	}

	/**
	 * The set-time command for the lock from /V2/settime (the server's clock), or null.
	 */
	public byte[] onServerRequest(ResourceInfo session) {
		String command = new ServerTask().setServerTime(session.getResourceId(), new PassThroughCallback());
		if (command == null || command.startsWith("RESULT_") || command.startsWith("{")) {
			AppUtil.logError("ResourceEventDispatcher", "set time failed: " + command);
			return null;
		}
		try {
			return AppUtil.decodeBase64(command);
		} catch (IllegalArgumentException e) {
			AppUtil.logError("ResourceEventDispatcher", "bad set time command: " + command, e);
			return null;
		}
	}

	public void onBlacklistDelivered(ResourceInfo session) {
		ServiceLogic.markDelivered(session.getResourceId());
	}

	public void onPinCodeDelivered(ResourceInfo session) {
		ServiceLogic.reportDelivered(session.getResourceId(), "PIN_DELIVERED_ENDPOINT");
	}

	/**
	 * Firmware and build hash (hex), serial and MAC to /V2/deviceinfo, unless this very info was
	 * delivered already.
	 */
	public void onResourceInfoReceived(ResourceInfo session) {
		Details deviceInfo = new Details()
				.setResourceId(session.getResourceId())
				.setSerialNumber(session.getSerialNumberString())
				.setMacAddress(session.getMacAddress())
				.setFirmwareInfo(AppUtil.toHexString(session.getFirmwareInfo()))
				.setBuildHash(AppUtil.toHexString(session.getBuildHash()));
		if ("DELIVERED".equals(store().getDeviceInfoStatus(deviceInfo)))
			return;
		store().saveDeviceInfo(deviceInfo, "NOT_DELIVERED");
		ServiceLogic.submitDeviceInfo(deviceInfo);
	}
}
