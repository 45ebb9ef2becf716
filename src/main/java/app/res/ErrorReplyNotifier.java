/*
 * Runnable that passes a ResourceException's code unchanged to an ErrorCallback, with null in
 * place of the resource.
 */
package app.res;

class ErrorReplyNotifier implements Runnable { 

	final OblenexService.ErrorCallback callback;
	final ResourceException exception;

	ErrorReplyNotifier(OblenexService service, OblenexService.ErrorCallback callback, ResourceException exception){

		this.callback = callback;
		this.exception = exception;
	}

	@Override
	public void run() {
		this.callback.onError(null, this.exception.getCode());
	}
}
