/*
 * Fetches the user's profile from the server with a GET that has no body and saves it to the local
 * store. The 200 body is parsed as JSON and copied field by field into a new User, which is saved
 * before a success result is returned. 401 or 403 gives an expired-token result. Any other reply,
 * no reply or a parse error gives a failure, and the result goes to the callback and the log.
 */
package fi.oblenex.service.server.communication;

import android.os.AsyncTask;

import app.auth.logic.ServiceException;
import app.data.AppStore;
import app.data.User;

import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.common.ServiceModule;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class GetPersonalInfoTask extends AsyncTask<URL, Void, String> implements ServiceModule {
    private ResultCallback callback;
    private AppStore store;

    GetPersonalInfoTask(ResultCallback callback) {
        this.callback = callback;
        this.store = AppStore.getInstance(AppUtil.getContext());
    }

    @Override
    protected String doInBackground(URL... args) {
        try {
            ServerConnection serverConnection = new ServerConnection();
            JSONObject response = serverConnection.sendRequest("GET", null, args);

            if (null != response && response.has(String.valueOf(HttpURLConnection.HTTP_OK))) {
                // Each getString throws if its key is absent, so one missing field skips the whole
                // save and the task reports a failure.
                JSONObject json = new JSONObject(response.getString(String.valueOf(HttpURLConnection.HTTP_OK)));

                User user = new User();
                user.setFirstName(json.getString("firstName"));
                user.setLastName(json.getString("lastName"));
                user.setEmail(json.getString("email"));
                user.setStreetAddress(json.getString("streetAddress"));
                user.setCity(json.getString("city"));
                user.setZipcode(json.getString("zipCode"));
                user.setCountry(json.getString("country"));
                user.setPhoneNumber(json.getString("phoneNumber"));
                // These four setters receive role, roleName, accountId and accountName as they
                // stand.
                user.setMobile(json.getString("role"));
                user.setFax(json.getString("roleName"));
                user.setTitle(json.getString("accountId"));
                user.setDepartment(json.getString("accountName"));

                this.store.savePersonalData(user);

                return "RESULT_GET_PERSONAL_INFO_SUCCESSFUL";
            } else if (null != response && (response.has(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN)) || response.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED)))) {
                return "RESULT_AUTH_TOKEN_EXPIRED";
            }
        } catch (JSONException e) {
            AppUtil.logError("AsyncGetPersonalInfo", "ERROR_PERSONAL_INFO", e);
            // The wrapped exception is thrown and caught at once, so it is logged a second time
            // and never leaves this method.
            try {
                throw new ServiceException(e);
            } catch (ServiceException be) {
                AppUtil.logError("AsyncGetPersonalInfo", be.getMessage(), be);
            }
        }
        return "RESULT_GET_PERSONAL_INFO_FAILED";
    }

    @Override
    protected void onPostExecute(String result) {
        this.callback.onResult(result);
        AppUtil.log("AsyncGetPersonalInfo", result);
    }

    interface ResultCallback {
        void onResult(String result);
    }
}
