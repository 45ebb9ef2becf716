/*
 * Runs the home screen, which lists resources grouped by address, draws them on a Google map, and
 * can swap the map for a live logcat panel. reloadResources gets resources from the shared session
 * service. updateResourceList flattens them into the static listItems list of section headers and
 * resource rows. updateGroupedList reorders each group by signal strength on every tick of an 800
 * ms refresh timer. Scan callbacks update row icons in place, and the listBuilding and
 * updatingList flags keep those updates and the timer rebuild apart. onResume starts scanning, the
 * timer and the view swap, and onPause stops them.
 */
package fi.oblenex.bitwardskeyapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import app.res.Device;
import app.res.Resource;
import app.res.ResourceException;
import app.res.OblenexService;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.wang.avi.AVLoadingIndicatorView;

import fi.oblenex.bitwardskeyapp.common.BaseActivity;
import fi.oblenex.bitwardskeyapp.common.LogExporter;
import fi.oblenex.bitwardskeyapp.logcat.LogcatListener;
import fi.oblenex.bitwardskeyapp.logcat.LogcatReader;
import fi.oblenex.bitwardskeyapp.resourcelist.ListItem;
import fi.oblenex.bitwardskeyapp.resourcelist.ResourceListAdapter;
import fi.oblenex.bitwardskeyapp.resourcelist.ResourceListItem;
import fi.oblenex.bitwardskeyapp.resourcelist.SectionHeaderItem;
import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.common.Preferences;
import fi.stanley.stanleyapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Home screen: resource list, Google Maps view and logcat view.
 */
