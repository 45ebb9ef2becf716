/*
 * Reports the delivery outcome of one pin code to the server in the background and maps the HTTP
 * outcome to a result string. The POST body carries the pin code's label as "maintenanceId". When
 * the server answers 200 or 410, the local pin code is deleted. The result string reaches the
 * callback on the main thread through onPostExecute.
 */
package fi.oblenex.service.server.communication;

import android.os.AsyncTask;

import app.data.AppStore;
import app.data.Options;

import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.common.ServiceModule;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class PinCodeDeliveryTask extends AsyncTask<URL, Void, String> implements ServiceModule {
	private Options pinCode;
	private PinCodeResultCallback callback;
	private AppStore database;

	/**
	 * The AppStore is fetched through AppUtil's stored context, so that context must be set before
	 * a task is built.
	 */
	PinCodeDeliveryTask(PinCodeResultCallback callback, Options pinCode) {
		database = AppStore.getInstance(AppUtil.getContext());
		this.pinCode = pinCode;
		this.callback = callback;
	}

	/**
	 * A null label yields an empty JSON object.
	 */
	private JSONObject buildPinCodeBody() {
		JSONObject body = new JSONObject();
		try {
			if (pinCode.getLabel() != null) {
				body.put("maintenanceId", pinCode.getLabel());
			}

		} catch (JSONException exc) {
			AppUtil.logError("AsyncPinCodeDeliveryStatus", exc.getMessage(), exc);
		}

		return body;
	}

	@Override
	protected String doInBackground(URL... urls) {
		ServerConnection serverConnection = new ServerConnection();
		JSONObject response = serverConnection.sendRequest("POST", buildPinCodeBody(), urls);

		// The response maps status codes as strings, such as "200", to bodies. A 410 counts as
		// success, like 200, so the pin code is removed locally in both cases, keyed by its value
		// and label.
		if (response != null && (response.has(String.valueOf(HttpsURLConnection.HTTP_OK))
				|| response.has(String.valueOf(HttpsURLConnection.HTTP_GONE)))) {
			database.deletePinCode(pinCode.getValue(), pinCode.getLabel());
			return "RESULT_PIN_CODE_DELIVERY_SUCCESSFUL";
		} else if (response != null && (response.has(String.valueOf(HttpsURLConnection.HTTP_FORBIDDEN))
				|| response.has(String.valueOf(HttpsURLConnection.HTTP_UNAUTHORIZED)))) {
			return "RESULT_AUTH_TOKEN_EXPIRED";
		}

		// A null response or any other status leaves the pin code stored.
		return "RESULT_PIN_CODE_DELIVERY_FAILED";
	}

	@Override
	protected void onPostExecute(String message) {
		callback.onResult(message);
		AppUtil.log("AsyncPinCodeDeliveryStatus", message);
	}

	interface PinCodeResultCallback {
		void onResult(String message);
	}
}
