/*
 * Marker interface that adds no members to ServerApi.
 */
package fi.oblenex.service.server.communication;

public interface ExtendedServerApi extends ServerApi {
}
