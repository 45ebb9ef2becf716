/*
 * Posts a device's details to the server and, when the server accepts them, records the device
 * locally as delivered. The request carries the resource id in hex form with the serial number,
 * firmware, build hash and MAC address. On 200 the store gets a copy of those five fields marked
 * "DELIVERED", and the server's JSON body is passed to the callback as the result. 401 or 403
 * gives an expired-token result, and every other outcome gives a failure.
 */
package fi.oblenex.service.server.communication;

import android.os.AsyncTask;

import app.data.AppStore;
import app.data.Details;

import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.common.ServiceModule;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoTask extends AsyncTask<URL, Void, String> implements ServiceModule {
    private AppStore store = AppStore.getInstance(AppUtil.getContext());
    private ResultCallback callback;
    private Details deviceInfo;

    DeviceInfoTask(ResultCallback callback, Details deviceInfo) {
        this.callback = callback;
        this.deviceInfo = deviceInfo;
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            // Only the outgoing resourceId is formatted; the stored copy keeps getResourceId()
            // unformatted.
            json.put("resourceId", AppUtil.base64ToHex(this.deviceInfo.getResourceId()));
            json.put("serialNumber", this.deviceInfo.getSerialNumber());
            json.put("firmwareInfo", this.deviceInfo.getFirmwareInfo());
            json.put("buildHash", this.deviceInfo.getBuildHash());
            json.put("macAddress", this.deviceInfo.getMacAddress());
        } catch (JSONException e) {
            AppUtil.logError("AsyncDeviceInfo", e.getMessage(), e);
        }
        return json;
    }

    @Override
    protected String doInBackground(URL... args) {
        try {
            ServerConnection serverConnection = new ServerConnection();
            JSONObject response = serverConnection.sendRequest("POST", this.toJson(), args);

            if (null != response && response.has(String.valueOf(HttpURLConnection.HTTP_OK))) {
                // A fresh Details holding only these five fields is stored, so nothing else in the
                // caller's object reaches the store.
                Details deliveredInfo = new Details();
                deliveredInfo.setResourceId(this.deviceInfo.getResourceId());
                deliveredInfo.setSerialNumber(this.deviceInfo.getSerialNumber());
                deliveredInfo.setMacAddress(this.deviceInfo.getMacAddress());
                deliveredInfo.setFirmwareInfo(this.deviceInfo.getFirmwareInfo());
                deliveredInfo.setBuildHash(this.deviceInfo.getBuildHash());

                // The save happens before the body is parsed, so a body that is not valid JSON
                // still leaves the device marked delivered while the result is a failure.
                this.store.saveDeviceInfo(deliveredInfo, "DELIVERED");

                JSONObject jsonObject = new JSONObject(response.getString(String.valueOf(HttpURLConnection.HTTP_OK)));

                // On success the result is JSON text rather than a RESULT_ constant, so the
                // callback has to tell the two kinds apart.
                return String.valueOf(jsonObject);
            } else if (null != response && (response.has(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN)) || response.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED)))) {
                return "RESULT_AUTH_TOKEN_EXPIRED";
            }
        } catch (JSONException e) {
            AppUtil.logError("AsyncDeviceInfo", "ERROR_DEVICE_INFO", e);
        }

        return "RESULT_DEVICE_INFO_FAILED";
    }

    @Override
    protected void onPostExecute(String result) {
        this.callback.onResult(result);

        AppUtil.log("AsyncDeviceInfo", result);
    }

    interface ResultCallback {
        void onResult(String result);
    }
}
