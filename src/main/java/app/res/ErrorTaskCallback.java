/*
 * Runnable posted by ResourceTaskRunner when processing fails; it forwards the exception's code to
 * that runner's callback along with the runner's resource.
 */
package app.res;

class ErrorTaskCallback implements Runnable {

	final ResourceTaskRunner runner;
	final ResourceException exception;

	ErrorTaskCallback(ResourceTaskRunner runner, ResourceException exception){
		this.runner = runner;
		this.exception = exception;
	}

	@Override
	public void run() {

        int error = this.exception.getCode();

        // Code -0x02 is reported as -0x0A; every other code passes through unchanged, including
        // the default 1.
        if (error == -0x02) error = -0x0A;

        this.runner.callback.onError(this.runner.resource, error);
	}
}
