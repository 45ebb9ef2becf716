package app.resource.connector;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.common.Preferences;
import fi.oblenex.service.resource.communication.apdu.ApduHandler;

import java.util.UUID;

/**
 * One opening over Bluetooth LE: the phone connects to the lock's GATT service and runs the lock
 * protocol through ApduHandler(address), as over NFC. The lock sends each command APDU as a
 * notification of its TX characteristic; the phone writes the answer to RX. The phone ends the
 * connection when the exchange is over, or with an error when the lock is not a lock (-8), the
 * link fails (-5) or the exchange does not end in time (-14, "ble-gatt-timeout-long": 60 s, else
 * 10 s). GATT callbacks run on the Bluetooth stack's thread, one at a time.
 */
class GattLink extends BluetoothGattCallback {

	static final UUID SERVICE = UUID.fromString("0b1e0001-6c6f-636b-8000-00805f9b34fb");
	static final UUID TX = UUID.fromString("0b1e0002-6c6f-636b-8000-00805f9b34fb");
	static final UUID RX = UUID.fromString("0b1e0003-6c6f-636b-8000-00805f9b34fb");
	/** Client characteristic configuration: turns the lock's notifications on. */
	static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/** Room for a command or answer of the protocol's largest frame in one packet. */
	static final int MTU = 247;

	private final String address;
	private final ApduHandler apdu;
	private final Handler timer = AppUtil.getHandler("BLEHandler");
	private final Runnable timeout = () -> fail(-14);
	private BluetoothGatt gatt = null;

	GattLink(String address) {
		this.address = address;
		this.apdu = new ApduHandler(address);
	}

	synchronized boolean open(Context context, BluetoothDevice device) {
		gatt = device.connectGatt(context, false, this);
		if (gatt == null)
			return false;
		timer.postDelayed(timeout, Preferences.getInstance().getBoolean("ble-gatt-timeout-long") ? 60000 : 10000);
		return true;
	}

	@Override
	public synchronized void onConnectionStateChange(BluetoothGatt gatt, int status, int state) {
		AppUtil.log("GattLink", address + " state " + state + ", status " + status);
		if (state == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
			if (!gatt.requestMtu(MTU))
				fail(-5);
		} else if (state == BluetoothProfile.STATE_DISCONNECTED) {
			timer.removeCallbacks(timeout);
			gatt.close();
			apdu.onResourceDisconnected();
		}
	}

	@Override
	public synchronized void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
		if (!gatt.discoverServices())
			fail(-5);
	}

	@Override
	public synchronized void onServicesDiscovered(BluetoothGatt gatt, int status) {
		BluetoothGattService service = gatt.getService(SERVICE);
		BluetoothGattCharacteristic tx = service == null ? null : service.getCharacteristic(TX);
		if (tx == null || tx.getDescriptor(CONFIG) == null || service.getCharacteristic(RX) == null) {
			fail(-8);
			return;
		}
		gatt.setCharacteristicNotification(tx, true);
		BluetoothGattDescriptor config = tx.getDescriptor(CONFIG);
		config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		gatt.writeDescriptor(config);
	}

	/**
	 * A command from the lock; the answer goes back at once.
	 */
	@Override
	public synchronized void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		if (!TX.equals(characteristic.getUuid()))
			return;
		BluetoothGattCharacteristic rx = gatt.getService(SERVICE).getCharacteristic(RX);
		rx.setValue(apdu.processCommand(characteristic.getValue()));
		rx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		if (!gatt.writeCharacteristic(rx))
			fail(-5);
		else if (apdu.isSelected()) {
			timer.removeCallbacks(timeout);
			gatt.disconnect();
		}
	}

	/** Reports the error (once for the exchange) and drops the link. */
	private synchronized void fail(int error) {
		AppUtil.logError("GattLink", address + " failed: " + error);
		timer.removeCallbacks(timeout);
		apdu.disconnect(error);
		gatt.disconnect();
		gatt.close();
	}
}
