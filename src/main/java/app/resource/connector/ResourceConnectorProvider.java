package app.resource.connector;

import app.resource.listener.ResourceListener;

/**
 * The way to the lock engine: one connector per process, made by getConnector(). The service
 * registers its event callback here; the protocol handlers (ApduHandler) take the listener from
 * the implementation.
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
}
