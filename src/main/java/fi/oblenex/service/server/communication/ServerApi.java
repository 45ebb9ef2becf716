/*
 * Declares only the callback through which server calls report a result string.
 */
package fi.oblenex.service.server.communication;

public interface ServerApi {
	interface ServerResultCallback {
		String onResult(String message);
	}
}
