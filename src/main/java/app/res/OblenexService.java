package app.res;

import android.content.Context;
import android.os.Handler;

import app.auth.logic.ServiceException;
import app.auth.logic.ServiceLogic;
import app.crypto.CryptoFactory;
import app.data.AppStore;
import app.data.Token;
import app.diagnostics.DiagnosticReporter;
import app.resource.connector.ResourceConnectorProvider;
import app.resourceinfo.ResourceInfo;

import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.common.CallbackRegistry;
import fi.oblenex.service.common.Preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The service the app talks to, one per process (init, create, getInstance). This is its core: the
 * user session with the opening under way, the app's callbacks and the lookups the lock engine's
 * callbacks (ResourceCallbacks and its notifiers) use; and the members the screens call, which do
 * their work through ServiceLogic, the lock engine and AppStore. Events and the outcomes of calls
 * reach the app on the main thread, after the call has returned.
 */
public class OblenexService {

	private static OblenexService instance = null;

	/** The user session and the opening under way in it. */
	final Session session = new Session();

	/** Told of signal changes and lost locks while a scan is active and not paused. */
	ResourceObserver listener = null;
	boolean active = false;
	boolean paused = false;

	final Handler handler = AppUtil.getMainHandler();

	/** Hears every access outcome, also of the openings a lock starts (NFC). */
	AccessCallback accessCallback = null;

	final ResourceConnectorProvider connector = ResourceConnectorProvider.getConnector();

	/** Kept as given; there is no licence check. */
	final String licence;

	/** Runs the logic layer's blocking calls (server requests). */
	final Handler worker = AppUtil.getHandler("ServiceHandler");
	/** Runs the openings the app asks for and the scans that find their lock. */
	final Handler ble = AppUtil.getHandler("BLEHandler");

	/** How long the scan for the locks in range listens before an opening takes one of them. */
	static final long SCAN_WINDOW = 2000;

	/** One Resource per lock id, shared with the app, so that scans update the rows it shows. */
	private final Map<String, Resource> resources = new HashMap<>();
	private final Set<SessionExpiredListener> sessionListeners = new LinkedHashSet<>();
	private ScanListener scanListener = null;
	private BackgroundScanCallback backgroundCallback = null;
	/** The locks the background scan has reported found and not lost since. */
	private final Set<String> found = new HashSet<>();
	private Class<? extends Listener> starter = null;
	private volatile boolean pending = false;

	/** Where the app registers itself before it uses the service. */
	public static final Registry registry = new Registry();

	protected OblenexService(Context context, String licence) {
		this.licence = licence;
		connector.setEventCallback(new ResourceCallbacks(this, AppStore.getInstance(context)));
		listener = observer;
		CallbackRegistry.register("AUTH_TOKEN_EXPIRED", this::sessionExpired);
	}

	/**
	 * The service, made on the first call (which also sets up the logic layer).
	 */
	public static synchronized OblenexService init(Context context, String licence) throws ResourceException {
		if (context == null)
			throw new ResourceException("No context");
		if (instance == null) {
			ServiceLogic.init(context);
			instance = new OblenexService(context.getApplicationContext(), licence);
		}
		return instance;
	}

	/** The app's way to the service (KeyAppUtil.initAccessService): init. */
	public static OblenexService create(Context context, String licence) throws ResourceException {
		return init(context, licence);
	}

	public static OblenexService getInstance(Context context, String licence) throws ResourceException {
		return init(context, licence);
	}

	public void setAccessCallback(AccessCallback callback) {
		this.accessCallback = callback;
	}

	/** The openings a lock starts (NFC) report to the access callback. */
	public void setNfcCallbacks(AccessCallback callback) throws ResourceException {
		require(callback);
		setAccessCallback(callback);
	}

	/**
	 * The app's options are defaults of the preferences of their names (skip.maintenance): a value
	 * the user has set stays.
	 */
	public void configure(SessionOptions options) {
		Preferences preferences = Preferences.getInstance();
		for (String name : options.getProperties().stringPropertyNames()) {
			if (!preferences.contains(name))
				preferences.setString(name, options.getProperties().getProperty(name));
		}
	}

	/** The app's starter is told when the user logs in or out, so it can set itself up again. */
	public void registerStarter(Class<? extends Listener> starter) {
		this.starter = starter;
	}

