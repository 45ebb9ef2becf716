/*
 * POSTs a set-time request for one resource, whose id is already in the URL, and turns the answer
 * into a string for the callback and for ServerClient.setServerTime.
 */
package fi.oblenex.service.server.communication;

import android.os.AsyncTask;

import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.common.ServiceModule;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SetTimeTask extends AsyncTask<URL, Void, String> implements ServiceModule {
	private SetTimeResultCallback callback;

	SetTimeTask(SetTimeResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected String doInBackground(URL... urls) {
		try {
			ServerConnection serverConnection = new ServerConnection();
			// POST with no body; the resource id is already part of the URL.
			JSONObject response = serverConnection.sendRequest("POST", null, urls);
			// On 200, the value of "setTime" is returned. A body without that field throws
			// JSONException and yields the failure result.
			if (response != null && response.has(String.valueOf(HttpsURLConnection.HTTP_OK))) {
				JSONObject result = new JSONObject(response.getString(String.valueOf(HttpsURLConnection.HTTP_OK)));
				AppUtil.log("set time", result.toString());
				return result.getString("setTime");

			} else if (response != null && response.has(String.valueOf(HttpsURLConnection.HTTP_NOT_FOUND))) {
				// On 404, the body is parsed and re-serialized, so the caller receives normalized
				// JSON text. A body that is not JSON yields the failure result.
				return String.valueOf(new JSONObject(response.getString(String.valueOf(HttpsURLConnection.HTTP_NOT_FOUND))));
			} else if (response != null && (response.has(String.valueOf(HttpsURLConnection.HTTP_FORBIDDEN))
					|| response.has(String.valueOf(HttpsURLConnection.HTTP_UNAUTHORIZED)))) {
				return "RESULT_AUTH_TOKEN_EXPIRED";
			}
		} catch (JSONException exc) {
			AppUtil.logError("AsyncSetTime", "ERROR_SET_TIME", exc);
		}
		return "RESULT_SET_TIME_FAILED";
	}

	@Override
	protected void onPostExecute(String message) {
		// The callback runs before the log line, on the main thread.
		callback.onResult(message);
		AppUtil.log("AsyncSetTime", message);
	}

	interface SetTimeResultCallback {
		void onResult(String message);
	}
}
