/*
 * Maps string codes to Callbacks; schedule posts the registered one to the main Handler and logs
 * anything it throws, so the main looper keeps running.
 */
package fi.oblenex.service.common;

import java.util.HashMap;
import java.util.Map;

public class CallbackRegistry
{
    private static final String TAG = "c";

    private static Map<String, Callback> callbacks = new HashMap<>();

    /**
     * Registering a null callback removes the code; registering again replaces the earlier one.
     */
    public static void register(String code, Callback callback)
    {
        if (callback != null) {
            callbacks.put(code, callback);
        } else {
            callbacks.remove(code);
        }
    }

    /**
     * An unknown code only logs a message.
     */
    public static void schedule(String code)
    {
        Callback callback = callbacks.get(code);
        if (callback != null) {
            AppUtil.logError(TAG, "Scheduling callback for " + code);
            AppUtil.getMainHandler().post(() -> {
                try {
                    callback.call();
                } catch (Throwable t) {
                    AppUtil.logError(TAG, "Unhandled exception received: " + t.getMessage(), t);
                }
            });
        } else {
            AppUtil.logError(TAG, "No callback set for " + code);
        }
    }
}
