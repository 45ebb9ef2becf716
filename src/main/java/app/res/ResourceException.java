/*
 * Exception carrying an integer code that defaults to 1. setCode is visible within the package and
 * returns this so the code can be set inline where the exception is thrown.
 */
package app.res;

public class ResourceException extends Exception {

	private int code = 1; 
	
	public ResourceException(String message) {
		super(message);
	}
	public ResourceException(Throwable cause) {
		super(cause);
	}

	public int getCode() {
		return code;
	}

	protected ResourceException setCode(int code){
		this.code = code;
		return this;
	}
}