	private void notifyStarter() {
		try {
			if (starter != null)
				starter.getDeclaredConstructor().newInstance().onNotify(AppUtil.getContext(), this);
		} catch (ReflectiveOperationException exception) {
			AppUtil.logError("OblenexService", exception.getMessage(), exception);
		}
	}

	// --- session ---

	/** Sets the phone up with the backend (ServiceLogic.initialize): key pair, login, device, locks. */
	public void login(String url, String username, String password, ResultCallback callback) throws ResourceException {
		require(callback);
		pending = true;
		background(() -> {
			ServiceLogic.initialize(url, username, password);
			return null;
		}, (none, code) -> {
			pending = false;
			if (code == 0)
				notifyStarter();
			result(callback, code);
		});
	}

	public void connect(String url, String username, String password, ConnectCallback callback) throws ResourceException {
		require(callback);
		login(url, username, password, new ResultCallback() {
			public void onSuccess() {
				callback.onSuccess();
			}

			public void onFailure(int code) {
				callback.onError(code);
			}
		});
	}

	/** Logs out: the local data and keys go (ServiceLogic.logout). */
	public void disconnect(DisconnectCallback callback) throws ResourceException {
		require(callback);
		background(() -> {
			ServiceLogic.logout();
			return null;
		}, (none, code) -> {
			if (code == 0) {
				// A session's listeners end with it: the screens that added them are gone.
				sessionListeners.clear();
				notifyStarter();
				callback.onDisconnected();
			} else {
				callback.onDisconnectError(code);
			}
		});
	}

	public void disconnect(ConnectCallback callback) throws ResourceException {
		require(callback);
		disconnect(new DisconnectCallback() {
			public void onDisconnected() {
				callback.onSuccess();
			}

			public void onDisconnectError(int code) {
				callback.onError(code);
			}
		});
	}

	public boolean isLoggedIn() {
		return ServiceLogic.isLoggedIn();
	}

	public boolean isConnected() {
		return isLoggedIn();
	}

	/** The phone is registered with the backend (it holds the device key). */
	public boolean isInitialized() {
		return CryptoFactory.getInstance().hasKey();
	}

	public boolean isAuthenticated() {
		return isLoggedIn() && !isTokenExpired();
	}

	/** Logged in, but the backend ended the session (401/403): its token is gone. */
	public boolean isTokenExpired() {
		return isLoggedIn() && !AppStore.getInstance(AppUtil.getContext()).hasAuthToken();
	}

	public boolean isAuthenticationPending() {
		return pending;
	}

	public void addSessionListener(SessionExpiredListener listener) {
		sessionListeners.add(listener);
	}

	/** ServerConnection had a 401/403 (AUTH_TOKEN_EXPIRED, on the main thread). */
	private void sessionExpired() {
		for (SessionExpiredListener listener : new ArrayList<>(sessionListeners))
			listener.onExpired(this);
	}

	// --- the user's locks and profile ---

	/** The user's locks, synchronized with the backend first when refresh is set. */
	public void fetchResources(boolean refresh, ResourceListener callback) throws ResourceException {
		require(callback);
		background(() -> getResourceInfo(refresh), (list, code) -> {
			if (code == 0)
				callback.onResources(list);
			else
				callback.onResourcesError(code);
		});
	}

	public void getResources(boolean refresh, ResourceListCallback callback) throws ResourceException {
		require(callback);
		background(() -> getResourceInfo(refresh), (list, code) -> {
			if (code == 0)
				callback.onSuccess(list);
			else
				callback.onError(code);
		});
	}

	/** The user's locks, at once (it blocks while the backend synchronizes them). */
	public List<Resource> getResourceInfo(boolean refresh) throws ResourceException {
		try {
			List<Resource> list = new ArrayList<>();
			for (app.data.Resource record : ServiceLogic.getKeyEntries(refresh)) {
				Resource resource = findResourceById(AppUtil.toBase64String(record.getResourceIdBytes()));
				if (resource != null)
					list.add(resource);
			}
			return list;
		} catch (Exception exception) {
			throw fail(exception);
		}
	}

