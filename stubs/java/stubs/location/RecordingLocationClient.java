/*
 * Stand-in for the fused location provider, which does not run here: play-services-location
 * 17.0.0 is the real library, but under Robolectric FusedLocationProviderClient.getLastLocation
 * never completes and requestLocationUpdates never calls back (no Play services process). This is
 * a real FusedLocationProviderClient subclass that answers those calls itself:
 * getLastLocation gives a Task the test completes with setLastLocation, and
 * requestLocationUpdates / removeLocationUpdates keep the app's LocationCallback so that
 * deliverLocation can hand it a LocationResult. Other client calls go to the real class.
 *
 * HomeActivity creates its client in onCreate (LocationServices.getFusedLocationProviderClient)
 * and keeps it in a private field, so installIn swaps this one into that field (found by type).
 * Use in a Robolectric test, after onCreate and before onMapReady:
 *   RecordingLocationClient location = RecordingLocationClient.installIn(homeActivity);
 *   new RecordingMap().deliverTo(homeActivity);      // asks for the last location, then updates
 *   location.setLastLocation(RecordingLocationClient.location(60.17, 24.94));
 *   location.deliverLocation(RecordingLocationClient.location(60.17, 24.94));   // after updates
 *   shadowOf(Looper.getMainLooper()).idle();          // listeners run on the main looper
 */
package stubs.location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RecordingLocationClient extends FusedLocationProviderClient {

    private final List<TaskCompletionSource<Location>> pendingLastLocation = new ArrayList<>();
    private final Map<LocationCallback, Looper> callbacks = new LinkedHashMap<>();
    private final List<LocationRequest> requests = new ArrayList<>();
    private boolean lastLocationKnown = false;
    private Location lastLocation = null;

    public RecordingLocationClient(Context context) {
        super(context);
    }

    /**
     * Creates a client for the object's context and puts it into the object's (or a superclass's)
     * field of type FusedLocationProviderClient.
     */
    public static RecordingLocationClient installIn(Context owner) {
        RecordingLocationClient client = new RecordingLocationClient(owner);
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == FusedLocationProviderClient.class) {
                    try {
                        field.setAccessible(true);
                        field.set(owner, client);
                        return client;
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(owner.getClass().getName() + " has no FusedLocationProviderClient field");
    }

    /** A Location from the "fused" provider at the given coordinates, stamped now. */
    public static Location location(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * The last known location (null = none known): completes the getLastLocation tasks asked for
     * so far, and later calls get it at once.
     */
    public void setLastLocation(Location location) {
        lastLocationKnown = true;
        lastLocation = location;
        List<TaskCompletionSource<Location>> pending = new ArrayList<>(pendingLastLocation);
        pendingLastLocation.clear();
        for (TaskCompletionSource<Location> source : pending) {
            source.trySetResult(location);
        }
    }

    /** Posts one LocationResult with these locations to every registered callback, on its looper. */
    public void deliverLocation(Location... locations) {
        final LocationResult result = LocationResult.create(new ArrayList<>(Arrays.asList(locations)));
        for (Map.Entry<LocationCallback, Looper> entry : new ArrayList<>(callbacks.entrySet())) {
            final LocationCallback callback = entry.getKey();
            new Handler(entry.getValue()).post(() -> {
                // Skipped if removed after posting, as the real client stops delivering.
                if (callbacks.containsKey(callback)) {
                    callback.onLocationResult(result);
                }
            });
        }
    }

    /** Callbacks registered with requestLocationUpdates and not removed. */
    public List<LocationCallback> getLocationCallbacks() {
        return new ArrayList<>(callbacks.keySet());
    }

    /** Every LocationRequest passed to requestLocationUpdates, in order. */
    public List<LocationRequest> getLocationRequests() {
        return new ArrayList<>(requests);
    }

    /** How many getLastLocation tasks are still waiting for setLastLocation. */
    public int getPendingLastLocationCount() {
        return pendingLastLocation.size();
    }

    @Override
    public Task<Location> getLastLocation() {
        if (lastLocationKnown) {
            return Tasks.forResult(lastLocation);
        }
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        pendingLastLocation.add(source);
        return source.getTask();
    }

    @Override
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        requests.add(request);
        callbacks.put(callback, looper != null ? looper : Looper.getMainLooper());
        return Tasks.forResult(null);
    }

    @Override
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        callbacks.remove(callback);
        return Tasks.forResult(null);
    }
}