public class HomeActivity extends BaseActivity implements OnMapReadyCallback, DrawerLayout.DrawerListener {
  /**
   * Last instance created; onCreate sets it and, unlike visibleInstance, nothing here clears it.
   */
  public static HomeActivity activeInstance;
  /**
   * Device returned by fetchCurrentUser; onResume shows its header again when it is already known.
   */
  public static Device currentUser;
  /**
   * Service from KeyAppUtil.initAccessService, obtained in onCreate and again on every onResume;
   * every scan, fetch and session call in this class goes through it.
   */
  public static OblenexService sessionManager;
  /**
   * Unmodifiable list from the last successful fetch. When it is null or empty, reloadResources
   * fetches even without a remote fetch being asked for.
   */
  public static List<Resource> resources;
  /**
   * Resources keyed by the hex string of their id bytes, rebuilt with each fetch.
   */
  public static Map<String, Resource> resourcesById;
  /**
   * Flat list shown by the adapter: a SectionHeaderItem per address followed by its
   * ResourceListItem rows. It is built only when empty, so callers force a full rebuild on the
   * next timer tick by replacing it with a new empty list.
   */
  public static List<ListItem> listItems;
  /**
   * Addresses in display order, one per group; updateGroupedList walks the groups in this order.
   */
  public static List<String> groupTitles;
  public static HomeActivity visibleInstance;
  /**
   * Wall-clock time of the last location update; onMapReady treats a fix older than 180000 ms,
   * three minutes, as stale.
   */
  public static long lastLocationTime;
  public static int developerModeTaps;
  /**
   * True while onResourceUpdated edits row views; the refresh timer skips its rebuild during that
   * time.
   */
  public static boolean updatingList;
  /**
   * Per group title, a one-entry map from the group's current strongest row to a tick counter,
   * used by updateGroupedList to delay moving a new strongest row to the top of its group.
   */
  public Map<String, Map<ListItem, Integer>> pendingPositions;
  /**
   * When true, each logcat redraw scrolls to the bottom; set from the logcat-do-not-follow
   * preference.
   */
  boolean followLogcat = true;
  /**
   * Static, so it is shared by all instances; set true only when onResume ran with the screen
   * interactive.
   */
  static boolean resumed = false;
  /**
   * Number of retries after an empty location result; capped at 3 and reset to 0 by any real fix.
   */
  static long locationRetryCount;
  TextView logcatView;
  ScrollView logcatScroller;
  AVLoadingIndicatorView progressWheel;
  ResourceListAdapter resourceAdapter;
  /**
   * True while updateResourceList runs; onResourceUpdated ignores updates during that time.
   */
  private static boolean listBuilding;
  /**
   * Pixel offset passed to setSelectionFromTop when the adapter is replaced; reset to 0 on each
   * resume.
   */
  private static int listScrollOffset;
  SupportMapFragment mapFragment;
  Button refreshButton;
  Location lastLocation;
  ListView resourceList;
  TextView emptyListHeader;
  TextView emptyListBody;
  /**
   * Created by startRefreshTimer from onResume and cancelled in onPause.
   */
  Timer refreshTimer;
  private GoogleMap googleMap;
  private SlidingUpPanelLayout slidingLayout;
  private FusedLocationProviderClient locationClient;
  private LocationCallback locationCallback;
  /**
   * Lines shown in the logcat panel, at most 200. appendLogcatLine, its updater and the clear
   * button all synchronize on the list itself.
   */
  private LinkedList<String> logcatLines = new LinkedList<>();
  BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
  /**
   * Pending delayed scan restart from scanCallback.onError. It is non-null while one is posted, so
   * errors arriving meanwhile do not post a second one.
   */
  private Runnable restartScanTask = null;
  /**
   * Called when user has changed state of Bluetooth
   */
  private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
        // The state is read from the adapter rather than the intent extras. Any state other than
        // ON is ignored, and startBackgroundScan still refuses to scan unless the activity is
        // resumed.
        final int state = bluetoothAdapter.getState();
        if (state == BluetoothAdapter.STATE_ON) {
          // If state of adapter is turned on, then restart ble scan process
          startBackgroundScan();
        }
      }
    }
  };
  /**
   * Self-reposting runnable that redraws the logcat text every 500 ms. Setting it to null in
   * onPause ends the loop after its current run, and the next appended line starts a new one.
   */
  private Runnable logcatUpdater = null;
  /**
   * Set when a line is added and cleared after a redraw, so the updater only rebuilds the text
   * when something changed.
   */
  private boolean logcatDirty = false;
  /**
   * Labels of the options dialog. Their order must match the indexes used in showOptionsDialog,
   * both where the states are loaded and in the click switch.
   */
  final String[] optionLabels = {
        "Skip maintenance",
        "BLE background scan:\nno service uuid filtering",
        "BLE Extended BLE timeout:\nnormal 10s, now 60s",
        "Aggressive retry",
        "Logcat: show all",
        "Logcat: remove prefix",
        "Logcat: do not autoscroll",
        "Triple tap to open\nclosest resource"};
  /**
   * Checked state for each label, the same length as optionLabels, refilled from preferences each
   * time the dialog opens.
   */
  private boolean[] optionStates = new boolean[optionLabels.length];

  /**
   * Launch refresh timer
   */
  private void startRefreshTimer() {
    // Each call creates a new Timer: the first run comes after 500 ms, then one every 800 ms. The
    // task runs on the Timer's own thread, so the list work is posted to the UI thread.
    refreshTimer = new Timer();
    refreshTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                              runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                  // The tick is skipped while ResourceListAdapter.opening is set
                                  // or onResourceUpdated is editing row views, so the list is not
                                  // rebuilt under either.
                                  if (!ResourceListAdapter.opening && !updatingList)
                                    updateResourceList();
                                }
                              });
                            }
                          },
          500, 800);
  }

  /**
   * Stop location updates
   */
  private void stopLocationUpdates() {
    // cancel location updates
    try {
      // Does nothing until requestLocationUpdates has set a callback; a SecurityException is
      // logged and not rethrown.
      if (locationClient != null && locationCallback != null) {
        locationClient.removeLocationUpdates(locationCallback);
      }
    } catch (SecurityException e) {
      AppUtil.log("HomeActivity", "Stop current location update exception");
    }
  }

  /**
   * Fetches the device which is currently active.
   */
  private void fetchCurrentUser() {
    try {
      // Asynchronous: currentUser and the header are set in the callback, and an error code leaves
      // both unchanged.
      sessionManager.fetchCurrentDevice(new OblenexService.DeviceListener() {
        @Override
        public void onDevice(Device device) {
          currentUser = device;
          showUserHeader(device);
        }

        @Override
        public void onDeviceError(int errorCode) {
        }
      });
    } catch (ResourceException e) {
      AppUtil.logError("HomeActivity", e.getMessage(), e);
    }
  }

  /**
   * Simply shows resources on map
   */
  private void showResourcesOnMap() {
    // Add resources markers to map
    if (listItems != null && listItems.size() > 0) {
      // Markers come from listItems, not from resources, so nothing is drawn while listItems is
      // empty. Only resources whose latitude and longitude are both non-zero get a marker.
      final BitmapDescriptor RESOURCE_MARKER = BitmapDescriptorFactory.fromResource(R.drawable.resource_location);
      for (int i = 0; i < listItems.size(); i++) {
        Resource resource = listItems.get(i).getResource();
        if (resource != null && resource.getLatitude() != 0 && resource.getLongitude() != 0) {
          LatLng resourcePosition = new LatLng(resource.getLatitude(), resource.getLongitude());
          googleMap.addMarker(new MarkerOptions().position(resourcePosition).title(resource.getAddress()).icon(RESOURCE_MARKER));
        }
      }
      // If resources list is not empty, then zoom in
      if (resources != null && resources.size() >= 1) {
        // Only the zoom changes here, to the same level 15 that moveMapTo uses; the camera center
        // stays.
        googleMap.moveCamera(CameraUpdateFactory.zoomTo(15.0f));
      } else {
        // No resources: clear map
        googleMap.clear();
        googleMap.moveCamera(CameraUpdateFactory.zoomTo(15.0f));
      }
      // Hybrid map when zoomed in close, normal map otherwise
      googleMap.setOnCameraIdleListener(() -> {
        // Above zoom 15, e.g. 16.5, the map becomes hybrid; at 15 or below it is normal. Each call
        // sets this listener again, replacing the previous one.
        if (googleMap.getCameraPosition().zoom > 15.0) {
          googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
          googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
      });
    }
  }

  /**
   * Request location update
   */
  @SuppressWarnings("MissingPermission")
  private void requestLocationUpdates() {
    // request location updates.
    try {
      // Balanced accuracy with both the interval and the fastest interval at 300000 ms, so fixes
      // arrive at most about every five minutes.
      LocationRequest locationRequest = LocationRequest.create();
      locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
      locationRequest.setInterval(5 * 60 * 1000); // update interval: 5 minutes
      locationRequest.setFastestInterval(5 * 60 * 1000);

      // The callback of an earlier request is removed first, so only one stays registered.
      stopLocationUpdates();
      locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
          // A null result schedules a new request after 10 s, but only while online and while
          // fewer than 3 retries have been made; otherwise the method just returns.
          if (locationResult == null) {
            // No result: retry location request later while online, at most 3 times.
            if ((new KeyAppUtil().isOnline(HomeActivity.this)) && (locationRetryCount < 3)) {
              AppUtil.getMainHandler().postDelayed(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                       // The count rises when the retry runs, not when it
                                                       // is scheduled.
                                                       locationRetryCount++;
                                                       requestLocationUpdates();
                                                     }
                                                   }, 10000
              );
            }
            return;
          }
          for (Location location : locationResult.getLocations()) {
            if (location != null) {
              // A real fix ends the retry series, and its time stamp feeds the staleness check in
              // onMapReady.
              locationRetryCount = 0;
              lastLocationTime = System.currentTimeMillis();
              lastLocation = location;
              LatLng currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
              moveMapTo(currentLocation);

              // Fresh empty collections make the next refresh tick rebuild the list, now grouped
              // and ordered by distance from this location.
              listItems = new ArrayList<>();
              groupTitles = new ArrayList<>();
              pendingPositions = new HashMap<>();

              showResourcesOnMap();
            }
          }
        }
      };
      // Callbacks are delivered on the looper of the thread that calls this method.
      if (locationClient != null)
        locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    } catch (SecurityException e) {
      AppUtil.log("HomeActivity", "Current location update exception");
    }
  }

  /**
   * Move map to last known device location
   */
  @SuppressWarnings("MissingPermission")
  private void requestLastLocation() {
    try {
      if (locationClient != null) {
        // Passing the activity ties the listener to its lifecycle. A null last location is
        // ignored; in that case onMapReady relies on the delayed requestLocationUpdates.
        locationClient.getLastLocation().addOnSuccessListener(HomeActivity.this,
            new OnSuccessListener<Location>() {
              @Override
              public void onSuccess(Location location) {
                if (location != null) {
                  lastLocation = location;
                  LatLng currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
                  moveMapTo(currentLocation);

                  // Same reset as in the location callback: the next timer tick regroups the list
                  // by distance from this fix.
                  listItems = new ArrayList<>();
                  groupTitles = new ArrayList<>();
                  pendingPositions = new HashMap<>();

                  showResourcesOnMap();
                }
              }
            }
        );
      }
    } catch (SecurityException e) {
      AppUtil.log("HomeActivity", "Get last location exception");
    }
  }

  /**
   * Returns if activity is resumed and running
   *
   * @return true / false
   */
  private boolean isActivityResumed() {
    // Reads the static flag, so the answer reflects the last onResume or onPause of any instance.
    return resumed;
  }

  private void scrollLogcatToBottom() {
    // Posted to the view's queue so the scroll runs after the new text has been laid out.
    logcatView.post(() -> logcatScroller.fullScroll(View.FOCUS_DOWN));
  }

  @Override
  public void onBackPressed() {
    if (slidingLayout != null &&
            (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                    || slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
      slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
      return;
    } else {
      super.onBackPressed();
    }
    // After the default back handling runs, the task is moved to the background; back on an
    // open panel only collapses it.
    this.moveTaskToBack(true);
  }

  /*****************************************************************************************
   * BUTTON CLICK HANDLER(S)
   *****************************************************************************************/

  /**
   * On click event handler for navigation menu button
   *
   * @param view navigation menu button
   */
  public void onClickNavigationButton(View view) {
    // Toggles the drawer, collapsing the sliding panel when closing and hiding it when opening.
    // onDrawerOpened and onDrawerClosed apply the same hide and collapse when the drawer is moved
    // by a swipe instead.
    if (drawerLayout.isDrawerOpen(Gravity.START)) {
      if (slidingLayout != null) {
        if (
                slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED)
          slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
      }
      drawerLayout.closeDrawer(Gravity.START);
    } else {
      if (slidingLayout != null) {
        if (slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN) {
          slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }
      }
      drawerLayout.openDrawer(Gravity.START);
    }
  }

  /**
   * On click event handler for refresh button
   *
   * @param view refresh button
   */
  public void onClickRefreshButton(View view) {
    // The button gives way to the progress wheel until the fetch callback, an error, or the
    // offline dialog's dismissal restores it.
    refreshButton.setVisibility(View.GONE);
    progressWheel.setVisibility(View.VISIBLE);
    if ((new KeyAppUtil().isOnline(this))) {
      // true makes fetchResources run even when resources are cached; false leaves the list view
      // update to the fetch callback.
      reloadResources(true, false);
    } else {
      AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
      builder
              .setMessage(getString(R.string.internet_not_available))
              .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  // OK still attempts the reload while offline; the dismiss listener below
                  // restores the button either way.
                  reloadResources(true, false);
                }
              });
      AlertDialog dialog = builder.create();
      dialog.show();
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.alert_dialog_button_color));
      dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.alert_dialog_button_color));
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          refreshButton.setVisibility(View.VISIBLE);
          progressWheel.setVisibility(View.GONE);
        }
      });
    }

  }

  @Override
  @SuppressWarnings("MissingPermission")
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Both static references point to this instance from creation, before any resume.
    activeInstance = this;

    locationClient = LocationServices.getFusedLocationProviderClient(this);

    LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated without a parent, then added at index 0, which makes it the first child of
    // drawerLayout, the slot DrawerLayout uses for main content.
    View contentView = inflater.inflate(R.layout.activity_home, null, false);

    // content layout is based on custom DrawerLayout class. This view (activity_home)
    // is based on that class.
    drawerLayout.addView(contentView, 0);

    // listen to drawer events
    drawerLayout.addDrawerListener(this);

    visibleInstance = this;

    Preferences prefs = Preferences.getInstance(this);
    // Enabling the logger also turns on the development flag.
    if (prefs.getBoolean("show.logger")) {
      prefs.setBoolean("show.development", true);
    }

    // Init map component
    mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

    logcatView = findViewById(R.id.logcat);
    // Monospace text at 8 sp keeps logcat columns aligned and fits more of each line.
    logcatView.setTypeface(Typeface.MONOSPACE);
    logcatView.setTextSize(8);

    logcatScroller = findViewById(R.id.logcatscroller);

    resourceList = findViewById(R.id.resourceListView);
    emptyListHeader = findViewById(R.id.empty_resource_list_header);
    emptyListBody = findViewById(R.id.empty_resource_list_body);

    TextView loggerViewText = findViewById(R.id.loggerViewText);

    progressWheel = findViewById(R.id.progressWheel);
    progressWheel.setIndicatorColor(getResources().getColor(R.color.progress_wheel_color));
    refreshButton = findViewById(R.id.refreshButton);

    // Obtained here so the Bluetooth receiver and scan calls have a service before the first
    // onResume, which fetches it again.
    sessionManager = KeyAppUtil.initAccessService(this);

    // Monitor bluetooth state. If user has changed state, then HomeActivity must know that!
    registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

    // onClick event handler for dragView when panel is expanded/hidden.
    slidingLayout = findViewById(R.id.sliding_layout);
    // Tapping the faded area outside the expanded panel collapses it.
    slidingLayout.setFadeOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
      }
    });

    Button clearButton = findViewById(R.id.clear_button);
    clearButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Cleared under the same lock the updater uses; the view is blanked at once instead of
        // waiting for the next redraw.
        synchronized (logcatLines) {
          logcatLines.clear();
        }
        logcatView.setText("");
      }
    });

    Button sendButton = findViewById(R.id.send_button);
    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Hands the exported log to LogExporter to be sent by email.
        LogExporter.sendLogByEmail(v.getContext(), "developer@mail.example");
      }
    });

    Button optionsButton = findViewById(R.id.options_button);
    optionsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showOptionsDialog(v);
      }
    });

    // The reader exists from creation but only runs when the logger is enabled; onResume starts or
    // stops it whenever that preference changes.
    logcatReader = new LogcatReader(logcatListener);
    if (prefs.getBoolean("show.logger")) {
      logcatReader.start();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Stops the reader and releases the Bluetooth receiver registered in onCreate.
    if (logcatReader.isRunning()) {
      logcatReader.stop();
    }
    logcatView.setText("");
    logcatLines.clear();

    unregisterReceiver(bluetoothStateReceiver);

    visibleInstance = null;
  }

  @Override
  public void onDrawerClosed(View view) {
    // If drawer is closed, then restore slide panel's state to 'COLLAPSED' if it was hidden.
    if ((slidingLayout != null) && (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN)) {
      slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }
  }

  @Override
  public void onDrawerOpened(View view) {
    // Hides the panel whenever the drawer finishes opening, whatever opened it.
    if ((slidingLayout != null) && (slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN)) {
      slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // This early return pairs with the one in onResume. When that resume was skipped no timer was
    // started, and refreshTimer is still null on a first launch, so cancel and the scan stop are
    // skipped as well.
    if (!resumed) {
      // see comment in onResume()
      AppUtil.log("HomeActivity", "onPaused() called when previous onResume() call was done while screen is not interactive -> ignoring onPause()");
      return;
    }
    resumed = false;
    if (logcatUpdater != null) {
      // Clearing the field ends the logcat redraw loop after its current run.
      logcatUpdater = null;
    }

    // cancel refresh timer
    refreshTimer.cancel();

    try {
      // Scanning stops with the activity; onResume restarts it through refreshUI when the service
      // is initialized.
      if (sessionManager != null && sessionManager.isScanning()) {
        sessionManager.stopScan();
      }
    } catch (ResourceException e) {
      AppUtil.log("HomeActivity", "error: " + e.getMessage());
      AppUtil.logError("HomeActivity", e.getMessage(), e);
    }
    // Location updates stop here too; onMapReady requests them again when the position is missing
    // or stale.
    stopLocationUpdates();
  }

  @Override
  public void onResume() {
    super.onResume();


    // While the screen is off, resumed stays false. That also blocks startBackgroundScan through
    // isActivityResumed().
    if (!KeyAppUtil.isScreenInteractive(this)) {
      // Do not start BLE operations while the screen is off.
      AppUtil.log("HomeActivity", "onResume() called when screen is not interactive -> " +
              "ignoring onResume()");
      return;
    }

    resumed = true;
    Preferences prefs = Preferences.getInstance(this);
    // Cleared so the first adapter swap after resuming positions the list without a leftover
    // offset.
    listScrollOffset = 0;

    // Swap map and logcat view
    View mapView = findViewById(R.id.map);
    // This local shadows the field: here it is the logcat container, while this.logcatView is the
    // text view.
    View logcatView = findViewById(R.id.logcatview);
    // The logger preference decides which of the two views is shown and starts or stops the reader
    // to match; hiding the logger also drops the buffered lines.
    if (prefs.getBoolean("show.logger")) {
      followLogcat = !prefs.getBoolean("logcat-do-not-follow");
      mapView.setVisibility(View.GONE);
      logcatView.setVisibility(View.VISIBLE);
      if (!logcatReader.isRunning()) {
        this.logcatView.setText("");
        logcatReader.start();
      }
    } else {
      mapView.setVisibility(View.VISIBLE);
      logcatView.setVisibility(View.GONE);
      if (logcatReader.isRunning()) {
        logcatReader.stop();
      }
      this.logcatView.setText("");
      logcatLines.clear();
    }

    // We refresh the entire list in HomeActivity's onResume when HomeActivity is resumed (again).
    sessionManager = KeyAppUtil.initAccessService(this);
    if (sessionManager != null && sessionManager.isInitialized()) {
      // Added on every resume; sessionExpiredListener sends the user to login if the token expires
      // while this screen is up.
      sessionManager.addSessionListener(sessionExpiredListener);
      // refresh HomeActivity's content
      refreshUI();
      if (currentUser != null) {
        showUserHeader(currentUser);
      }

      // An unauthenticated session ends here: the service is disconnected, LoginActivity starts in
      // a new task and this activity finishes.
      if (!sessionManager.isAuthenticated()) {
        // log out from the session and service
        KeyAppUtil.disconnect();
        // go to login
        Intent controlsIntent = new Intent(this, LoginActivity.class);
        controlsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(controlsIntent);
        finish();
      }
    }

    // Launch refresh timer
    startRefreshTimer();
  }

  public void restartLogcat() {
    // Called by the logcat listener when the reader stops. The reader restarts only while resumed
    // and with the logger enabled, and on the UI thread because the view is cleared.
    if (resumed) {
      Preferences prefs = Preferences.getInstance();
      if (prefs.getBoolean("show.logger")) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            HomeActivity.this.logcatView.setText("");
            logcatReader.start();
          }
        });
      }
    }
  }

  public void refreshUI() {
    AppUtil.log("HomeActivity", "refreshUI()");

    // re-start scanning for detectable (visible) resources to update their current information
    // and re-position in the list according their signal strength
    startBackgroundScan();

    // This will refill the internal resource list using singleton service object if already
    // fetch earlier!
    reloadResources(false, true);
    // Runs right after the reload request and does not wait for it.
    fetchCurrentUser();
  }

  /**
   * Restart current activity
   */
  public void restartActivity() {
    // Relaunches with the same intent; finish comes first, so the old instance is destroyed and a
    // new one is created.
    Intent intent = getIntent();
    finish();
    startActivity(intent);
  }

  /**
   * Starts resource manager background scan listener.
   */
  public void startBackgroundScan() {
    try {
      // All three must hold: no scan running, scanning not blocked by the service, and this
      // activity resumed. A resume with the screen off therefore never starts a scan.
      if (!sessionManager.isScanning() && !sessionManager.isScanBlocked() && isActivityResumed()) {
        sessionManager.startScan(scanCallback);
      }
    } catch (ResourceException e) {
      AppUtil.logError("HomeActivity", e.getMessage(), e);
    }
  }

  /**
   * Updates list of resources depending on current position of user
   */
  public void updateResourceList() {
    // Blocks onResourceUpdated during the rebuild. Building happens only when listItems is empty;
    // otherwise only the per-group reordering below runs.
    listBuilding = true;

    Map<String, String> distances = new HashMap<>();
    Map<String, String> sorted = new LinkedHashMap<>();
    if (resources != null) {
      // Reinsert list items to correct locations

      if (lastLocation == null) {
        // Without a location, groups follow the order in which addresses first appear in
        // resources, and headers carry no distance text.
        if (listItems.size() == 0) {
          for (Resource resource : resources) {
            if (!groupTitles.contains(resource.getAddress())) {
              groupTitles.add(resource.getAddress());
              // One header per address, titled with that address. Resources are added
              // in the order the manager returned them.
              listItems.add(new SectionHeaderItem(resource.getAddress(), ""));
              listItems.add(new ResourceListItem(resource));
            } else {
              ListItem item;
              int groupIndex = -1;
              for (int i = 0; i < listItems.size(); i++) {
                item = listItems.get(i);
                // The loop does not stop at the first match, so with duplicate headers the
                // resource lands under the last one.
                if (item.isHeader() && !item.getTitle().equals("null") && item.getTitle().equals(resource.getAddress())) {
                  groupIndex = listItems.indexOf(item);
                }
              }
              // Example: resources A1:r1, B2:r2, A1:r3 give [A1 header, r3, r1, B2 header, r2],
              // because r3 is inserted right after the A1 header, ahead of r1.
              if (groupIndex == -1) {
                listItems.add(new ResourceListItem(resource));
              } else {
                // A further resource with the same address goes right after the header, so
                // later resources appear first in the group.
                listItems.add(groupIndex + 1, new ResourceListItem(resource));
              }
            }
          }

        }
      } else {
        // With a location, groups are ordered by distance from it, nearest first, and each header
        // carries its formatted distance.
        if (listItems.size() == 0) {

          List<Double> distanceKeys = new ArrayList<>();
          for (Resource resource : resources) {
            // distances map item keys: DISTANCE-ADDRESS
            if (!distances.containsValue(resource.getAddress())) {

              double distance = KeyAppUtil.distanceBetween(resource.getLatitude(), resource.getLongitude(), lastLocation.getLatitude(), lastLocation.getLongitude(), 'K');
              // Key format is "<distance>-<address>". One entry per address, at the distance
              // of its first resource.
              distances.put(distance + "-" + resource.getAddress(), resource.getAddress());
              // Equal distances are stored once, so the outer loop below visits each distance
              // value one time.
              if (!distanceKeys.contains(distance)) {
                distanceKeys.add(distance);
              }
            }
          }

          // Sorting the key strings alone would be textual, e.g. "10.0-X" before "9.0-Y". The
          // outer loop over the numerically sorted distances gives numeric order, and the inner
          // loop keeps textual order among keys that start with the same distance.
          List<String> keysAsArray = new ArrayList<>(distances.keySet());
          Collections.sort(keysAsArray);
          Collections.sort(distanceKeys);
          for (Double k : distanceKeys) {
            for (String s : keysAsArray) {
              if (s.startsWith(String.valueOf(k))) {
                sorted.put(s, distances.get(s));
              }
            }
          }

          // Group all resources using custom Section header item
          for (Map.Entry<String, String> entry : sorted.entrySet()) {
            // The key is "<distance>-<address>" and the value the address, so the hyphen is found
            // from the end: the distance itself may hold one, as in "3.0E-4-X".
            int hyphenIndex = entry.getKey().length() - String.valueOf(entry.getValue()).length() - 1;
            // Example: key "0.42-A1" (7 chars) with value "A1" gives hyphenIndex 7 - 2 - 1 = 4 and
            // distanceText "0.42".
            String distanceText = "";
            if (hyphenIndex > 0) {
              distanceText = entry.getKey().substring(0, hyphenIndex);
            }
            // Headers are appended in the sorted map's order, so the list starts with the nearest
            // address.
            listItems.add(
                new SectionHeaderItem(
                    entry.getValue(), KeyAppUtil.formatDistance(Double.parseDouble(distanceText))
                )
            );
          }

          // Place resources under respective group by matching group title with address
          ListItem item;
          // Each resource is inserted right after the last header whose title equals its
          // address. Resources without a matching header are left out of the list.
          for (Resource resource : resources) {
            // All headers exist before this loop, so each resource is matched against the full set
            // of group titles.
            int groupIndex = -1;
            for (int i = 0; i < listItems.size(); i++) {
              item = listItems.get(i);
              if (item.isHeader() && !item.getTitle().equals("null") && item.getTitle().equals(resource.getAddress())) {
                groupIndex = listItems.indexOf(item);
                groupIndex += 1;
              }
            }
            if (groupIndex != -1)
              listItems.add(groupIndex, new ResourceListItem(resource));
          }
        }

      }

      // With a location and no titles yet, the group order is the distance order just built;
      // otherwise the existing titles are reused.
      if (lastLocation != null) {
        if (groupTitles.size() == 0)
          groupTitles = new ArrayList<>(sorted.values());

        updateGroupedList(groupTitles);
      } else {
        updateGroupedList(groupTitles);
      }

      listBuilding = false;
    }
  }

  @Override
  public void onDrawerStateChanged(int movedTo) {
    // Any drawer movement resets the developer-mode tap count to 0.
    developerModeTaps = 0;
  }

  /**
   * Moves only the group's strongest row, the last entry of sortedMap, to just after its address
   * header, leaving the other rows in place, then redraws the list. Requires a non-empty
   * sortedMap, because lastEntry() returns null for an empty one.
   */
  private void relocateLastResource(TreeMap<Integer, ListItem> sortedMap) {
    ListItem item;
    ListItem lastEntry = sortedMap.lastEntry().getValue();
    listItems.remove(lastEntry);
    int groupIndex = -1;
    for (int i = 0; i < listItems.size(); i++) {
      item = listItems.get(i);
      if (item.isHeader() && !item.getTitle().equals("null") && item.getTitle().equals(lastEntry.getResource().getAddress())) {
        groupIndex = listItems.indexOf(item);
        groupIndex += 1;
      }
    }
    if (groupIndex != -1)
      listItems.add(groupIndex, lastEntry);

    updateListView(false);
  }

  /*****************************************************************************************
   * GOOGLE MAPS INTEGRATION
   *****************************************************************************************/

  @Override
  public void onMapReady(GoogleMap map) {
    // Called through getMapAsync, which reloadResources and updateListView request repeatedly, so
    // this runs many times. Locations are requested only when the position is missing or older
    // than three minutes.
    googleMap = map;

    if (lastLocation == null || lastLocationTime == 0 || (Math.abs(lastLocationTime - System.currentTimeMillis()) > 180000L)) {
      // move to last known position we have, or to default position (Helsinki) if lastKnownPosition is not set
      if (lastLocation == null) {
        // Default coordinates used until any location is known.
        moveMapTo(new LatLng(60.20151, 24.87733));
      } else {
        moveMapTo(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
      }

      if (lastLocation == null) {
        // With nothing known yet, the cached last location is asked for at once, and periodic
        // updates start 2 s later.
        requestLastLocation();
        AppUtil.getMainHandler().postDelayed(new Runnable() {
                                               @Override
                                               public void run() {
                                                 requestLocationUpdates();
                                               }
                                             }, 2000
        );
      } else {
        requestLocationUpdates();
      }
    }
    showResourcesOnMap();
  }

  @Override
  public void onDrawerSlide(View drawerView, float slideOffset) {
  }

  private void reloadResources(final boolean allowRemoteFetch, final boolean refreshListView) {
    try {
      // A fetch is made when nothing is cached or a remote fetch was requested; allowRemoteFetch
      // is passed on to fetchResources.
      if (resources == null || resources.size() == 0 || allowRemoteFetch) {
        if (sessionManager != null) {
          sessionManager.fetchResources(allowRemoteFetch, new OblenexService.ResourceListener() {
                                          @Override
                                          public void onResources(List<Resource> response) {
                                            // Stored unmodifiable, so the list only changes by
                                            // replacing it with a new fetch.
                                            resources = Collections.unmodifiableList(response);

                                            Map<String, Resource> map = new HashMap<String, Resource>();
                                            for (Resource r : response) {
                                              // Keyed by AppUtil.toHexString of the resource data. When
                                              // two resources give the same key, the later one
                                              // replaces the earlier.
                                              map.put(AppUtil.toHexString(r.getResourceIdBytes()), r);
                                            }

                                            // New empty collections make updateResourceList
                                            // rebuild the groups and clear the pending reordering
                                            // state.
                                            listItems = new ArrayList<>();
                                            groupTitles = new ArrayList<>();
                                            pendingPositions = new HashMap<>();
                                            // Skipped while ResourceListAdapter.opening is set;
                                            // the refresh timer builds the list on a later tick.
                                            if (!ResourceListAdapter.opening)
                                              updateResourceList();

                                            // "Empty list" message
                                            if (resources.size() == 0)
                                              updateListView(false);

                                            resourcesById = Collections.unmodifiableMap(map);
                                            refreshButton.setVisibility(View.VISIBLE);
                                            progressWheel.setVisibility(View.GONE);

                                            // show resources on map
                                            if (resources != null) {
                                              // getMapAsync leads to onMapReady, which may request
                                              // locations and draws markers from listItems.
                                              mapFragment.getMapAsync(HomeActivity.this);
                                            }

                                            // re-start resource scanning
                                            startBackgroundScan();
                                          }

                                          @Override
                                          public void onResourcesError(int errorCode) {
                                            refreshButton.setVisibility(View.VISIBLE);
                                            progressWheel.setVisibility(View.GONE);
                                            // Code 29 also shows the token-expired message; other
                                            // codes only restore the button.
                                            if (errorCode == 29) {
                                              Toast.makeText(HomeActivity.this, getString(R.string.auth_token_expired_login_again), Toast.LENGTH_SHORT).show();
                                            }
                                          }
                                        }
          );
        } else {
          refreshButton.setVisibility(View.VISIBLE);
          progressWheel.setVisibility(View.GONE);
        }
      } else {

        // Cached path: the list is rebuilt only if listItems is empty, otherwise only reordered,
        // and then redrawn. From refreshUI, refreshListView is true, which replaces the adapter
        // even for an empty list.
        updateResourceList();

        // "Empty list" message
        updateListView(refreshListView);
        mapFragment.getMapAsync(this);
      }
    } catch (ResourceException e) {
      AppUtil.logError("HomeActivity", e.getMessage(), e);
      refreshButton.setVisibility(View.VISIBLE);
      progressWheel.setVisibility(View.GONE);
    }
  }

  /**
   * Updates the resource list view, or shows the "empty list" message when there is
   * nothing to show.
   *
   * @param force update the list view even if the list is empty
   */
  public void updateListView(boolean force) {
    // The empty message shows for a null or empty list or while ResourceListAdapter.opening is
    // set, unless force is true; with force the adapter is replaced regardless.
    if ((listItems == null || (listItems.size() == 0) || ResourceListAdapter.opening) && !force) {
      resourceList.setAdapter(null);
      mapFragment.getMapAsync(this);
      emptyListBody.setVisibility(View.VISIBLE);
      emptyListHeader.setVisibility(View.VISIBLE);
    } else {
      emptyListBody.setVisibility(View.GONE);
      emptyListHeader.setVisibility(View.GONE);

      // The list state is saved before setAdapter, which resets scrolling, and restored last,
      // after setSelectionFromTop.
      Parcelable listState = resourceList.onSaveInstanceState();
      if (listItems != null) {
        resourceAdapter = new ResourceListAdapter(HomeActivity.this, HomeActivity.listItems);
      } else {
        resourceAdapter = new ResourceListAdapter(HomeActivity.this, null);
      }

      int firstVisiblePosition = resourceList.getFirstVisiblePosition();
      View topView = resourceList.getChildAt(0);
      // eTop is the top child's offset below the list padding; 5000 when there is no child keeps
      // the reset below from running. Example: padding 8 and a child top of 8 give eTop 0, which
      // at position 0 counts as scrolled to the top.
      int eTop = (topView == null) ? 5000 : (topView.getTop() - resourceList.getPaddingTop());
      if (firstVisiblePosition == 0 && eTop <= 0) {
        // User scrolled back to top, reset virtual scrolling to normal default
        topView = getListItemView(0, resourceList);
        if (topView != null) {
          listScrollOffset = topView.getTop();
        }
      }
      // Every call builds a new adapter over the shared listItems instead of notifying the old
      // one.
      resourceList.setAdapter(resourceAdapter);

      resourceList.setSelectionFromTop(firstVisiblePosition, listScrollOffset);

      resourceList.onRestoreInstanceState(listState);
    }
  }

  public View getListItemView(int position, ListView listView) {
    /* Returns the visible child view of the item, or a new view from the adapter */
    final int firstListItemPosition = listView.getFirstVisiblePosition();
    // Visible positions run from first to first + childCount - 1; e.g. first 4 with 6 children
    // covers 4 to 9, and position 7 is child 3.
    final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

    if (position < firstListItemPosition || position > lastListItemPosition) {
      ListAdapter adapter = listView.getAdapter();
      if (adapter == null) {
        return null;
      }
      // For an off-screen position the adapter builds a new view that is not one of the list's
      // children, so changes made to it are not displayed.
      return adapter.getView(position, null, listView);
    } else {
      final int childIndex = position - firstListItemPosition;
      return listView.getChildAt(childIndex);
    }
  }

  /**
   * Sort the list according to Rssi values (inside of group)
   */
  private void updateGroupedList(List<String> groupTitles) {
    // GROUPING DONE BY ADDRESS
    for (String groupTitle : groupTitles) {
      // rssiMap orders the group's rows ascending, weakest first and strongest last. A zero RSSI
      // gets key -(i+200), e.g. -203 at index 3, which sorts below any reading above -200. A
      // repeated RSSI gets rssi-(i+100), e.g. -70 at index 5 becomes -175.
      TreeMap<Integer, ListItem> rssiMap = new TreeMap<>();
      for (int i = 0; i < listItems.size(); i++) {
        ListItem item = listItems.get(i);
        // Rows whose address is the text "null" are left out of every group.
        if (!item.isHeader() && !item.getResource().getAddress().equals("null")) {
          if (item.getResource().getAddress().equals(groupTitle)) {
            if (item.getResource().getRssi() == 0) {
              int k = item.getResource().getRssi() - (i + 200);
              rssiMap.put(k, item);
            } else {
              if (rssiMap.keySet().contains(item.getResource().getRssi())) {
                int k = item.getResource().getRssi() - (i + 100);
                rssiMap.put(k, item);
              } else {
                rssiMap.put(item.getResource().getRssi(), item);
              }
            }
          }
        }
      }
      // rssiKeys and sorted keep the same ascending order, so their last element is the strongest
      // row.
      List<Integer> rssiKeys = new ArrayList<>(rssiMap.keySet());
      Collections.sort(rssiKeys);

      TreeMap<Integer, ListItem> sorted = new TreeMap<>();
      for (Integer i : rssiKeys) {
        sorted.put(i, rssiMap.get(i));
      }

      // The counter counts ticks the current strongest row has stayed strongest. A new leader
      // starts at 1 and rises to 2 and then 3. At 3 it becomes 4 and relocateLastResource moves
      // the row to the top. At 10 it resets to 1 and the whole group is reinserted. With the 800
      // ms timer, a new leader moves up three ticks after it first leads.
      if (pendingPositions != null && pendingPositions.size() > 0) {
        // A group seen for the first time starts at -1, which the check below turns into a full
        // reinsert.
        if (!pendingPositions.keySet().contains(groupTitle))
          putPendingPosition(groupTitle, rssiMap.get(rssiKeys.get(rssiKeys.size() - 1)), -1);

        Map<ListItem, Integer> entry = pendingPositions.get(groupTitle);
        if (entry != null && entry.size() > 0) {
          List<Integer> counter = new ArrayList<>(entry.values());
          ListItem lastEntry = sorted.lastEntry().getValue();
          List<ListItem> firstKey = new ArrayList<>(entry.keySet());

          int position = listItems.indexOf(firstKey.get(0));
          ListItem listItem = null;
          if (position >= 0) {
            listItem = listItems.get(position);
          }
          String last = null;
          if (lastEntry != null && lastEntry.getResource() != null) {
            last = AppUtil.toHexString(lastEntry.getResource().getResourceIdBytes());
          }

          // When the tracked row has RSSI 0 and another row is now strongest, counting restarts at
          // 1 with a full reinsert.
          if (listItem != null && last != null && listItem.getResource().getRssi() == 0) {
            if (!last.equals(AppUtil.toHexString(listItem.getResource().getResourceIdBytes()))) {
              // Reset group position and counter
              pendingPositions.remove(groupTitle);
              putPendingPosition(groupTitle, rssiMap.get(rssiKeys.get(rssiKeys.size() - 1)), 1);
              // if RSSI value = 0, then just reinsert entries (not possible to do reordering based on RSSI)
              reinsertEntries(sorted);
            }
          }

          // Counters of 0 or less, such as the -1 of a new group, reinsert the whole group in RSSI
          // order.
          if (counter.get(0) <= 0) {
            reinsertEntries(sorted);
          }

          Resource res = null;
          if (rssiKeys.size() > 0 && rssiMap.size() > 0)
            res = Objects.requireNonNull(rssiMap.get(rssiKeys.get(rssiKeys.size() - 1))).getResource();
          String matcher = null;
          if (res != null) {
            matcher = AppUtil.toHexString(res.getResourceIdBytes());
          }
          // Branches on whether the strongest row is still the tracked one, compared by the hex
          // string of its id.
          if (matcher != null && rssiKeys.size() > 0 && matcher.equals(AppUtil.toHexString(firstKey.get(0).getResource().getResourceIdBytes()))) {
            if (counter.get(0) <= 2) {
              pendingPositions.remove(groupTitle);
              putPendingPosition(
                      groupTitle, rssiMap.get(rssiKeys.get(rssiKeys.size() - 1)), counter.get(0) + 1
              );
            } else if (counter.get(0) == 3) {
              pendingPositions.remove(groupTitle);
              putPendingPosition(
                      groupTitle, rssiMap.get(rssiKeys.get(rssiKeys.size() - 1)), counter.get(0) + 1
              );
              relocateLastResource(sorted);
            } else if (counter.get(0) > 3) {
              if (counter.get(0) > 9) {
                pendingPositions.remove(groupTitle);
                putPendingPosition(groupTitle, rssiMap.get(rssiKeys.get(rssiKeys.size() - 1)), 1);
                reinsertEntries(sorted);   // inserts the resource back to its place
              } else {
                pendingPositions.remove(groupTitle);
                putPendingPosition(
                        groupTitle, rssiMap.get(rssiKeys.get(rssiKeys.size() - 1)), counter.get(0) + 1
                );
              }
            }

          } else {
            // A different strongest row restarts the count at 1 without reordering yet.
            pendingPositions.remove(groupTitle);
            if (rssiKeys.size() > 0) {
              putPendingPosition(groupTitle, rssiMap.get(rssiKeys.get(rssiKeys.size() - 1)), 1);
            }
          }
        }
      } else {
        // No pending state at all, as after a rebuild: the group is reinserted by RSSI and its
        // leader is tracked from -1.
        if (pendingPositions == null)
          pendingPositions = new HashMap<>();

        if (rssiKeys.size() > 0) {
          putPendingPosition(groupTitle, rssiMap.get(rssiKeys.get(rssiKeys.size() - 1)), -1);
        }

        reinsertEntries(sorted);
      }
    }
  }

  /**
   * Replaces the group's entry with a single row-to-counter pair.
   */
  private void putPendingPosition(String groupTitle, ListItem item, Integer counter) {
    Map<ListItem, Integer> itemEntry = new HashMap<>();
    itemEntry.put(item, counter);
    pendingPositions.put(groupTitle, itemEntry);
  }

  /**
   * Walks entries from weakest to strongest and inserts each right after its header, so the
   * strongest ends up first. Example: keys -90 (A) and then -60 (B) give [header, A], then
   * [header, B, A].
   */
  private void reinsertEntries(TreeMap<Integer, ListItem> sorted) {
    ListItem item;
    for (Map.Entry<Integer, ListItem> entry : sorted.entrySet()) {
      ListItem lastEntry = entry.getValue();
      listItems.remove(lastEntry);
      int groupIndex = -1;
      // The loop does not break, so when several headers match the address, the last one
      // wins.
      for (int i = 0; i < listItems.size(); i++) {
        item = listItems.get(i);
        if (item.isHeader() && !item.getTitle().equals("null") && item.getTitle().equals(lastEntry.getResource().getAddress())) {
          groupIndex = listItems.indexOf(item);
          groupIndex += 1;
        }
      }
      if (groupIndex != -1)
        listItems.add(groupIndex, lastEntry);
    }
    // The list is redrawn once, after the whole group has been reinserted.
    updateListView(false);
  }

  private void appendLogcatLine(String line) {
    if (line == null)
      return;
    if (logcatView == null)
      return;
    // Lines that arrive before the view's first layout, while getLayout() is null, are dropped.
    if (logcatView.getLayout() == null)
      return;
    synchronized (logcatLines) {
      logcatLines.add(line);
      // Past 200 lines the oldest is removed, so the panel keeps the latest 200.
      if (logcatLines.size() > 200) {
        logcatLines.remove(0);
      }
      logcatDirty = true;
    }
    if (logcatUpdater == null) {
      // Only one loop is started; later lines just mark the buffer dirty.
      logcatUpdater = new Runnable() {
        @Override
        public void run() {
          StringBuffer out = null;
          // The text is built under the lock but set outside it, so writers wait only for the
          // copy.
          synchronized (logcatLines) {
            if (logcatDirty) {
              out = new StringBuffer();
              for (String s : logcatLines) {
                out.append(s);
              }
              logcatDirty = false;
            }
          }
          if (out != null) {
            logcatView.setText(out.toString());
            if (followLogcat) {
              scrollLogcatToBottom();
            }
          }
          // Reposts itself every 500 ms until onPause clears the field.
          if (logcatUpdater != null) {
            AppUtil.getMainHandler().postDelayed(this, 500);
          }
        }
      };
      AppUtil.getMainHandler().postDelayed(logcatUpdater, 500);
    }
  }

  /**
   * Resource manager scan listener and event handler(s)
   */
  private OblenexService.ScanListener scanCallback = new OblenexService.ScanListener() {

    /**
     * The resource scan has failed, lets resume scanning if possible.
     * @param reason scan error code
     */
    @Override
    public void onError(int reason) {
      AppUtil.log("HomeActivity", "background scan error, reason: " + reason);

      // Every scan error redraws the list view unless ResourceListAdapter.opening is set.
      if (!ResourceListAdapter.opening)
        updateListView(false);

      // Only reason -3 while resumed schedules a restart; other reasons are only logged.
      if (resumed && reason == -3) {
        if (restartScanTask == null) {
          AppUtil.log("HomeActivity", "Restarting background scan in " + 1000 + "ms...");
          AppUtil.getMainHandler().postDelayed(
              restartScanTask = new Runnable() {
                @Override
                public void run() {
                  AppUtil.log("HomeActivity", "Restarting background scan now!");
                  restartScanTask = null;
                  // refreshUI restarts scanning and reloads the cached list.
                  refreshUI();
                }
              },
              1000);
        }
      }
    }

    @Override
    public void onResourceUpdated(Resource resource) {
      // Ignored while the list is being rebuilt; meanwhile updatingList holds off the refresh
      // timer.
      if (listItems != null && !listBuilding) {
        updatingList = true;
        int resourcePermanentPos = -1;
        // If the same id appears twice in the list, the last match is used.
        for (int i = 0; i < listItems.size(); i++) {
          if (!listItems.get(i).isHeader()) {
            if (AppUtil.toHexString(resource.getResourceIdBytes())
                    .equals(AppUtil.toHexString(listItems.get(i).getResource().getResourceIdBytes()))) {
              resourcePermanentPos = i;
            }
          }
        }
        if (resourcePermanentPos != -1 && !ResourceListAdapter.opening) {
          View view = getListItemView(resourcePermanentPos, resourceList);
          if (view == null) {
            updatingList = false;
            return;
          }

          ImageView openedIcon = view.findViewById(R.id.resource_opened_or_not);
          ImageView rssiIcon = view.findViewById(R.id.rssi_strength);

          // Example: -85 is below -80 but at or above -100, so the low-signal icon shows together
          // with the in-range marker; only readings below -100 show as out of range.
          if (resource.getRssi() >= -60) {
            rssiIcon.setImageResource(R.drawable.ble_full);
            openedIcon.setImageResource(R.drawable.resource_in_range);
          } else if (resource.getRssi() >= -80) {
            rssiIcon.setImageResource(R.drawable.ble_middle);
            openedIcon.setImageResource(R.drawable.resource_in_range);

          } else if (resource.getRssi() >= -100) {
            rssiIcon.setImageResource(R.drawable.ble_low);
            openedIcon.setImageResource(R.drawable.resource_in_range);
          } else {
            rssiIcon.setImageResource(R.drawable.ble_no_signal);
            openedIcon.setImageResource(R.drawable.resource_out_of_range);
          }
        }
        updatingList = false;
      }
    }

    @Override
    public void onResourceLost(Resource resource) {
    }
  };

  /*****************************************************************************************
   * PRIVATE METHODS
   *****************************************************************************************/

  /**
   * Moves map to given position.
   *
   * @param position desired position
   */
  private void moveMapTo(LatLng position) {
    // Does nothing until onMapReady has stored the map.
    if (googleMap != null) {
      // Enable controls / icon for current location
      googleMap.setMyLocationEnabled(true);
      googleMap.getUiSettings().setMyLocationButtonEnabled(true);

      googleMap.moveCamera(CameraUpdateFactory.newLatLng(position));
      // The camera ends at zoom 15, centered on the given position.
      CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(position, 15);
      googleMap.moveCamera(cameraUpdate);
    }
  }

  /*****************************************************************************************
   * LOGCAT
   *****************************************************************************************/
  private LogcatReader logcatReader = null;
  /**
   * Interface callbacks for logcat process
   */
  private final LogcatListener logcatListener = new LogcatListener() {
    // Matches " E/", then 1 to 30 characters other than a comma, a comma, 1 to 30 characters other
    // than '(', and then '('. Without logcat-showall, only lines matching it are kept.
    private Pattern errorLinePattern = Pattern.compile(" E/[^\\,]{1,30}\\,[^\\(]{1,30}\\(");

    private String filterLine(String line) {
      Preferences prefs = Preferences.getInstance(HomeActivity.this);
      // Tabs become eight spaces, and the newline is added here because the updater joins lines
      // without a separator.
      line = line.replaceAll("\\t", "        ");
      line = line + "\n";
      if (!prefs.getBoolean("logcat-showall") && !errorLinePattern.matcher(line).find()) {
        return null;
      }
      if (!prefs.getBoolean("logcat-show-prefix")) {
        // The stored preference is the inverse of the "remove prefix" option.
        line = stripPrefix(line);
      }
      return line;
    }

    private String stripPrefix(String line) {
      // Example: "AAAAA BBBBBBBBBBBB E/T(9): msg" has "):" at 24, so the message starts at 27. The
      // first space from index 10 is at 18, which gives "AAAAA BBBBBBBBBBBB ", trimmed to
      // "BBBBBBBBBBBB ". The result is "BBBBBBBBBBBB | msg". Lines without "):" past index 0 are
      // returned unchanged.
      int bracketPos = line.indexOf("):");
      if (bracketPos > 0) {
        int messageStart = bracketPos + 3;
        String message = line.substring(messageStart);
        int space = line.indexOf(" ", 10);
        String time = line.substring(0, space + 1);
        time = time.substring(time.indexOf(" ") + 1);
        return time + "| " + message;
      } else {
        return line;
      }
    }

    @Override
    public void onLine(String data) {
      data = filterLine(data);
      if (data != null) {
        appendLogcatLine(data);
      }
    }

    @Override
    public void onStopped() {
      // The stopped reader is started again only while resumed and with the logger on.
      restartLogcat();
    }
  };

  /*****************************************************************************************
   * OPTIONS DIALOG
   *****************************************************************************************/

  /**
   * Shows the options dialog and stores the changed options to preferences.
   */
  private void showOptionsDialog(View view) {
    Preferences prefs = Preferences.getInstance(this);

    optionStates[0] = prefs.getBoolean("skip.maintenance");
    optionStates[1] = prefs.getBoolean("ble-no-service-uuid-filtering");
    optionStates[2] = prefs.getBoolean("ble-gatt-timeout-long");
    optionStates[3] = prefs.getBoolean("aggressive.retry");
    optionStates[4] = prefs.getBoolean("logcat-showall");
    // Option 5 shows as checked when the prefix is hidden, the inverse of logcat-show-prefix.
    optionStates[5] = !prefs.getBoolean("logcat-show-prefix");
    optionStates[6] = prefs.getBoolean("logcat-do-not-follow");
    optionStates[7] = prefs.getBoolean("detect.taps");

    new AlertDialog.Builder(HomeActivity.this, R.style.AlertDialogStyle)
            .setTitle("Options")
            .setCancelable(false)
            .setIcon(R.mipmap.app_icon)
            .setMultiChoiceItems(optionLabels, optionStates, new DialogInterface.OnMultiChoiceClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int option, boolean value) {
                // Each toggle is saved at once; the dialog has no cancel step.
                optionStates[option] = value;
                switch (option) {
                  case 0:
                    prefs.setBoolean("skip.maintenance", value);
                    break;
                  case 1:
                    prefs.setBoolean("ble-no-service-uuid-filtering", value);
                    break;
                  case 2:
                    prefs.setBoolean("ble-gatt-timeout-long", value);
                    break;
                  case 3:
                    prefs.setBoolean("aggressive.retry", value);
                    break;
                  case 4:
                    prefs.setBoolean("logcat-showall", value);
                    break;
                  case 5:
                    prefs.setBoolean("logcat-show-prefix", !value);
                    break;
                  case 6:
                    prefs.setBoolean("logcat-do-not-follow", value);
                    // Following takes effect immediately; the other options are read from
                    // preferences where they are used.
                    followLogcat = !value;
                    break;
                  case 7:
                    prefs.setBoolean("detect.taps", value);
                    break;
                  default:
                    break;
                }
                // After every toggle the access service is set up again with the application
                // context.
                KeyAppUtil.initAccessService(getApplicationContext());
              }
            })
            .setPositiveButton("Close", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            }).create().show();
  }

  /**
   * Listen for session expired -event. If the token has expired, log out and open
   * the login screen.
   */
  private OblenexService.SessionExpiredListener sessionExpiredListener = new OblenexService.SessionExpiredListener() {
    @Override
    public void onExpired(OblenexService resourceManager) {
      AppUtil.log("HomeActivity", "Authentication token expired.");
      if (sessionManager != null) {
        // Acts only when the service reports the token as expired; otherwise the call is just
        // logged.
        if (sessionManager.isTokenExpired()) {
          // Session is expired: log out from session and open LoginActivity
          KeyAppUtil.disconnect();
          // Started from the application context, which requires FLAG_ACTIVITY_NEW_TASK.
          Intent controlsIntent = new Intent(AppUtil.getContext(), LoginActivity.class);
          controlsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          AppUtil.getContext().startActivity(controlsIntent);
          HomeActivity.this.finish();
        }
      }
    }
  };
}
