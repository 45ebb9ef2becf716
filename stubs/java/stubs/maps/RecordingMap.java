/*
 * Stand-in for the Google Maps renderer, which does not run here: play-services-maps 17.0.0 is the
 * real library, but SupportMapFragment.getMapAsync never calls back under Robolectric because the
 * renderer (a Play services module) is missing. This builds a real
 * com.google.android.gms.maps.GoogleMap on a recording IGoogleMapDelegate and installs recording
 * delegates into CameraUpdateFactory and BitmapDescriptorFactory so their static factories work.
 *
 * Recorded, as HomeActivity.onMapReady, moveMapTo and showResourcesOnMap use them: addMarker
 * (the MarkerOptions as given; returns no Marker object, which the app does not use), clear,
 * moveCamera with CameraUpdateFactory.newLatLng / newLatLngZoom / zoomTo (applied to a camera
 * position), getCameraPosition, setMapType / getMapType, setMyLocationEnabled,
 * getUiSettings().setMyLocationButtonEnabled, setOnCameraIdleListener, and
 * BitmapDescriptorFactory.fromResource. Any other map operation throws
 * UnsupportedOperationException.
 *
 * Use in a Robolectric test:
 *   RecordingMap map = new RecordingMap();
 *   map.deliverTo(homeActivity);             // HomeActivity.onMapReady(map.getGoogleMap())
 *   map.getMarkers()                         // MarkerOptions: getTitle(), getPosition()
 *   map.getCameraPosition().target / .zoom   // camera after the last move
 *   map.cameraIdle();                        // runs the app's OnCameraIdleListener
 */
package stubs.maps;

import android.os.IBinder;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records the calls the app makes on a real GoogleMap. MapDelegate and UiSettingsDelegate write
 * into this instance's fields, and the test reads those fields through the getters. The static
 * factory delegates return CameraChange and ResourceIcon values wrapped in ObjectWrapper.
 * moveCamera unwraps a CameraChange and merges its non-null parts into the current camera, and
 * iconResource unwraps a ResourceIcon back to its drawable id. installFactories sets the factory
 * delegates once for every RecordingMap, while each instance keeps its own markers, camera,
 * counters and listener.
 */
public final class RecordingMap {

    private final List<MarkerOptions> markers = new ArrayList<>();
    private final List<CameraPosition> cameraMoves = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;
    private boolean myLocationEnabled = false;
    private boolean myLocationButtonEnabled = false;
    private int clearCount = 0;
    private com.google.android.gms.maps.internal.zzn cameraIdleListener = null;

    private final GoogleMap googleMap;

    /** Installs the factory delegates and builds the GoogleMap. */
    public RecordingMap() {
        installFactories();
        googleMap = new GoogleMap(new MapDelegate());
    }

    /**
     * Makes CameraUpdateFactory and BitmapDescriptorFactory usable. The delegates keep no state,
     * so installing them again (or leaving them installed for later tests) is harmless.
     */
    public static void installFactories() {
        CameraUpdateFactory.zza(new CameraFactoryDelegate());
        BitmapDescriptorFactory.zza(new BitmapFactoryDelegate());
    }

    /** The real GoogleMap backed by this recorder. */
    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    /** Does what getMapAsync would: hands the map to the callback (HomeActivity.onMapReady). */
    public void deliverTo(OnMapReadyCallback callback) {
        callback.onMapReady(googleMap);
    }

    /** Markers added since the last clear(), in order. */
    public List<MarkerOptions> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** Camera position after the last moveCamera. */
    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Camera position after each moveCamera, in order. */
    public List<CameraPosition> getCameraMoves() {
        return Collections.unmodifiableList(new ArrayList<>(cameraMoves));
    }

    public int getMapType() {
        return mapType;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }

    /** How many times clear() was called. */
    public int getClearCount() {
        return clearCount;
    }

