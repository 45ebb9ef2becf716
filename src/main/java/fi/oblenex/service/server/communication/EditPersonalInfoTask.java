/*
 * Sends the user's edited personal details to the server with a PUT and, once they are accepted,
 * writes the same details to the local store. The body holds names, address, phone number and
 * country but no email. A 200 reply updates the store and returns a success result, 401 or 403
 * returns an expired token, and any other reply, including none, returns a failure. The result
 * goes to the callback on the main thread and is logged.
 */
package fi.oblenex.service.server.communication;

import android.os.AsyncTask;

import app.data.AppStore;
import app.data.User;

import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.common.ServiceModule;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class EditPersonalInfoTask extends AsyncTask<URL, Void, String> implements ServiceModule {
    private AppStore store = AppStore.getInstance(AppUtil.getContext());
    private ResultCallback callback;
    private User personalInfo;

    EditPersonalInfoTask(ResultCallback callback, User personalInfo) {
        this.callback = callback;
        this.personalInfo = personalInfo;
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("firstName", this.personalInfo.getFirstName());
            json.put("lastName", this.personalInfo.getLastName());
            json.put("streetAddress", this.personalInfo.getStreetAddress());
            json.put("zipCode", this.personalInfo.getZipcode());
            json.put("city", this.personalInfo.getCity());
            json.put("country", this.personalInfo.getCountry());
            json.put("phoneNumber", this.personalInfo.getPhoneNumber());
        } catch (JSONException e) {
            AppUtil.logError("AsyncEditPersonalInfo", e.getMessage(), e);
        }

        return json;
    }

    @Override
    protected String doInBackground(URL... args) {
        // No response body is parsed here, so unlike the other tasks there is no JSONException to
        // catch.
        ServerConnection serverConnection = new ServerConnection();
        JSONObject response = serverConnection.sendRequest("PUT", this.toJson(), args);

        if (null != response && response.has(String.valueOf(HttpURLConnection.HTTP_OK))) {
            // The local copy changes only after the server accepts the edit, so it stays unchanged
            // when the request fails.
            this.store.updatePersonalData(this.personalInfo);

            return "RESULT_EDIT_PERSONAL_INFO_SUCCESSFUL";
        } else if (null != response && (response.has(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN)) || response.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED)))) {
            return "RESULT_AUTH_TOKEN_EXPIRED";
        } else {
            return "RESULT_EDIT_PERSONAL_INFO_FAILED";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        this.callback.onResult(result);
        AppUtil.log("AsyncEditPersonalInfo", result);
    }

    interface ResultCallback {
        void onResult(String result);
    }
}
