/*
 * Bluetooth LE side of the connector. The scan feeds a map of heard addresses, each reported found
 * on first sighting and updated after that. A check that runs every second on the main thread
 * reports as lost any address silent for LOST_AFTER. Each connect call opens a fresh GattLink. The
 * map is only touched inside this object's synchronized methods.
 */
package app.resource.connector;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import app.resource.listener.ResourceListener;

import fi.oblenex.service.common.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ResourceConnectorImpl extends ResourceConnectorProvider {

	/** A device not heard for this long is lost. */
	static final long LOST_AFTER = 5000;

	private final ResourceListener listener = new ResourceListener();

	/** The devices the scan hears: address -> {rssi, last heard (elapsed realtime)}. */
	private final Map<String, long[]> heard = new HashMap<>();
	private final Handler main = AppUtil.getMainHandler();
	/**
	 * Set by startScan and cleared by stopScan. The lost check reposts itself only while this is
	 * true.
	 */
	private boolean scanning = false;

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			heard(result.getDevice().getAddress(), result.getRssi());
		}

		@Override
		public void onScanFailed(int errorCode) {
			AppUtil.logError("ResourceConnector", "scan failed: " + errorCode);
		}
	};

	private final Runnable lostCheck = new Runnable() {
		@Override
		public void run() {
			// The cutoff is now minus 5000 ms. At elapsed time 12000 the cutoff is 7000, so a
			// device last heard at 6999 is lost and one heard at 7000 stays.
			lost(SystemClock.elapsedRealtime() - LOST_AFTER);
			if (scanning)
				main.postDelayed(this, 1000);
		}
	};

	public ResourceListener getListener() {
		return listener;
	}

	@Override
	public void setEventCallback(ResourceListener.ResourceEventCallback callback) {
		listener.setEventCallback(callback);
	}

	/**
	 * NFC exchanges are started by the lock (NFCService); an opening the app asks for connects to
	 * the lock's GATT service (GattLink).
	 */
	@Override
	public boolean connect(String address) {
		BluetoothAdapter adapter = adapter();
		if (adapter == null || !adapter.isEnabled()) {
			AppUtil.logError("ResourceConnector", "Bluetooth is off, cannot connect " + address);
			return false;
		}
		return new GattLink(address).open(AppUtil.getContext(), adapter.getRemoteDevice(address));
	}

	/**
	 * A scan the system dropped (Bluetooth turned off) is started again.
	 */
	@Override
	public synchronized boolean startScan() {
		BluetoothLeScanner scanner = scanner();
		if (scanner == null)
			return false;
		// Stopping first means a second call restarts the running scan instead of registering the
		// same callback twice.
		scanner.stopScan(scanCallback);
		scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
		// The check is posted only when no scan was running, so repeated starts do not stack
		// several checks.
		if (!scanning)
			main.postDelayed(lostCheck, 1000);
		scanning = true;
		return true;
	}

	@Override
	public synchronized void stopScan() {
		BluetoothLeScanner scanner = scanner();
		if (scanner != null)
			scanner.stopScan(scanCallback);
		scanning = false;
		main.removeCallbacks(lostCheck);
		// With Long.MAX_VALUE as the cutoff, every entry is removed and gets onResourceLost.
		lost(Long.MAX_VALUE);
	}

	@Override
	public synchronized String[] inRange() {
		List<String> addresses = new ArrayList<>(heard.keySet());
		// Descending by stored rssi, so -40 comes before -70.
		addresses.sort((a, b) -> Long.compare(heard.get(b)[0], heard.get(a)[0]));
		return addresses.toArray(new String[0]);
	}

	private synchronized void heard(String address, int rssi) {
		// put returns null only for an address not yet in the map. That result decides between
		// found and update.
		if (heard.put(address, new long[] {rssi, SystemClock.elapsedRealtime()}) == null)
			listener.onResourceFound(address, rssi);
		else
			listener.onResourceUpdate(address, rssi);
	}

	/** The devices last heard before this time are lost. */
	private synchronized void lost(long before) {
		Iterator<Map.Entry<String, long[]>> devices = heard.entrySet().iterator();
		while (devices.hasNext()) {
			Map.Entry<String, long[]> device = devices.next();
			if (device.getValue()[1] < before) {
				devices.remove();
				listener.onResourceLost(device.getKey());
			}
		}
	}

	private static BluetoothAdapter adapter() {
		BluetoothManager manager = (BluetoothManager) AppUtil.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
		return manager == null ? null : manager.getAdapter();
	}

	private static BluetoothLeScanner scanner() {
		BluetoothAdapter adapter = adapter();
		// A disabled adapter counts as no scanner. startScan then returns false, and stopScan only
		// clears its own state.
		return adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
	}
}
