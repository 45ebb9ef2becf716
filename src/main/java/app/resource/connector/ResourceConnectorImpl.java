package app.resource.connector;

import app.resource.listener.ResourceListener;

import fi.oblenex.service.common.AppUtil;

public class ResourceConnectorImpl extends ResourceConnectorProvider {

	private final ResourceListener listener = new ResourceListener();

	public ResourceListener getListener() {
		return listener;
	}

	@Override
	public void setEventCallback(ResourceListener.ResourceEventCallback callback) {
		listener.setEventCallback(callback);
	}

	/**
	 * NFC exchanges are started by the lock (NFCService); a Bluetooth LE link is not part of this
	 * connector yet, so an opening the app asks for cannot connect.
	 */
	@Override
	public boolean connect(String address) {
		AppUtil.logError("ResourceConnector", "no Bluetooth LE link for " + address);
		return false;
	}
}