	public void fetchCurrentDevice(DeviceListener callback) throws ResourceException {
		require(callback);
		background(this::getUserProfile, (profile, code) -> {
			if (code == 0)
				callback.onDevice(profile);
			else
				callback.onDeviceError(code);
		});
	}

	public void getUserProfile(DeviceCallback callback) throws ResourceException {
		require(callback);
		background(this::getUserProfile, (profile, code) -> result(callback, profile, code));
	}

	public void updateUserProfile(Device profile, DeviceCallback callback) throws ResourceException {
		require(callback);
		background(() -> updateUserProfile(profile), (updated, code) -> result(callback, updated, code));
	}

	/** The user's profile, at once (it blocks while the backend answers). */
	public Device getUserProfile() throws ResourceException {
		try {
			return new Device(ServiceLogic.getUserProfile());
		} catch (Exception exception) {
			throw fail(exception);
		}
	}

	public Device updateUserProfile(Device profile) throws ResourceException {
		try {
			return new Device(ServiceLogic.updateUserProfile(profile.getUser()));
		} catch (Exception exception) {
			throw fail(exception);
		}
	}

	public void changePassword(String password, String newPassword, ResultCallback callback) throws ResourceException {
		require(callback);
		background(() -> {
			ServiceLogic.changePassword(password, newPassword);
			return null;
		}, (none, code) -> result(callback, code));
	}

	// --- scans ---

	/** Reports the signal of the user's locks in range (onResourceUpdated) and the locks lost. */
	public void startScan(ScanListener listener) throws ResourceException {
		require(listener);
		int error = scan();
		if (error != 0)
			handler.post(() -> listener.onError(error));
		else
			scanListener = listener;
	}

	public void stopScan() throws ResourceException {
		scanListener = null;
		endScan();
	}

	public boolean isScanning() {
		return scanListener != null && AppUtil.isBluetoothEnabled();
	}

	/** Bluetooth is off, or the app may not scan (no location permission). */
	public boolean isScanBlocked() {
		return !AppUtil.isBluetoothEnabled() || !AppUtil.hasLocationPermission();
	}

	/** Reports each of the user's locks when it comes in range and when it is lost. */
	public void startBackgroundScan(BackgroundScanCallback callback) throws ResourceException {
		require(callback);
		int error = scan();
		if (error != 0)
			handler.post(() -> callback.onError(error));
		else
			backgroundCallback = callback;
	}

	public void stopBackgroundScan() throws ResourceException {
		backgroundCallback = null;
		found.clear();
		endScan();
	}

	public boolean isBackgroundScanning() {
		return backgroundCallback != null && AppUtil.isBluetoothEnabled();
	}

	/** Starts the engine's scan; else -1 (no permission), -2 (Bluetooth off) or -3 (failed). */
	private int scan() {
		if (!AppUtil.hasLocationPermission())
			return -1;
		if (!AppUtil.isBluetoothEnabled())
			return -2;
		if (!connector.startScan())
			return -3;
		active = true;
		return 0;
	}

	private void endScan() {
		if (scanListener == null && backgroundCallback == null) {
			active = false;
			connector.stopScan();
		}
	}

	/** The engine's scan events for the app's scans: a signal changed, or a lock lost (rssi 0). */
	private final ResourceObserver observer = new ResourceObserver() {
		@Override
		public void onResourceChanged(Resource resource) {
			if (scanListener != null)
				scanListener.onResourceUpdated(resource);
			if (backgroundCallback != null && found.add(resource.getMacAddress()))
				backgroundCallback.onResourceFound(resource);
		}

		@Override
		public void onResourceLost(Resource resource) {
			if (scanListener != null)
				scanListener.onResourceLost(resource);
			if (backgroundCallback != null && found.remove(resource.getMacAddress()))
				backgroundCallback.onResourceLost(resource);
		}
	};

	// --- openings ---

	/** Opens this lock over Bluetooth LE; one opening runs at a time. */
	public void requestAccess(Resource resource, OpenCallback callback) throws ResourceException {
		require(callback);
		ble.post(new ResourceTaskRunner(this, resource, callback));
	}

	/** Opens the nearest of the user's locks in range; the app chooses when there are several. */
	public void requestAccess(AccessRequestCallback callback) throws ResourceException {
		require(callback);
		select(callback::onResourceSelectionRequired, callback);
	}

