/*
 * Checked exception that carries only a message.
 */
package fi.oblenex.service.server.communication;

public class ServerException extends Exception {
	public ServerException(String message) {
		super(message);
	}
}
