/*
 * Reports a lost connection to the app as a resource error.
 * ResourceCallbacks.onResourceDisconnected posts it to the service handler. When run, it builds a
 * small ResourceInfoImpl from the MAC address and the current session's resource id, then passes
 * it to onResourceError with the fixed code -0x0D.
 */
package app.res;

import app.resourceinfo.ResourceInfoImpl;

import fi.oblenex.service.common.AppUtil;

class DisconnectNotifier implements Runnable {
	
	final ResourceCallbacks callbacks;
	final String macAddress;
	
	DisconnectNotifier(ResourceCallbacks callbacks, String macAddress){
		this.callbacks = callbacks;
		this.macAddress = macAddress;
	}
	
	@Override
	public void run() {

		try {
            AppUtil.log("OblenexService", "onResourceDisconnected()");
            
            // Nothing is reported without a MAC address, or when the session is absent, closed or
            // suspended. The session must be checked first because the resource id is read from it
            // below.
            if (this.macAddress == null || 
        		this.callbacks.service.session == null ||
        		this.callbacks.service.session.isClosed() ||
        		this.callbacks.service.session.isSuspended()) 
            	return;

            ResourceInfoImpl session = new ResourceInfoImpl();
            session.setMacAddress(this.macAddress);
            session.setResourceId(this.callbacks.service.session.getResource().getResourceIdBytes());
            
            // onResourceError only posts a further notifier, so the app gets this error on a later
            // handler turn.
            this.callbacks.onResourceError(- 0x0D, session);
            
        } catch (Throwable exception) {
		    // Catching Throwable keeps an exception from the app's callback from escaping onto the
		    // handler's thread.
		    AppUtil.log("OblenexService", "Exception from calling app: " + exception.getMessage(), exception);
        }
	}
}