	public void selectResource(SelectCallback callback) throws ResourceException {
		require(callback);
		select(callback::onSelectResource, callback);
	}

	public void scanForResources(ScanCallback callback) throws ResourceException {
		require(callback);
		select(callback::onMultipleResources, callback);
	}

	/**
	 * Starts opening the resource (its lock's Bluetooth address); the outcome reaches the callback,
	 * a RequestCallback hears it all.
	 */
	void processResource(Resource resource, ErrorCallback callback) throws ResourceException {
		if (resource == null || !AppUtil.isMacAddress(resource.getMacAddress()))
			throw new ResourceException("Bad MAC address").setCode(-11);
		start(resource, callback);
		connect(resource);
	}

	/** Takes the one opening at a time for this request. */
	private void start(Resource resource, ErrorCallback callback) throws ResourceException {
		if (!AppUtil.isBluetoothEnabled())
			throw new ResourceException("Bluetooth is not enabled").setCode(-2);
		if (!session.start(resource, callback))
			throw new ResourceException("Another lock connection is active").setCode(-6);
	}

	/** Connects to the lock of the opening under way. */
	private void connect(Resource resource) throws ResourceException {
		session.resource = resource;
		if (!connector.connect(resource.getMacAddress())) {
			session.finish();
			throw new ResourceException("Connecting " + resource.getMacAddress() + " failed").setCode(-5);
		}
	}

	/**
	 * An opening of one of the user's locks in range: a short scan, then the engine takes the one
	 * found, lets the app choose among several (strongest signal first) or reports that none is.
	 */
	private void select(Selector selector, ErrorCallback callback) {
		ble.post(() -> {
			try {
				start(null, callback);
			} catch (ResourceException exception) {
				handler.post(new ErrorReplyNotifier(this, callback, exception));
				return;
			}
			session.setSelector(selector);
			boolean scanning = active;
			connector.startScan();
			ble.postDelayed(() -> {
				List<String> known = new ArrayList<>();
				for (String address : connector.inRange()) {
					if (AppStore.getInstance(AppUtil.getContext()).getUserResourceId(address) != null)
						known.add(address);
				}
				if (!scanning)
					connector.stopScan();
				connector.getListener().onResourcesFound(known.toArray(new String[0]), address -> ble.post(() -> open(address)));
			}, SCAN_WINDOW);
		});
	}

	/** The lock chosen for the opening under way; null ends it (after the engine's report). */
	private void open(String address) {
		if (address == null) {
			handler.post(session::finish);
			return;
		}
		try {
			connect(findResource(this, address));
		} catch (Exception exception) {
			handler.post(new ErrorReplyNotifier(this, session.finish(), fail(exception)));
		}
	}

	// --- helpers ---

	/**
	 * Runs a blocking call of the logic layer on the service thread and hands its outcome to the
	 * main thread: the value, or the result code of the failure (0 = none).
	 */
	private <T> void background(Call<T> call, Outcome<T> outcome) {
		worker.post(() -> {
			T value = null;
			int code = 0;
			try {
				value = call.run();
			} catch (Exception exception) {
				AppUtil.log("OblenexService", exception.getMessage(), exception);
				code = resultCode(exception);
			}
			T result = value;
			int error = code;
			handler.post(() -> outcome.done(result, error));
		});
	}

	interface Call<T> {
		T run() throws Exception;
	}

	interface Outcome<T> {
		void done(T value, int code);
	}

	private static void result(ResultCallback callback, int code) {
		if (code == 0)
			callback.onSuccess();
		else
			callback.onFailure(code);
	}

	private static void result(DeviceCallback callback, Device profile, int code) {
		if (code == 0)
			callback.onSuccess(profile);
		else
			callback.onError(code);
	}

	private static void require(Object callback) throws ResourceException {
		if (callback == null)
			throw new ResourceException("No callback");
	}

