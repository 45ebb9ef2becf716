/*
 * Tells the pending request that no lock answered for the session. The service's Resource and
 * request for the session are looked up, and only a request that is a RequestCallback receives
 * onResourceNotFound.
 */
package app.res;

import app.resourceinfo.ResourceInfo;

import fi.oblenex.service.common.AppUtil;

class ResourceNotFoundNotifier implements Runnable {

	final ResourceCallbacks callbacks;
	final ResourceInfo session;

	ResourceNotFoundNotifier(ResourceCallbacks callbacks, ResourceInfo session){
		this.callbacks = callbacks;
		this.session = session;
	}

	/**
	 * A lock that is none of the user's: there is no access history to write.
	 */
	@Override
	public void run() {

		AppUtil.log("OblenexService", "onResourceNotFound()");

		OblenexService service = this.callbacks.service;
		Resource resource = service.resourceOf(this.session);

		OblenexService.ErrorCallback request = service.requestOf(this.session);
		try {
			// A plain ErrorCallback gets nothing here, and neither does a missing request, since
			// instanceof is false for null.
			if (request instanceof OblenexService.RequestCallback)
				((OblenexService.RequestCallback) request).onResourceNotFound(resource);
		} catch (Throwable exception) {
		    AppUtil.log("OblenexService", "Exception from calling app: " + exception.getMessage(), exception);
		}
	}
}
