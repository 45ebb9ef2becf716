/*
 * Sends one stored blacklist entry to the server in the background and reports the outcome as a
 * result string. The entry's value and label are posted as resourceId and snapshotVersion to the
 * URL given to execute. The response is checked for a key equal to a status code's text, such as
 * "200". On 200 the entry is removed from the local store, 401 or 403 is reported as an expired
 * token, and anything else, including no response, as a failed delivery.
 */
package fi.oblenex.service.server.communication;

import android.os.AsyncTask;

import app.data.AppStore;
import app.data.Criteria;

import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.common.ServiceModule;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class BlackListDeliveryTask extends AsyncTask<URL, Void, String> implements ServiceModule {
    private AppStore store = AppStore.getInstance(AppUtil.getContext());
    private ResultCallback callback;
    private Criteria blackListEntry;

    BlackListDeliveryTask(ResultCallback callback, Criteria blackListEntry) {
        this.callback = callback;
        this.blackListEntry = blackListEntry;
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("resourceId", blackListEntry.getValue());
            json.put("snapshotVersion", blackListEntry.getLabel());
        } catch (JSONException e) {
            AppUtil.logError("AsyncBlackListDeliveryStatus", e.getMessage(), e);
        }

        return json;
    }

    @Override
    protected String doInBackground(URL... args) {
        ServerConnection serverConnection = new ServerConnection();
        JSONObject response = serverConnection.sendRequest("POST", this.toJson(), args);

        /*
         * Manage response
         * */
        if (null != response && response.has(String.valueOf(HttpURLConnection.HTTP_OK))) {
            // The entry is deleted only after a 200, so it stays stored whenever delivery fails.
            this.store.deleteBlackListItem(this.blackListEntry.getValue(), this.blackListEntry.getLabel());

            return "RESULT_BLACK_LIST_DELIVERY_SUCCESSFUL";
        } else if (null != response && (response.has(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN)) || response.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED)))) {
            return "RESULT_AUTH_TOKEN_EXPIRED";
        }

        return "RESULT_BLACK_LIST_DELIVERY_FAILED";
    }

    @Override
    protected void onPostExecute(String result) {
        // The result reaches the callback on the main thread and is then logged.
        this.callback.onResult(result);
        AppUtil.log("AsyncBlackListDeliveryStatus", result);
    }

    interface ResultCallback {
        void onResult(String result);
    }
}
