/*
 * Logs a user in by posting email and password, and hands the server's token reply or an error
 * code to the callback. A 200 body with a "token" key is returned whole as JSON text, and 401
 * gives a login failure. Everything else gives a communication error, including 403, a 200 without
 * a token and a parse error.
 */
package fi.oblenex.service.server.communication;

import android.os.AsyncTask;

import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.common.ServiceModule;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class LoginTask extends AsyncTask<URL, Void, String> implements ServiceModule {
    private ResultCallback callback;
    private String email;
    private String password;

    LoginTask(ResultCallback callback, String username, String password) {
        this.callback = callback;
        // The username argument is stored as the email.
        this.email = username;
        this.password = password;
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            // All whitespace is removed, not just at the ends: " a b@x " becomes "ab@x".
            String email = this.email.replaceAll("\\s", "");

            json.put("email", email);
            json.put("password", this.password);
        } catch (JSONException e) {
            AppUtil.logError("AsyncLogin", e.getMessage(), e);
        }

        return json;
    }

    @Override
    protected String doInBackground(URL... args) {
        try {
            ServerConnection serverConnection = new ServerConnection();
            JSONObject response = serverConnection.sendRequest("POST", this.toJson(), args);

            if (null != response && response.has(String.valueOf(HttpURLConnection.HTTP_OK))) {
                JSONObject jsonObject = new JSONObject(response.getString(String.valueOf(HttpURLConnection.HTTP_OK)));

                if (jsonObject.has("token")) {
                    return jsonObject.toString();
                }
            } else if (null != response && response.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
                return "RESULT_LOGIN_FAILED";
            }
        } catch (JSONException e) {
            AppUtil.logError("AsyncLogin", "ERROR_LOGIN", e);
        }
        return "RESULT_SERVER_COMMUNICATION_ERROR";
    }

    @Override
    protected void onPostExecute(String result) {
        // Unlike the other tasks, this one does not log the result.
        this.callback.onResult(result);
    }

    interface ResultCallback {
        void onResult(String result);
    }
}
