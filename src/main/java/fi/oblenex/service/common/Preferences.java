/*
 * Process-wide singleton that keeps string settings in a Properties. They are loaded once from the
 * app-private file settings.conf, and the whole file is written again after each change. Booleans
 * are stored as the text "true" or "false". Each getInstance call also hands the context to
 * AppUtil, and the no-argument form reads that context back, so a context must have been set
 * beforehand.
 */
package fi.oblenex.service.common;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class Preferences
{
    private static Preferences instance = null;

    private Context context = null;

    private Properties properties = null;

    private Preferences(Context context) {
        load(context);
    }

    public static Preferences getInstance()
    {
        return getInstance(AppUtil.getContext());
    }

    private void load(Context context)
    {
        this.context = context;
        properties = new Properties();
        // A missing or unreadable file leaves the settings empty and only logs a warning.
        try (FileInputStream in = this.context.openFileInput("settings.conf")) {
            properties.load(in);
        } catch (Exception e) {
            AppUtil.logError("Settings", "Warning: Failed to load properties from settings.conf");
        }
    }

    public static Preferences getInstance(Context context)
    {
        AppUtil.setContext(context.getApplicationContext());

        if (instance == null) {
            AppUtil.setContext(context.getApplicationContext());
            instance = new Preferences(context);
        }
        return instance;
    }

    private boolean save()
    {
        // MODE_PRIVATE replaces the whole file; on failure a warning is logged and false returned,
        // a result setString does not use.
        try (FileOutputStream out = context.openFileOutput("settings.conf", Context.MODE_PRIVATE)) {
            properties.store(out, "# Example App settings");
            return true;
        } catch (Exception e) {
            AppUtil.logError("Settings", "Warning: Failed store properties to settings.conf");
        }
        return false;
    }

    /**
     * Null removes the key and always saves, even if the key was absent; a value equal to the
     * stored one returns without writing; any other value is set and saved.
     */
    public Preferences setString(String key, String value)
    {
        String prevValue = properties.getProperty(key);

        if (value == null) {
            properties.remove(key);
        } else if (!value.equals(prevValue)){
            if (value == null) {
                properties.remove(key);
            } else {
                properties.setProperty(key, value);
            }
        } else {
            return this;
        }
        save();
        return this;
    }

    /**
     * Only the exact text "true" counts; an absent key or any other text is false.
     */
    public boolean getBoolean(String name)
    {
        if ("true".equals(getString(name))) {
            return true;
        }
        return false;
    }

    public boolean contains(String key)
    {
        return properties.containsKey(key);
    }

    public String getString(String key)
    {
        return properties.getProperty(key);
    }

    public Preferences setBoolean(String key, boolean value)
    {
        if (value) {
            setString(key, "true");
        } else {
            setString(key, "false");
        }
        return this;
    }
}
