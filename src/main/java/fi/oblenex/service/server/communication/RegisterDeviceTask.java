/*
 * Registers this device with the server by POSTing its public key, an optional attestation, device
 * identifiers and push details, then returns the server's "payload" or a result string. Every
 * value is sent with all whitespace removed. The task runs through AsyncTask: the request happens
 * off the main thread, and onPostExecute hands the string to the callback.
 * ServerClient.registerDevice waits on the task and returns the same string.
 */
package fi.oblenex.service.server.communication;

import android.os.AsyncTask;

import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.common.ServiceModule;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class RegisterDeviceTask extends AsyncTask<URL, Void, String> implements ServiceModule {
	private RegisterDeviceResultCallback callback;
	private String publicKey, attestation, manufacturer, model, osVersion,
			pushPlatform, pushToken;
	private String imei;

	RegisterDeviceTask(RegisterDeviceResultCallback callback, String publicKey, String attestation, String imei, String manufacturer, String model,
	                   String osVersion, String pushPlatform, String pushToken) {
		this.callback = callback;
		this.publicKey = publicKey;
		this.imei = imei;
		this.manufacturer = manufacturer;
		this.attestation = attestation;
		this.model = model;
		this.osVersion = osVersion;
		this.pushPlatform = pushPlatform;
		this.pushToken = pushToken;
	}

	/**
	 * Every field except attestation must be non-null. Calling replaceAll on null throws
	 * NullPointerException, which the JSONException handler does not catch. The attestation, when
	 * present, is nested as {"deviceKeyAttestationChain": {"attestation": ...}}.
	 */
	private JSONObject buildRegistrationBody() {
		JSONObject body = new JSONObject();
		try {
			// Whitespace inside values is removed too, so "AB CD\nEF" is sent as "ABCDEF".
			body.put("publickey", publicKey.replaceAll("\\s", ""));

			if (attestation != null) {
				JSONObject deviceKeyAttestationChain = new JSONObject();
				deviceKeyAttestationChain.put("attestation", attestation.replaceAll("\\s", ""));
				body.put("deviceKeyAttestationChain", deviceKeyAttestationChain);
			}

			body.put("imei", imei.replaceAll("\\s", ""));
			body.put("manufacturer", manufacturer.replaceAll("\\s", ""));
			body.put("model", model.replaceAll("\\s", ""));
			body.put("osversion", osVersion.replaceAll("\\s", ""));
			body.put("pushPlatform", pushPlatform.replaceAll("\\s", ""));
			body.put("pushToken", pushToken.replaceAll("\\s", ""));

		} catch (JSONException exc) {
			AppUtil.logError("AsyncRegisterDevice", exc.getMessage(), exc);
		}

		return body;
	}

	@Override
	protected String doInBackground(URL... urls) {
		try {
			ServerConnection serverConnection = new ServerConnection();
			JSONObject response = serverConnection.sendRequest("POST", buildRegistrationBody(), urls);
			// The 200 entry holds the response body as a JSON string, which is parsed again to
			// read "payload". A 200 without "payload" falls through to the failure result.
			if (response != null && response.has(String.valueOf(HttpsURLConnection.HTTP_OK))) {
				JSONObject result = new JSONObject(response.getString(String.valueOf(HttpsURLConnection.HTTP_OK)));
				if (result.has("payload")) {
					return result.getString("payload");
				}
			} else if (response != null && (response.has(String.valueOf(HttpsURLConnection.HTTP_FORBIDDEN))
					|| response.has(String.valueOf(HttpsURLConnection.HTTP_UNAUTHORIZED)))) {
				// Both 401 and 403 are reported as an expired auth token.
				return "RESULT_AUTH_TOKEN_EXPIRED";
			}

		} catch (JSONException exc) {
			AppUtil.logError("AsyncRegisterDevice", "ERROR_REGISTER_DEVICE", exc);
		}

		// Reached on a null response, any other status, a 200 without payload, or malformed JSON.
		return "RESULT_REGISTER_DEVICE_FAILED";
	}

	@Override
	protected void onPostExecute(String message) {
		callback.onResult(message);
	}

	interface RegisterDeviceResultCallback {
		void onResult(String message);
	}
}
