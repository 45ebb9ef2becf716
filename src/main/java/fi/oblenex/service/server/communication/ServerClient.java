/*
 * Abstract facade that starts one AsyncTask per server operation against a URL from ServerUrls.
 * Blocking methods call get() on the task and return its result string, which blocks the calling
 * thread until doInBackground finishes. Asynchronous methods return at once, and the result
 * reaches the given callback from onPostExecute. Exceptions from the blocking calls are passed to
 * sneakyThrow and leave the method unchanged, even when they are checked.
 */
package fi.oblenex.service.server.communication;

import android.os.AsyncTask;

import app.data.MaintenanceRecord;
import app.data.Criteria;
import app.data.Details;
import app.data.Options;
import app.data.User;

import fi.oblenex.service.common.AppUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

abstract class ServerClient implements ServerApi, ExtendedServerApi {
	/**
	 * The task callback is a no-op; the caller gets the same string from get(), either the payload
	 * or a RESULT_ value.
	 */
	public String registerDevice(String publicKey, String attestation, String imei, String manufacturer, String model,
	                             String osVersion, String pushPlatform, String pushToken) {
		try {
			return new RegisterDeviceTask((message) -> {}, publicKey, attestation, imei, manufacturer, model, osVersion, pushPlatform, pushToken).execute(
					new URL[]{ServerUrls.registerDeviceUrl}).get();
		} catch (Throwable exc) {
			throw sneakyThrow(exc);
		}
	}

	public String login(String username, String password) {
		try {
			return new LoginTask((message) -> {}, username, password).execute(new URL[]{ServerUrls.loginUrl}).get();
		} catch (Throwable exc) {
			throw sneakyThrow(exc);
		}
	}

	/**
	 * Returns immediately. CallbackForwarder adapts the callback to the sync task's type.
	 */
	public void synchronizeAccesses(ServerResultCallback callback) {
		new SynchronizeAccessesTask(new CallbackForwarder(callback)).execute(new URL[]{ServerUrls.synchronizeUrl});
	}

	/**
	 * Uses the constructor with an explicit context, so the store is taken from
	 * AppUtil.getContext() at this call.
	 */
	public String synchronizeAccessesBlocking() throws InterruptedException, ExecutionException {
		try {
			return new SynchronizeAccessesTask(AppUtil.getContext(), (message) -> null).execute(new URL[]{ServerUrls.synchronizeUrl}).get();
		} catch (Throwable exc) {
			throw sneakyThrow(exc);
		}
	}

	public String getPersonalInfo() {
		try {
			return new GetPersonalInfoTask((message) -> {}).execute(new URL[]{ServerUrls.myProfileUrl}).get();
		} catch (Throwable exc) {
			throw sneakyThrow(exc);
		}
	}

	public String editPersonalInfo(User user) {
		try {
			return new EditPersonalInfoTask((message) -> {}, user).execute(new URL[]{ServerUrls.myProfileUrl}).get();
		} catch (Throwable exc) {
			throw sneakyThrow(exc);
		}
	}

	public String changePassword(String oldPassword, String newPassword) {
		try {
			return new ChangePasswordTask((message) -> {}, oldPassword, newPassword).execute(new URL[]{ServerUrls.changePasswordUrl}).get();
		} catch (Throwable exc) {
			throw sneakyThrow(exc);
		}
	}

	/**
	 * Unlike the other blocking calls, interruption or task failure is logged and yields
	 * RESULT_SET_TIME_FAILED instead of being rethrown. The resource id travels in the URL.
	 */
	public String setServerTime(String resourceId, ServerResultCallback callback) {
		String result = "RESULT_SET_TIME_FAILED";
		try {
			result = new SetTimeTask(callback::onResult).execute(
					new URL[]{ServerUrls.appendEncodedPath(ServerUrls.setTimeUrl, resourceId)}).get();

		} catch (InterruptedException | ExecutionException exc) {
			AppUtil.logError("AsyncServerCall", exc.getMessage(), exc);
		}

		return result;
	}

	/**
	 * callback::onResult adapts the String-returning ServerResultCallback to each task's void
	 * callback; the returned value is dropped.
	 */
	public void sendDeviceRecord(MaintenanceRecord record, ServerResultCallback callback) {
		new MaintenanceTask(callback::onResult, record).execute(new URL[]{ServerUrls.maintenanceUrl});
	}

	public void sendBlacklist(Criteria criteria, ServerResultCallback callback) {
		new BlackListDeliveryTask(callback::onResult, criteria).execute(new URL[]{ServerUrls.blackListDeliveredUrl});
	}

	public void sendDeviceInfo(Details details, ServerResultCallback callback) {
		new DeviceInfoTask(callback::onResult, details).execute(new URL[]{ServerUrls.deviceInfoUrl});
	}

	/**
	 * GETs the URL and gives the body of a 200 answer, else null, to the callback and the caller.
	 */
	public String sendRequest(String url, ServerResultCallback callback) {
		try {
			return new AsyncTask<URL, Void, String>() {
				@Override
				protected String doInBackground(URL... urls) {
					JSONObject response = new ServerConnection().sendRequest("GET", null, urls);
					return response == null ? null : response.optString(String.valueOf(HttpURLConnection.HTTP_OK), null);
				}

				@Override
				protected void onPostExecute(String result) {
					callback.onResult(result);
				}
			}.execute(new URL(url)).get();
		} catch (Throwable exc) {
			throw sneakyThrow(exc);
		}
	}

	/**
	 * The pin code's value is appended to the endpoint URL as an encoded path segment. Any
	 * endpoint name other than the two handled here sends nothing, and a null endpoint throws
	 * NullPointerException.
	 */
	public void reportPinDeliveryStatus(Options pinCode, String endpoint, ServerResultCallback callback) {
		if (endpoint.equals("PIN_DELIVERED_ENDPOINT")) {
			new PinCodeDeliveryTask(callback::onResult, pinCode).execute(
					new URL[]{ServerUrls.appendEncodedPath(ServerUrls.pinDeliveredUrl, pinCode.getValue())});
		} else if (endpoint.equals("PIN_DELIVERY_FAILED_ENDPOINT")) {
			new PinCodeDeliveryTask(callback::onResult, pinCode).execute(new URL[]{ServerUrls.appendEncodedPath(ServerUrls.pinFailedUrl, pinCode.getValue())});
		}
	}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
