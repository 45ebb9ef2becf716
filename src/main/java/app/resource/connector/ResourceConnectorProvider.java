package app.resource.connector;

import app.resource.listener.ResourceListener;

/**
 * The way to the lock engine: one connector per process, made by getConnector(). The service
 * registers its event callback here; the protocol handlers (ApduHandler) take the listener from
 * the implementation. Openings the app asks for and scans go over Bluetooth LE.
 */
public abstract class ResourceConnectorProvider {

	private static ResourceConnectorProvider connector = null;

	public static synchronized ResourceConnectorProvider getConnector() {
		if (connector == null)
			connector = new ResourceConnectorImpl();
		return connector;
	}

	/**
	 * Where the engine's events go (the service's callbacks); the last one set wins.
	 */
	public abstract void setEventCallback(ResourceListener.ResourceEventCallback callback);

	/**
	 * Opens a link to the lock at this Bluetooth address for an opening the app asked for; false
	 * when no link can be opened.
	 */
	public abstract boolean connect(String address);

	/** The engine's side of the lock protocol. */
	public abstract ResourceListener getListener();

	/**
	 * Scans for Bluetooth LE devices; each is reported found, then updated with its signal, then
	 * lost when it is no longer heard or the scan stops. False when Bluetooth cannot scan.
	 */
	public abstract boolean startScan();

	public abstract void stopScan();

	/** The addresses heard by the scan and not lost, strongest signal first. */
	public abstract String[] inRange();
}
