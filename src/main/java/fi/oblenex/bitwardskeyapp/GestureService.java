/*
 * Detects a knock rhythm from the linear acceleration sensor, running in the foreground on Android
 * O and later. handleSensorEvent marks a tap as a short, mostly vertical spike that settles.
 * recordTap compares the gap before this tap with the gap before the previous one, and on a match
 * postTapCallback runs the static callback after 200 ms. Sensor events and the delayed callback
 * share the TapHandler handler from AppUtil.
 */
package fi.oblenex.bitwardskeyapp;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import fi.oblenex.service.common.AppUtil;

public class GestureService extends Service {

    private SensorManager sensorManager;
    private Sensor tapSensor;

    private boolean tapInProgress = false;
    /**
     * The timestamps start equal, so the first tap's gap is measured from service creation.
     */
    private long tapStartTime = System.currentTimeMillis(), tapEndTime = tapStartTime, previousTapTime = tapEndTime;

    // Tap detection
    private float lastTapRatio = 100000;
    private double tapPeak = 0;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        AppUtil.log("GestureService", "onCreate");

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = KeyAppUtil.createNotification(this);
            startForeground(1406, notification);
        }

        startListening();
    }

    @Override
    public void onDestroy() {
        AppUtil.log("GestureService", "onDestroy()");
        sensorManager.unregisterListener(sensorListener);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppUtil.log("GestureService", "onStartCommand()");
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            handleSensorEvent(event);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private void handleSensorEvent(SensorEvent event) {

        if (event.sensor.getType() != Sensor.TYPE_LINEAR_ACCELERATION) return;

        long eventAgeMs = Math.abs((event.timestamp - SystemClock.elapsedRealtimeNanos()) / 1000000);  // convert ns to ms
        double dx = Math.abs(event.values[0]);
        double dy = Math.abs(event.values[1]);
        double dz = Math.abs(event.values[2]);
        double dxSquared = Math.pow(dx, 2);
        double dySquared = Math.pow(dy, 2);
        double dzSquared = Math.pow(dz, 2);
        double z2xRatio = Math.abs(dzSquared / dxSquared);
        // With no x movement, the division above gives Infinity or NaN, so a fixed large ratio
        // keeps the check below passing.
        if (dxSquared == 0) {
            z2xRatio = 1000000;
        }
        double z2yRatio = Math.abs(dzSquared / dySquared);
        if (dySquared == 0) {
            z2yRatio = 1000000;
        }
        // A tap starts when z² exceeds 0.5 and is over 100 times both x² and y². For example,
        // z=1.0 and x=0.05 give 1.0/0.0025 = 400.
        if (!tapInProgress && (dzSquared > 0.5) && (z2xRatio > 100) && (z2yRatio > 100)) {
            previousTapTime = tapEndTime;
            tapStartTime = System.currentTimeMillis();
            tapInProgress = true;
            tapPeak = dzSquared;
        }
        // The tap ends once every axis has settled below 1. A tap starting under 100 ms after the
        // previous one is dropped. A spike still settling after 200 ms is left pending, and after
        // 1000 ms it is abandoned.
        if (tapInProgress && (dxSquared < 1) && (dySquared < 1) && (dzSquared < 1)) {
            long timeToPrevious = tapStartTime - previousTapTime;
            tapEndTime = System.currentTimeMillis();
            long timeSinceStart = tapEndTime - tapStartTime;
            if (timeToPrevious < 100) {
                tapInProgress = false;
            } else if (timeSinceStart > 200) {
                if (timeSinceStart > 1000) {
                    tapInProgress = false;
                }
                return;
            } else {
                tapInProgress = false;
                recordTap(tapPeak, timeSinceStart, timeToPrevious, eventAgeMs);
            }
        }
    }

    private void recordTap(double tapStrength, long duration, long timeToPrevious, long eventAgeMs) {
        if (duration < 200) {
            // For example, after a 600 ms gap, lastTapRatio of 100000 gives a ratio far above 3.5,
            // so 600 is stored. A next gap of 300 ms gives 600/300 = 2.0, which is inside 1.4 to
            // 3.5, so the callback fires.
            float ratioDiff = Math.abs(lastTapRatio / timeToPrevious);

            AppUtil.log("GestureService", String.format("Tap! [%dms|%dms|%.2f|%.1f]", timeToPrevious, eventAgeMs, tapStrength, ratioDiff));

            // A gap outside 150 to 1000 ms stores 10000, so the next tap cannot match: 10000/999
            // is still above 3.5.
            if (timeToPrevious > 150 && timeToPrevious < 1000) {
                if (ratioDiff > 1.4 && ratioDiff < 3.5) {
                    lastTapRatio = 0;
                    postTapCallback();
                } else {
                    lastTapRatio = timeToPrevious;
                }
            } else {
                lastTapRatio = 10000;
            }
        }
    }

    private void postTapCallback() {
        android.os.Handler handler = AppUtil.getHandler("TapHandler");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The callback is read when the task runs, so one cleared meanwhile is skipped.
                if (tapCallback != null) tapCallback.onTap();
            }
        }, 200);
    }

    /**
     * Sets the callback that is run when a tap pattern is detected
     */

    private static TapCallback tapCallback;

    /**
     * The callback is static, so it is shared by all instances and stays set after the service is
     * destroyed.
     */
    public static void setTapCallback(TapCallback callback) {
        tapCallback = callback;
    }

    public static class TapCallback {
        // Override this to get tap notifications
        void onTap() {
            // The base onTap throws a NullPointerException, so callers must override it.
            throw null;
        }
    }

    private void startListening() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        tapSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);

        AppUtil.log("GestureService", "Starting to listen for taps...");
        sensorManager.registerListener(sensorListener, tapSensor, SensorManager.SENSOR_DELAY_FASTEST, AppUtil.getHandler("TapHandler"));
    }

}
