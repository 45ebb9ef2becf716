/*
 * Reports one scanned address as lost. It resolves the address to the service's Resource and, when
 * one exists, passes it to the listener's onResourceLost. A ServiceException from the lookup and
 * any throwable from the app are logged and not propagated.
 */
package app.res;

import app.auth.logic.ServiceException;

import fi.oblenex.service.common.AppUtil;

class ResourceLostNotifier implements Runnable {

	final ResourceCallbacks callbacks;
	final String macAddress;
	
	ResourceLostNotifier(ResourceCallbacks callbacks, String macAddress){
		this.callbacks = callbacks;
		this.macAddress = macAddress;
	}

	@Override
	public void run() {

        Resource resource = null;
		
		try {
			resource = OblenexService.findResource(this.callbacks.service, this.macAddress);
			// An address the service cannot resolve ends the run without telling the listener.
			if (resource == null)
				return;
			
			// rssi is reset to 0 on the shared Resource before onResourceLost, and only while the
			// service is active and not paused.
			if (this.callbacks.service.listener != null &&
					this.callbacks.service.active &&
					! this.callbacks.service.paused)
				this.callbacks.service.listener.onResourceLost(resource.setRssi(0));         

		} catch (ServiceException exception) {
			AppUtil.log("OblenexService", exception.getMessage(), exception);
		} catch (Throwable exception) {
			AppUtil.log("OblenexService", "Exception from calling app: " + exception.getMessage(), exception);
		}
		
	}
}
