/*
 * Runs on the service handler when a resource is seen. It looks the resource up by MAC address,
 * stamps it with the reported RSSI and passes it to the listener's onResourceChanged. Unknown
 * addresses are dropped, and nothing is delivered unless a listener is set and the service is
 * active and not paused.
 */
package app.res;

import app.auth.logic.ServiceException;

import fi.oblenex.service.common.AppUtil;

class ResourceFoundNotifier implements Runnable {
	
	final ResourceCallbacks callbacks;
	final String macAddress;
	final int rssi;
	
	ResourceFoundNotifier(ResourceCallbacks callbacks, String macAddress, int rssi){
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
