/*
 * The offset is device time minus server time in milliseconds. It is stored under "server.time"
 * and read back lazily on the first getServerTime, and a device clock change resets it to zero.
 */
package fi.oblenex.service.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the offset between the device clock and the server clock.
 */
public class ServerTime
{
    private static boolean synced = false;

    private static long offset = 0;

    /**
     * Zero means no server time, so the offset is zero. Example: device 1000, server 900 gives
     * offset 100; when the device later reads 1500, getServerTime returns 1400.
     */
    public static synchronized void setServerTime(long serverTime)
    {
        if (serverTime == 0) {
            offset = 0;
        } else {
            offset = System.currentTimeMillis() - serverTime;
        }
        Preferences.getInstance().setString("server.time", "" + offset);
        synced = true;
    }

    /**
     * A missing or non-numeric stored value leaves synced false, so the next getServerTime tries
     * again.
     */
    private static void loadOffset()
    {
        try {
            offset = Long.parseLong(Preferences.getInstance().getString("server.time"));
            synced = true;
        } catch (Throwable t) { }
    }

    public static synchronized long getServerTime()
    {
        if (!synced) {
            loadOffset();
        }
        return System.currentTimeMillis() - offset;
    }

    /**
     * After a clock change the old offset no longer holds, so it is reset to zero.
     */
    public static class TimeChangedReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            AppUtil.logError("ServerTime", "Device's time changed");
            AppUtil.setContext(context.getApplicationContext());
            setServerTime(0);
        }
    }
}
