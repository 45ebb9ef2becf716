/*
 * Asks the session's selector to choose among candidate addresses. Each address is looked up, and
 * only the known resources are passed to select, in address order, with a SelectionCallback bound
 * to this notifier. If no selector is set, nothing is looked up or offered.
 */
package app.res;

import app.auth.logic.ServiceException;
import app.resource.listener.ResourceListener;

import fi.oblenex.service.common.AppUtil;

import java.util.LinkedList;
import java.util.List;

class SelectResourceNotifier implements Runnable {

	final ResourceCallbacks callbacks;
	final String[] addresses;
	final ResourceListener.ResourceSelectCallback callback;

	SelectResourceNotifier(ResourceCallbacks callbacks, String[] addresses, ResourceListener.ResourceSelectCallback callback){
		this.callbacks = callbacks;
		this.addresses = addresses;
		this.callback = callback;
	}

	@Override
	public void run() {

		AppUtil.log("OblenexService", "onSelectResource()");

		if (this.callbacks.service.session.getSelector() == null) {
			return;
		}

		List<Resource> resources = new LinkedList<Resource>();
		
		// A ServiceException ends the loop early, but the resources found before it are still
		// offered to the selector.
		try {
			for (int i = 0; i < this.addresses.length; i++) {
					Resource resource = OblenexService.findResource(this.callbacks.service , this.addresses[i]);
					if (resource != null)
						resources.add(resource);
			}
		
		} catch (ServiceException exception) {
			AppUtil.log("OblenexService", exception.getMessage(), exception);
		}
		
		try {
			// An empty list is still passed when no address matched; catching Throwable keeps an
			// exception from the app's selector from escaping onto the handler.
			this.callbacks.service.session.getSelector().select(resources, new SelectionCallback(this));
					
		} catch (Throwable exception) {
		    AppUtil.log("OblenexService", "Exception from calling app: " + exception.getMessage(), exception);

		}
	}
	
}
