/*
 * Runs processResource for one resource and its error callback. A ResourceException is logged and
 * then posted to the service handler as an ErrorTaskCallback, which reports its code to the same
 * callback with this resource; other exceptions are not caught here.
 */
package app.res;

import fi.oblenex.service.common.AppUtil;

class ResourceTaskRunner implements Runnable {

	final OblenexService service;
	final Resource resource;
	final OblenexService.ErrorCallback callback;

	ResourceTaskRunner(
		OblenexService service, Resource resource, OblenexService.ErrorCallback callback){

		this.service = service;
		this.resource = resource;
		this.callback = callback;
	}

	@Override
	public void run() {

		try {

			this.service.processResource(resource, callback);

		} catch (ResourceException exception) {
		    AppUtil.log("OblenexService", exception.getMessage(), exception);
            this.service.handler.post(new ErrorTaskCallback(this, exception));
	    }
	}
}
