package fi.oblenex.bitwardskeyapp.logcat;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Both callbacks are invoked from LogcatReader.run, which start runs on its own thread.
 */
public abstract class LogcatListener
{
    protected static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * Called when Logcat reader has stopped
     */
    public void onStopped() {}

    /**
     * The log entry is called from background thread
     */
    public abstract void onLine(String s);
}
