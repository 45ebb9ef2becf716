package fi.oblenex.bitwardskeyapp;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.content.Context;

import fi.oblenex.service.TestEnvironment;

import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import stubs.backend.BackendServer;
import stubs.lock.Lock;

/**
 * Locks of the backend data file in the phone's Bluetooth range, through Robolectric's Bluetooth
 * shadows: they advertise to the phone's scans and take its GATT connections. Bluetooth is on.
 */
final class LocksInRange {

    final BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    private final BackendServer backend;

    LocksInRange(BackendServer backend) {
        this.backend = backend;
        shadowOf(adapter).setEnabled(true);
    }

    Lock lock(String id) throws Exception {
        return new Lock(BackendServer.DEFAULT_DATA_FILE, id, backend.startTime());
    }

    /** The lock advertises to the phone's scans (once one runs). */
    void advertise(Lock lock, int rssi) throws Exception {
        TestEnvironment.waitFor(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
            lock.advertise(scan, rssi);
    }

    /** The lock takes the phone's GATT connection and runs one exchange over it. */
    Lock.Outcome serve(Lock lock) throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice(lock.address());
        TestEnvironment.waitFor(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt radio = shadowOf(gatt);
        radio.addDiscoverableService(Lock.gattService());
        radio.notifyConnection(lock.address());
        return lock.tap(lock.gatt(gatt, radio.getGattCallback(), radio::getLatestWrittenBytes));
    }
}
