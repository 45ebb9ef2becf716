/*
 * Posts a password change for the stored user's email and maps the server's reply to a result
 * string for the callback. The email is read from the store when the task is built, and the old
 * and new passwords come from the caller. On 200 the saved auth token for that email is cleared,
 * and 401 or 403 means an expired token. A 400 is told apart by the message the server sends back.
 * Every other outcome, including JSON parse errors, ends as a failed change.
 */
package fi.oblenex.service.server.communication;

import android.os.AsyncTask;

import app.data.AppStore;

import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.common.ServiceModule;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordTask extends AsyncTask<URL, Void, String> implements ServiceModule {
    private ResultCallback callback;
    private String email;
    private String oldPassword;
    private String newPassword;

    ChangePasswordTask(ResultCallback callback, String oldPassword, String newPassword) {
        AppStore store = AppStore.getInstance(AppUtil.getContext());
        this.callback = callback;
        // The email is read once here, so the request uses the email stored when the task was
        // built, not when it runs.
        this.email = store.getUserEmail();
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("email", this.email);
            json.put("oldPassword", this.oldPassword);
            json.put("newPassword", this.newPassword);
        } catch (JSONException e) {
            AppUtil.logError("AsyncChangePassword", e.getMessage(), e);
        }

        return json;
    }

    @Override
    protected String doInBackground(URL... args) {
        try {
            ServerConnection serverConnection = new ServerConnection();
            JSONObject response = serverConnection.sendRequest("POST", this.toJson(), args);

            if (null != response && response.has(String.valueOf(HttpURLConnection.HTTP_OK))) {
                // Saving null as the token for the current user's email clears it.
                AppStore.getInstance(AppUtil.getContext()).saveAuthToken(AppStore.getInstance(AppUtil.getContext()).getUserEmail(), null);

                return "RESULT_CHANGE_PASSWORD_SUCCESSFUL";
            } else if (null != response && response.has(String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST))) {
                // The value under "400" is itself JSON text; a missing "exception" key throws
                // JSONException, and the result becomes a failure.
                JSONObject jsonObject = new JSONObject(response.getString(String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST)));

                String error = jsonObject.getString("exception");
                // Prefix matching lets the server add details after these fixed messages; any
                // other 400 message falls through to the failure result.
                if (error.startsWith("Given password is not strong enough.")) {
                    return "RESULT_CHANGE_PASSWORD_MUST_CONTAIN_8_TO_16_CHARS_AND_1_UPER_CHAR_1_LOWER_CHAR";
                } else if (error.startsWith("Old password does not match.")){
                    return "RESULT_CHANGE_PASSWORD_OLD_PASSWORD_DOES_NOT_MATCH";
                }
            } else if (null != response && (response.has(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN)) || response.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED)))) {
                return "RESULT_AUTH_TOKEN_EXPIRED";
            }
        } catch (JSONException e) {
            AppUtil.logError("AsyncChangePassword", "ERROR_CHANGE_PASSWORD", e);
        }

        return "RESULT_CHANGE_PASSWORD_FAILED";
    }

    @Override
    protected void onPostExecute(String result) {
        this.callback.onResult(result);
        AppUtil.log("AsyncChangePassword", result);
    }

    interface ResultCallback {
        void onResult(String result);
    }
}
