package fi.oblenex.service.common;

/**
 * Marker interface for service modules.
 */
public interface ServiceModule
{
}
