/*
 * Receives lines from AppUtil.logError, with the thread name already in the tag.
 */
package fi.oblenex.service.common;

public interface Logger
{
    void log(String tag, String message);
    void log(String tag, String message, Throwable t);
}
