/*
 * Subclass of ServerClient that declares no members of its own.
 */
package fi.oblenex.service.server.communication;

public class ServerTask extends ServerClient {
}
