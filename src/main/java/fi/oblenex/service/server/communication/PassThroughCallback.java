/*
 * Result callback that returns the message it receives unchanged.
 */
package fi.oblenex.service.server.communication;

public class PassThroughCallback implements ServerApi.ServerResultCallback {
		@Override
		public String onResult(String message) {
			return message;
		}
}
