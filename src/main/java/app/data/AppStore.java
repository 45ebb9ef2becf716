/*
 * Provides a single shared AppStore, a UserDatabaseHelper that is created lazily on the first
 * getInstance call.
 */
package app.data;

import android.content.Context;

public class AppStore extends UserDatabaseHelper {

    private static AppStore instance;

    private AppStore(Context context) {
        super(context);
    }

    public static AppStore getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the cached instance from holding the caller's
            // short-lived context; later calls ignore their argument.
            instance = new AppStore(context.getApplicationContext());
        }
        return instance;
    }
}
