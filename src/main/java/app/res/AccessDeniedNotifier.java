/*
 * A Runnable that reports a lock's denial of access. It resolves the Resource the app sees, stores
 * a status-2 access-log row for regular-token openings, and ends the app's pending opening. It
 * then tells the access callback and, if the request is a RequestCallback, that callback too, with
 * the lock's result code as the cause.
 */
package app.res;

import app.resourceinfo.ResourceInfo;

import fi.oblenex.service.common.AppUtil;

class AccessDeniedNotifier implements Runnable {

	final ResourceCallbacks callbacks;
	final ResourceInfo session;

	AccessDeniedNotifier(ResourceCallbacks callbacks, ResourceInfo session){
		this.callbacks = callbacks;
		this.session = session;
	}

	/**
	 * The lock's result code read as a number: 01 06 is 262.
	 */
	static int causeOf(ResourceInfo session) {
		int cause = 0;
		byte[] code = session.getResultCode();
		for (int i = 0; code != null && i < code.length && i < 4; i++)
			cause = (cause << 8) | (code[i] & 0xff);
		return cause;
	}

	@Override
	public void run() {

		AppUtil.log("OblenexService", "onAccessDenied()");

		OblenexService service = this.callbacks.service;
		Resource resource = service.resourceOf(this.session);
		int cause = causeOf(this.session);

		if (this.callbacks.isRegularToken(this.session))
			service.logAccess(this.session, 2, cause);

		// requestOf also frees the service's one-opening slot for non-NFC sessions.
		OblenexService.ErrorCallback request = service.requestOf(this.session);
		try {
			if (service.accessCallback != null)
				service.accessCallback.onAccessDenied(resource, cause);
			if (request instanceof OblenexService.RequestCallback)
				((OblenexService.RequestCallback) request).onAccessDenied(resource, cause);
		} catch (Throwable exception) {
		    AppUtil.log("OblenexService", "Exception from calling app: " + exception.getMessage(), exception);
		}
	}
}
