/*
 * Adapts a ServerResultCallback to the sync task's callback type: it forwards the message and
 * returns it unchanged.
 */
package fi.oblenex.service.server.communication;

public final class CallbackForwarder implements SynchronizeAccessesTask.SynchronizeAccessesResultCallback {
    private final ServerApi.ServerResultCallback callback;

    public CallbackForwarder(ServerApi.ServerResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final String onResult(String s) {
        callback.onResult(s);
        return s;
    }

}