	/**
	 * The result codes the screens test: 6 wrong user name or password, 17 no network, 27 server
	 * communication failed, 29 the session's token expired; 1 any other failure of the logic.
	 */
	static int resultCode(Exception exception) {
		if (exception instanceof ResourceException)
			return ((ResourceException) exception).getCode();
		String detail = exception instanceof ServiceException ? ((ServiceException) exception).getDetail() : null;
		switch (String.valueOf(detail)) {
			case "RESULT_LOGIN_FAILED":
				return 6;
			case "RESULT_NO_INTERNET":
				return 17;
			case "RESULT_SERVER_COMMUNICATION_ERROR":
				return 27;
			case "RESULT_AUTH_TOKEN_EXPIRED":
				return 29;
			default:
				return 1;
		}
	}

	static ResourceException fail(Exception exception) {
		return exception instanceof ResourceException ? (ResourceException) exception
				: new ResourceException(exception).setCode(resultCode(exception));
	}

	/**
	 * The user's resource with this id (stored Base64), or null when the user has none.
	 */
	Resource findResourceById(String id) throws ServiceException {
		app.data.Resource record = id == null ? null : ServiceLogic.loadKeyEntry(id);
		if (record == null || record.getResourceIdBytes() == null)
			return null;
		List<Token> tokens = AppStore.getInstance(AppUtil.getContext()).getResourceTokens(id);
		if (tokens != null)
			record.setTokenInfo(AppUtil.selectActive(tokens));
		synchronized (resources) {
			Resource resource = resources.get(id);
			if (resource == null)
				resources.put(id, resource = new Resource(record));
			return resource.setResource(record);
		}
	}

	static Resource findResource(OblenexService service, String macAddress) throws ServiceException {
		if (macAddress == null)
			return null;
		String id = AppStore.getInstance(AppUtil.getContext())
				.getUserResourceId(AppUtil.formatMacAddress(macAddress.toUpperCase()));
		return service.findResourceById(id);
	}

	/**
	 * The user's resource a lock session is about (by id, else by address), with the session.
	 */
	static Resource resolveResource(OblenexService service, ResourceInfo session) throws ServiceException {
		if (session == null)
			return null;
		Resource resource = session.getResourceIdBytes() != null
				? service.findResourceById(session.getResourceId())
				: findResource(service, session.getMacAddress());
		return resource == null ? null : resource.setSession(session);
	}

	/**
	 * What the app is told about: the user's resource, or the lock as it presented itself.
	 */
	Resource resourceOf(ResourceInfo session) {
		try {
			Resource resource = resolveResource(this, session);
			if (resource != null)
				return resource;
		} catch (ServiceException exception) {
			AppUtil.log("OblenexService", exception.getMessage(), exception);
		}
		return new Resource(session);
	}

	/**
	 * The callback of the opening the app asked for, which this outcome ends; NFC openings are
	 * the lock's own.
	 */
	ErrorCallback requestOf(ResourceInfo session) {
		return session == null || session.isNfc() ? null : this.session.finish();
	}

	/**
	 * An access-log row (status 1 granted, 2 denied, 3 error) of the user's lock; ten are kept.
	 */
	void logAccess(ResourceInfo session, int status, int reason) {
		AppStore store = AppStore.getInstance(AppUtil.getContext());
		store.saveAccessLog(session.getResourceId(), System.currentTimeMillis(), status, reason);
		store.pruneAccessLog(session.getResourceId());
	}

	/** The outcome of an opening the app asked for; errors (codes -1..-14) arrive here. */
	public interface ErrorCallback {
		void onError(Resource resource, int error);
	}

	public interface RequestCallback extends ErrorCallback {
		void onResourceNotFound(Resource resource);
		void onAccessGranted(Resource resource);
		void onAccessDenied(Resource resource, int cause);
	}

	/** Every access outcome; the cause of a denial is the lock's (262, 263: revoked). */
	public interface AccessCallback {
		void onAccessGranted(Resource resource);
		void onAccessDenied(Resource resource, int cause);
		void onAccessError(Resource resource, int error);
	}

	/** Offers the locks found to the app, which answers with one of them or null. */
	public interface Selector {
		void select(List<Resource> resources, ResourceSelector selection);
	}

	public interface ResourceSelector {
		void select(Resource resource);
	}

	/** Scan events: a lock's signal changed (onResourceChanged), or it was lost (rssi 0). */
	public interface ResourceObserver {
		void onResourceChanged(Resource resource);
		void onResourceLost(Resource resource);
	}

