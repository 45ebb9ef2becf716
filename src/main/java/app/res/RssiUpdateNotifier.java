/*
 * Handles an RSSI change the way ResourceFoundNotifier handles a new sighting: it looks up the MAC
 * address and drops unknown ones. It then stamps the new RSSI and notifies the listener only while
 * one is set and the service is active and not paused.
 */
package app.res;

import app.auth.logic.ServiceException;

import fi.oblenex.service.common.AppUtil;

class RssiUpdateNotifier implements Runnable {
	
	final ResourceCallbacks callbacks;
	final String macAddress;
	final int rssi;
	
	RssiUpdateNotifier(ResourceCallbacks callbacks, String macAddress, int rssi){
		this.callbacks = callbacks;
		this.macAddress = macAddress;
		this.rssi = rssi;
	}

	@Override
	public void run() {

        Resource resource = null;
		
		try {
			
			resource = OblenexService.findResource(this.callbacks.service, this.macAddress);
			if (resource == null)
				return;

         	// The new RSSI is set on the Resource that findResource returned, just before the
         	// listener receives it.
         	if (this.callbacks.service.listener != null &&
    		    this.callbacks.service.active &&
    		    ! this.callbacks.service.paused) 
         		this.callbacks.service.listener.onResourceChanged(resource.setRssi(this.rssi)); 

		} catch (ServiceException exception) {
			AppUtil.log("OblenexService", exception.getMessage(), exception);
     	} catch (Throwable exception) {
		    AppUtil.log("OblenexService", "Exception from calling app: " + exception.getMessage(), exception);
     	}  

	}
}
