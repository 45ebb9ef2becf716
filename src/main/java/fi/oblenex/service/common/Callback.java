/*
 * A no-argument action that CallbackRegistry runs on the main thread.
 */
package fi.oblenex.service.common;

public interface Callback
{
    void call();
}
