package app.res;

import android.content.Context;
import android.os.Handler;

import app.auth.logic.ServiceException;
import app.auth.logic.ServiceLogic;
import app.data.AppStore;
import app.data.Token;
import app.resource.connector.ResourceConnectorProvider;
import app.resourceinfo.ResourceInfo;

import fi.oblenex.service.common.AppUtil;

import java.util.List;

/**
 * The service the app talks to, one per process (init). This is its core: the user session with
 * the opening under way, the app's callbacks and the lookups the lock engine's callbacks
 * (ResourceCallbacks and its notifiers) use. Events reach the app on the main thread.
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

	protected OblenexService(Context context, String licence) {
		this.licence = licence;
		connector.setEventCallback(new ResourceCallbacks(this, AppStore.getInstance(context)));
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

	public void setAccessCallback(AccessCallback callback) {
		this.accessCallback = callback;
	}

	/**
	 * Starts opening the resource (its lock's Bluetooth address); the outcome reaches the callback,
	 * a RequestCallback hears it all.
	 */
	void processResource(Resource resource, ErrorCallback callback) throws ResourceException {
		if (resource == null || !AppUtil.isMacAddress(resource.getAlias()))
			throw new ResourceException("Bad MAC address").setCode(-11);
		if (!session.start(resource, callback))
			throw new ResourceException("Another lock connection is active").setCode(-6);
		if (!connector.connect(resource.getAlias())) {
			session.finish();
			throw new ResourceException("Connecting " + resource.getAlias() + " failed").setCode(-5);
		}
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
		return new Resource(record);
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
		void onResourceAdded(Resource resource);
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
