/*
 * Reports an engine error for one exchange to the app. It looks up the session's Resource and
 * pending request in the service, records the access for a regular token, and then calls the
 * service-wide access callback before the request's own onError.
 */
package app.res;

import app.resourceinfo.ResourceInfo;

import fi.oblenex.service.common.AppUtil;

class ResourceErrorNotifier implements Runnable {

	final ResourceCallbacks callbacks;
	final int error;
	final ResourceInfo session;

	ResourceErrorNotifier(ResourceCallbacks callbacks, int error, ResourceInfo session){
		this.callbacks = callbacks;
		this.error = error;
		this.session = session;
	}

	@Override
	public void run() {

		AppUtil.log("OblenexService", "onResourceError(" + this.error + ")");

		OblenexService service = this.callbacks.service;
		Resource resource = service.resourceOf(this.session);

		// The access is recorded only when the lock's id was read and the token counts as regular.
		// Without a resource id, the callbacks still run.
		if (this.session.getResourceIdBytes() != null && this.callbacks.isRegularToken(this.session))
			service.logAccess(this.session, 3, this.error);

		OblenexService.ErrorCallback request = service.requestOf(this.session);
		// Both app callbacks share one try. An exception from either is logged here and does not
		// reach the posting thread.
		try {
			if (service.accessCallback != null)
				service.accessCallback.onAccessError(resource, this.error);
			if (request != null)
				request.onError(resource, this.error);
		} catch (Throwable exception) {
		    AppUtil.log("OblenexService", "Exception from calling app: " + exception.getMessage(), exception);
		}
	}
}