    /** Runs the camera-idle listener the app set, as the renderer does when a move ends. */
    public void cameraIdle() {
        // The listener only runs when a test calls cameraIdle(). moveCamera never triggers it,
        // whereas the real map reports idle after a camera move ends. A test must call
        // cameraIdle() after each move it wants the app to react to.
        if (cameraIdleListener != null) {
            try {
                cameraIdleListener.onCameraIdle();
            } catch (android.os.RemoteException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The drawable id given to BitmapDescriptorFactory.fromResource for this icon, or null. */
    public static Integer iconResource(BitmapDescriptor icon) {
        Object value = icon == null ? null : ObjectWrapper.unwrap(icon.zzb());
        return value instanceof ResourceIcon ? ((ResourceIcon) value).resourceId : null;
    }

    private static UnsupportedOperationException unsupported(String what) {
        return new UnsupportedOperationException("RecordingMap does not support " + what);
    }

    /** What a CameraUpdate carries here: a new target, a new zoom, or both (null = unchanged). */
    private static final class CameraChange {
        final LatLng target;
        final Float zoom;

        CameraChange(LatLng target, Float zoom) {
            this.target = target;
            this.zoom = zoom;
        }
    }

    /** What a BitmapDescriptor from fromResource carries here. */
    private static final class ResourceIcon {
        final int resourceId;

        ResourceIcon(int resourceId) {
            this.resourceId = resourceId;
        }
    }

    private final class MapDelegate implements IGoogleMapDelegate {
        @Override
        public CameraPosition getCameraPosition() {
            return camera;
        }

        @Override
        public void moveCamera(IObjectWrapper update) {
            Object value = ObjectWrapper.unwrap(update);
            if (!(value instanceof CameraChange)) {
                throw unsupported("camera update " + value);
            }
            CameraChange change = (CameraChange) value;
            // A move takes effect at once, and the zoom is stored exactly as given. The real map
            // clamps zoom to its minimum and maximum levels, so values here can go beyond what it
            // would reach. Example: newLatLng(a) followed by zoomTo(25) leaves target a and zoom
            // 25, with tilt and bearing unchanged.
            camera = new CameraPosition(change.target != null ? change.target : camera.target,
                    change.zoom != null ? change.zoom : camera.zoom, camera.tilt, camera.bearing);
            cameraMoves.add(camera);
        }

        @Override
        public com.google.android.gms.internal.maps.zzt addMarker(MarkerOptions options) {
            markers.add(options);
            return null;
        }

        @Override
        public void clear() {
            markers.clear();
            clearCount++;
        }

        @Override
        public int getMapType() {
            return mapType;
        }

        @Override
        public void setMapType(int type) {
            mapType = type;
        }

        @Override
        public boolean isMyLocationEnabled() {
            return myLocationEnabled;
        }

        @Override
        public void setMyLocationEnabled(boolean enabled) {
            // No location-permission check is made here. The real map throws SecurityException
            // when neither location permission has been granted.
            myLocationEnabled = enabled;
        }

        @Override
        public IUiSettingsDelegate getUiSettings() {
            return new UiSettingsDelegate();
        }

        @Override
        public void setOnCameraIdleListener(com.google.android.gms.maps.internal.zzn listener) {
            cameraIdleListener = listener;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }

        // Not used by the app.
        @Override public float getMaxZoomLevel() { throw unsupported("getMaxZoomLevel"); }
        @Override public float getMinZoomLevel() { throw unsupported("getMinZoomLevel"); }
        @Override public void animateCamera(IObjectWrapper p0) { throw unsupported("animateCamera"); }
        @Override public void animateCameraWithCallback(IObjectWrapper p0, com.google.android.gms.maps.internal.zzc p1) { throw unsupported("animateCameraWithCallback"); }
        @Override public void animateCameraWithDurationAndCallback(IObjectWrapper p0, int p1, com.google.android.gms.maps.internal.zzc p2) { throw unsupported("animateCameraWithDurationAndCallback"); }
        @Override public void stopAnimation() { throw unsupported("stopAnimation"); }
        @Override public com.google.android.gms.internal.maps.zzz addPolyline(com.google.android.gms.maps.model.PolylineOptions p0) { throw unsupported("addPolyline"); }
        @Override public com.google.android.gms.internal.maps.zzw addPolygon(com.google.android.gms.maps.model.PolygonOptions p0) { throw unsupported("addPolygon"); }
        @Override public com.google.android.gms.internal.maps.zzk addGroundOverlay(com.google.android.gms.maps.model.GroundOverlayOptions p0) { throw unsupported("addGroundOverlay"); }
        @Override public com.google.android.gms.internal.maps.zzac addTileOverlay(com.google.android.gms.maps.model.TileOverlayOptions p0) { throw unsupported("addTileOverlay"); }
        @Override public boolean isTrafficEnabled() { throw unsupported("isTrafficEnabled"); }
        @Override public void setTrafficEnabled(boolean p0) { throw unsupported("setTrafficEnabled"); }
        @Override public boolean isIndoorEnabled() { throw unsupported("isIndoorEnabled"); }
        @Override public boolean setIndoorEnabled(boolean p0) { throw unsupported("setIndoorEnabled"); }
        @Override public android.location.Location getMyLocation() { throw unsupported("getMyLocation"); }
        @Override public void setLocationSource(com.google.android.gms.maps.internal.ILocationSourceDelegate p0) { throw unsupported("setLocationSource"); }
        @Override public com.google.android.gms.maps.internal.IProjectionDelegate getProjection() { throw unsupported("getProjection"); }
        @Override public void setOnCameraChangeListener(com.google.android.gms.maps.internal.zzl p0) { throw unsupported("setOnCameraChangeListener"); }
        @Override public void setOnMapClickListener(com.google.android.gms.maps.internal.zzaj p0) { throw unsupported("setOnMapClickListener"); }
        @Override public void setOnMapLongClickListener(com.google.android.gms.maps.internal.zzan p0) { throw unsupported("setOnMapLongClickListener"); }
        @Override public void setOnMarkerClickListener(com.google.android.gms.maps.internal.zzar p0) { throw unsupported("setOnMarkerClickListener"); }
        @Override public void setOnMarkerDragListener(com.google.android.gms.maps.internal.zzat p0) { throw unsupported("setOnMarkerDragListener"); }
        @Override public void setOnInfoWindowClickListener(com.google.android.gms.maps.internal.zzab p0) { throw unsupported("setOnInfoWindowClickListener"); }
        @Override public void setInfoWindowAdapter(com.google.android.gms.maps.internal.zzh p0) { throw unsupported("setInfoWindowAdapter"); }
        @Override public com.google.android.gms.internal.maps.zzh addCircle(com.google.android.gms.maps.model.CircleOptions p0) { throw unsupported("addCircle"); }
        @Override public void setOnMyLocationChangeListener(com.google.android.gms.maps.internal.zzax p0) { throw unsupported("setOnMyLocationChangeListener"); }
        @Override public void setOnMyLocationButtonClickListener(com.google.android.gms.maps.internal.zzav p0) { throw unsupported("setOnMyLocationButtonClickListener"); }
        @Override public void snapshot(com.google.android.gms.maps.internal.zzbs p0, IObjectWrapper p1) { throw unsupported("snapshot"); }
        @Override public void setPadding(int p0, int p1, int p2, int p3) { throw unsupported("setPadding"); }
        @Override public boolean isBuildingsEnabled() { throw unsupported("isBuildingsEnabled"); }
        @Override public void setBuildingsEnabled(boolean p0) { throw unsupported("setBuildingsEnabled"); }
        @Override public void setOnMapLoadedCallback(com.google.android.gms.maps.internal.zzal p0) { throw unsupported("setOnMapLoadedCallback"); }
        @Override public com.google.android.gms.internal.maps.zzn getFocusedBuilding() { throw unsupported("getFocusedBuilding"); }
        @Override public void setOnIndoorStateChangeListener(com.google.android.gms.maps.internal.zzz p0) { throw unsupported("setOnIndoorStateChangeListener"); }
        @Override public void setWatermarkEnabled(boolean p0) { throw unsupported("setWatermarkEnabled"); }
        @Override public void getMapAsync(com.google.android.gms.maps.internal.zzap p0) { throw unsupported("getMapAsync"); }
        @Override public void onCreate(android.os.Bundle p0) { throw unsupported("onCreate"); }
        @Override public void onResume() { throw unsupported("onResume"); }
        @Override public void onPause() { throw unsupported("onPause"); }
        @Override public void onDestroy() { throw unsupported("onDestroy"); }
        @Override public void onLowMemory() { throw unsupported("onLowMemory"); }
        @Override public boolean useViewLifecycleWhenInFragment() { throw unsupported("useViewLifecycleWhenInFragment"); }
        @Override public void onSaveInstanceState(android.os.Bundle p0) { throw unsupported("onSaveInstanceState"); }
        @Override public void setContentDescription(String p0) { throw unsupported("setContentDescription"); }
        @Override public void snapshotForTest(com.google.android.gms.maps.internal.zzbs p0) { throw unsupported("snapshotForTest"); }
        @Override public void setOnPoiClickListener(com.google.android.gms.maps.internal.zzbb p0) { throw unsupported("setOnPoiClickListener"); }
        @Override public void onEnterAmbient(android.os.Bundle p0) { throw unsupported("onEnterAmbient"); }
        @Override public void onExitAmbient() { throw unsupported("onExitAmbient"); }
        @Override public void setOnGroundOverlayClickListener(com.google.android.gms.maps.internal.zzx p0) { throw unsupported("setOnGroundOverlayClickListener"); }
        @Override public void setOnInfoWindowLongClickListener(com.google.android.gms.maps.internal.zzaf p0) { throw unsupported("setOnInfoWindowLongClickListener"); }
        @Override public void setOnPolygonClickListener(com.google.android.gms.maps.internal.zzbd p0) { throw unsupported("setOnPolygonClickListener"); }
        @Override public void setOnInfoWindowCloseListener(com.google.android.gms.maps.internal.zzad p0) { throw unsupported("setOnInfoWindowCloseListener"); }
        @Override public void setOnPolylineClickListener(com.google.android.gms.maps.internal.zzbf p0) { throw unsupported("setOnPolylineClickListener"); }
        @Override public void setOnCircleClickListener(com.google.android.gms.maps.internal.zzv p0) { throw unsupported("setOnCircleClickListener"); }
        @Override public void setMinZoomPreference(float p0) { throw unsupported("setMinZoomPreference"); }
        @Override public void setMaxZoomPreference(float p0) { throw unsupported("setMaxZoomPreference"); }
        @Override public void resetMinMaxZoomPreference() { throw unsupported("resetMinMaxZoomPreference"); }
        @Override public void setLatLngBoundsForCameraTarget(com.google.android.gms.maps.model.LatLngBounds p0) { throw unsupported("setLatLngBoundsForCameraTarget"); }
        @Override public void setOnCameraMoveStartedListener(com.google.android.gms.maps.internal.zzt p0) { throw unsupported("setOnCameraMoveStartedListener"); }
        @Override public void setOnCameraMoveListener(com.google.android.gms.maps.internal.zzr p0) { throw unsupported("setOnCameraMoveListener"); }
        @Override public void setOnCameraMoveCanceledListener(com.google.android.gms.maps.internal.zzp p0) { throw unsupported("setOnCameraMoveCanceledListener"); }
        @Override public boolean setMapStyle(com.google.android.gms.maps.model.MapStyleOptions p0) { throw unsupported("setMapStyle"); }
        @Override public void onStart() { throw unsupported("onStart"); }
        @Override public void onStop() { throw unsupported("onStop"); }
        @Override public void setOnMyLocationClickListener(com.google.android.gms.maps.internal.zzaz p0) { throw unsupported("setOnMyLocationClickListener"); }
    }

    private final class UiSettingsDelegate implements IUiSettingsDelegate {
        @Override
        public void setMyLocationButtonEnabled(boolean enabled) {
            myLocationButtonEnabled = enabled;
        }

        @Override
        public boolean isMyLocationButtonEnabled() {
            return myLocationButtonEnabled;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }

        // Not used by the app.
        @Override public void setZoomControlsEnabled(boolean p0) { throw unsupported("setZoomControlsEnabled"); }
        @Override public void setCompassEnabled(boolean p0) { throw unsupported("setCompassEnabled"); }
        @Override public void setScrollGesturesEnabled(boolean p0) { throw unsupported("setScrollGesturesEnabled"); }
        @Override public void setZoomGesturesEnabled(boolean p0) { throw unsupported("setZoomGesturesEnabled"); }
        @Override public void setTiltGesturesEnabled(boolean p0) { throw unsupported("setTiltGesturesEnabled"); }
        @Override public void setRotateGesturesEnabled(boolean p0) { throw unsupported("setRotateGesturesEnabled"); }
        @Override public void setAllGesturesEnabled(boolean p0) { throw unsupported("setAllGesturesEnabled"); }
        @Override public boolean isZoomControlsEnabled() { throw unsupported("isZoomControlsEnabled"); }
        @Override public boolean isCompassEnabled() { throw unsupported("isCompassEnabled"); }
        @Override public boolean isScrollGesturesEnabled() { throw unsupported("isScrollGesturesEnabled"); }
        @Override public boolean isZoomGesturesEnabled() { throw unsupported("isZoomGesturesEnabled"); }
        @Override public boolean isTiltGesturesEnabled() { throw unsupported("isTiltGesturesEnabled"); }
        @Override public boolean isRotateGesturesEnabled() { throw unsupported("isRotateGesturesEnabled"); }
        @Override public void setIndoorLevelPickerEnabled(boolean p0) { throw unsupported("setIndoorLevelPickerEnabled"); }
        @Override public boolean isIndoorLevelPickerEnabled() { throw unsupported("isIndoorLevelPickerEnabled"); }
        @Override public void setMapToolbarEnabled(boolean p0) { throw unsupported("setMapToolbarEnabled"); }
        @Override public boolean isMapToolbarEnabled() { throw unsupported("isMapToolbarEnabled"); }
        @Override public void setScrollGesturesEnabledDuringRotateOrZoom(boolean p0) { throw unsupported("setScrollGesturesEnabledDuringRotateOrZoom"); }
        @Override public boolean isScrollGesturesEnabledDuringRotateOrZoom() { throw unsupported("isScrollGesturesEnabledDuringRotateOrZoom"); }
    }

    private static final class CameraFactoryDelegate implements ICameraUpdateFactoryDelegate {
        @Override
        public IObjectWrapper zoomTo(float zoom) {
            return ObjectWrapper.wrap(new CameraChange(null, zoom));
        }

        @Override
        public IObjectWrapper newLatLng(LatLng target) {
            return ObjectWrapper.wrap(new CameraChange(target, null));
        }

        @Override
        public IObjectWrapper newLatLngZoom(LatLng target, float zoom) {
            return ObjectWrapper.wrap(new CameraChange(target, zoom));
        }

        @Override
        public IBinder asBinder() {
            return null;
        }

        // Not used by the app.
        @Override public IObjectWrapper zoomIn() { throw unsupported("zoomIn"); }
        @Override public IObjectWrapper zoomOut() { throw unsupported("zoomOut"); }
        @Override public IObjectWrapper scrollBy(float p0, float p1) { throw unsupported("scrollBy"); }
        @Override public IObjectWrapper zoomBy(float p0) { throw unsupported("zoomBy"); }
        @Override public IObjectWrapper zoomByWithFocus(float p0, int p1, int p2) { throw unsupported("zoomByWithFocus"); }
        @Override public IObjectWrapper newCameraPosition(CameraPosition p0) { throw unsupported("newCameraPosition"); }
        @Override public IObjectWrapper newLatLngBounds(com.google.android.gms.maps.model.LatLngBounds p0, int p1) { throw unsupported("newLatLngBounds"); }
        @Override public IObjectWrapper newLatLngBoundsWithSize(com.google.android.gms.maps.model.LatLngBounds p0, int p1, int p2, int p3) { throw unsupported("newLatLngBoundsWithSize"); }
    }

    /** BitmapDescriptorFactory's delegate (obfuscated as zze in 17.0.0). */
    private static final class BitmapFactoryDelegate implements com.google.android.gms.internal.maps.zze {
        /** fromResource */
        @Override
        public IObjectWrapper zza(int resourceId) {
            return ObjectWrapper.wrap(new ResourceIcon(resourceId));
        }

        @Override
        public IBinder asBinder() {
            return null;
        }

        // Not used by the app: fromAsset, fromFile, defaultMarker, defaultMarker(hue), fromBitmap, fromPath.
        @Override public IObjectWrapper zza(String p0) { throw unsupported("fromAsset"); }
        @Override public IObjectWrapper zzb(String p0) { throw unsupported("fromFile"); }
        @Override public IObjectWrapper zzi() { throw unsupported("defaultMarker"); }
        @Override public IObjectWrapper zza(float p0) { throw unsupported("defaultMarker(hue)"); }
        @Override public IObjectWrapper zza(android.graphics.Bitmap p0) { throw unsupported("fromBitmap"); }
        @Override public IObjectWrapper zzc(String p0) { throw unsupported("fromPath"); }
    }
}