	/** requestAccess with a lock (a row of the list). */
	public interface OpenCallback extends RequestCallback {
		void onMultipleResourcesFound(List<Resource> resources, ResourceSelector selection);
	}

	/** requestAccess without a lock: the app chooses when several are in range. */
	public interface AccessRequestCallback extends RequestCallback {
		void onResourceSelectionRequired(List<Resource> resources, ResourceSelector selection);
	}

	/** selectResource (knock to open the nearest lock). */
	public interface SelectCallback extends RequestCallback {
		void onSelectResource(List<Resource> resources, ResourceSelector selection);
	}

	/** scanForResources: errors arrive as onAccessError. */
	public interface ScanCallback extends AccessCallback, RequestCallback {
		void onMultipleResources(List<Resource> resources, ResourceSelector selection);

		@Override
		default void onError(Resource resource, int error) {
			onAccessError(resource, error);
		}
	}

	/** startScan: a lock's signal (0 when lost), or the scan's failure (-1, -2, -3). */
	public interface ScanListener {
		void onResourceUpdated(Resource resource);
		void onResourceLost(Resource resource);
		void onError(int code);
	}

	public interface BackgroundScanCallback {
		void onResourceFound(Resource resource);
		void onResourceLost(Resource resource);
		void onError(int code);
	}

	/** The outcome of login and changePassword; the codes are resultCode's. */
	public interface ResultCallback {
		void onSuccess();
		void onFailure(int code);
	}

	public interface ConnectCallback {
		void onSuccess();
		void onError(int code);
	}

	public interface DisconnectCallback {
		void onDisconnected();
		void onDisconnectError(int code);
	}

	public interface SessionExpiredListener {
		void onExpired(OblenexService service);
	}

	public interface DeviceCallback {
		void onSuccess(Device profile);
		void onError(int code);
	}

	public interface DeviceListener {
		void onDevice(Device device);
		void onDeviceError(int code);
	}

	/** fetchResources (not the engine's app.resource.listener.ResourceListener). */
	public interface ResourceListener {
		void onResources(List<Resource> resources);
		void onResourcesError(int code);
	}

	public interface ResourceListCallback {
		void onSuccess(List<Resource> resources);
		void onError(int code);
	}

	/** The app's starter (registerStarter). */
	public interface Listener {
		void onNotify(Context context, OblenexService service);
	}

	/** The app registers its context (and its marker class) before it uses the service. */
	public static final class Registry {
		public void register(Context context, Class<?> marker) throws ResourceException {
			if (context == null)
				throw new ResourceException("No context");
			by(context, marker);
		}

		public void by(Context context, Class<?> marker) {
			AppUtil.setContext(context);
			AppUtil.log("OblenexService", "registered " + marker.getName());
		}
	}

	public static final class Logger {
		/** An error report of the app and its session into the log, which the log export carries. */
		public static void flush() {
			DiagnosticReporter.report(ServiceLogic.getAppIdentifier() + "; server: "
					+ Preferences.getInstance().getString("oblenex.environment.url") + "; logged in: " + ServiceLogic.isLoggedIn(), true);
		}
	}

	/**
	 * The user's session with the service and the opening under way in it. Idle while no user is
	 * logged in (locks are then not maintained), closed while no opening is under way.
	 */
	static final class Session {
		private boolean open = false;
		private boolean suspended = false;
		private Resource resource = null;
		private ErrorCallback callback = null;
		private Selector selector = null;

		boolean isIdle() {
			return !ServiceLogic.isLoggedIn();
		}

		boolean isClosed() {
			return !open;
		}

		boolean isSuspended() {
			return suspended;
		}

		void setSuspended(boolean suspended) {
			this.suspended = suspended;
		}

		Resource getResource() {
			return resource;
		}

		Selector getSelector() {
			return selector;
		}

		void setSelector(Selector selector) {
			this.selector = selector;
		}

		/** False while another opening is under way. */
		synchronized boolean start(Resource resource, ErrorCallback callback) {
			if (open)
				return false;
			this.open = true;
			this.resource = resource;
			this.callback = callback;
			return true;
		}

		synchronized ErrorCallback finish() {
			ErrorCallback callback = this.callback;
			this.open = false;
			this.callback = null;
			return callback;
		}
	}
}
