/*
 * A Runnable that reports granted access. It stores a status-1 log row for regular-token openings,
 * ends the pending opening, and then calls the access callback and the request's RequestCallback;
 * an exception from the app's code is logged, not thrown.
 */
package app.res;

import app.resourceinfo.ResourceInfo;

import fi.oblenex.service.common.AppUtil;

class AccessGrantedNotifier implements Runnable {

	final ResourceCallbacks callbacks;
	final ResourceInfo session;

	AccessGrantedNotifier(ResourceCallbacks callbacks, ResourceInfo session){
		this.callbacks = callbacks;
		this.session = session;
	}

	@Override
	public void run() {

		AppUtil.log("OblenexService", "onAccessGranted()");

		OblenexService service = this.callbacks.service;
		Resource resource = service.resourceOf(this.session);

		// Only openings with the user's own token are the user's access history.
		if (this.callbacks.isRegularToken(this.session))
			service.logAccess(this.session, 1, 0);

		// For non-NFC sessions this closes the opening, so a later requestAccess can start.
		OblenexService.ErrorCallback request = service.requestOf(this.session);
		// Both calls share one try, so an exception from the access callback skips the request
		// callback.
		try {
			if (service.accessCallback != null)
				service.accessCallback.onAccessGranted(resource);
			if (request instanceof OblenexService.RequestCallback)
				((OblenexService.RequestCallback) request).onAccessGranted(resource);
		} catch (Throwable exception) {
		    AppUtil.log("OblenexService", "Exception from calling app: " + exception.getMessage(), exception);
		}
	}
}
