/*
 * Delivers the stored maintenance records of one resource to the server as a single report and
 * updates their delivery status from the reply. The constructor loads the records for the bundle's
 * resource id. The request body merges their event logs and takes the serial number, battery and
 * resource id fields from the last record. After the POST the same list is saved back as
 * delivered, as not delivered with 404, or as not delivered with no response code, depending on
 * the reply.
 */
package fi.oblenex.service.server.communication;

import android.os.AsyncTask;

import app.data.MaintenanceRecord;
import app.data.AppStore;

import fi.oblenex.service.common.Preferences;
import fi.oblenex.service.common.ServiceModule;
import fi.oblenex.service.common.AppUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaintenanceTask extends AsyncTask<URL, Void, String> implements ServiceModule {
    private AppStore store = AppStore.getInstance(AppUtil.getContext());
    private ResultCallback callback;
    private List<MaintenanceRecord> logEntries;
    private String resourceId;
    private String serialNumber;

    MaintenanceTask(ResultCallback callback, MaintenanceRecord maintenanceBundle) {
        this.resourceId = maintenanceBundle.getResourceId();
        this.callback = callback;
        this.serialNumber = maintenanceBundle.getSerialNumber();
        // The list read here is the one that is both sent and saved again later, so status updates
        // apply exactly to the records in this report.
        this.logEntries = store.getMaintenanceData(this.resourceId);
    }

    /**
     * Each entry's event log is a bracketed comma list. Brackets are stripped, "null" items dropped,
     * and duplicates removed across all entries. For example "[x,y]" and "[y,null,z]" give logs
     * ["x","y","z"]. Items are not trimmed, so " y" and "y" count as different. With no log
     * entries the result is "{}".
     */
    private JSONObject toJson() {
        JSONObject masterJson = new JSONObject();
        JSONArray jsonLogArray = new JSONArray();
        List<String> duplicateArray = new ArrayList<>();

        try {
            for (int h = 0; h < this.logEntries.size(); h++) {
                String data = this.logEntries.get(h).getEventLog();
                String[] logArray = data.replaceAll("[\\[\\]]", "").split(",");
                int i = 0;

                while (i < logArray.length) {

                    if(!logArray[i].equals("null") && !duplicateArray.contains(logArray[i])) {
                        jsonLogArray.put(logArray[i]);
                        duplicateArray.add(logArray[i]);
                    }
                    i++;
                }
                //if there are no logs
                if (jsonLogArray.length() == 0) {
                    masterJson.put("logs", new JSONArray());
                    //add extra fields in the last round only
                    if (h == this.logEntries.size()-1) {
                            masterJson.put("serialNumber", this.serialNumber);

                            if (null != this.logEntries.get(h).getBatteryLevel()) {
                                // In this branch batteryLevel is text when present and the number
                                // 0 when absent. alarm is true only when batteryAlarm is set, otherwise
                                // the key is omitted.
                                masterJson.put("batteryLevel", "" + this.logEntries.get(h).getBatteryLevel());
                            } else {
                                masterJson.put("batteryLevel", 0);
                            }
                            if ( null != this.logEntries.get(h).getBatteryAlarm() ) {
                                masterJson.put("alarm", true);
                            }
                            // The resource id is sent here as upper-case hex, while the device
                            // info request sends it without a case change.
                            masterJson.put("resourceId", AppUtil.base64ToHex(this.resourceId).toUpperCase());
                        }
                } else {
                    masterJson.put("logs", jsonLogArray);
                    //add extra fields in the last round only
                    if (h == this.logEntries.size()-1) {
                        masterJson.put("serialNumber", this.serialNumber);

                        // Here both values are written as text through string concatenation, so a
                        // missing value is sent as the text "null".
                        masterJson.put("batteryLevel", "" + this.logEntries.get(h).getBatteryLevel());
                        masterJson.put("alarm", "" + this.logEntries.get(h).getBatteryAlarm());
                        masterJson.put("resourceId", AppUtil.base64ToHex(this.resourceId).toUpperCase());

                    }
                }
            }
        } catch (JSONException e) {
            AppUtil.logError("AsyncMaintenance", e.getMessage(), e);
        }

        return masterJson;
    }

    @Override
    protected String doInBackground(URL... args) {
        ServerConnection serverConnection = new ServerConnection();
        JSONObject response = serverConnection.sendRequest("POST", this.toJson(), args);

        /*
         * Manage response
         * */
        if (null != response && response.has(String.valueOf(HttpURLConnection.HTTP_OK))) {

            for (MaintenanceRecord logEntry : this.logEntries) {
                // Each record is marked delivered with code 200 before all maintenance data of the
                // resource is deleted.
                this.store.saveMaintenanceData(logEntry, "DELIVERED", String.valueOf(HttpURLConnection.HTTP_OK));
            }

            this.store.deleteMaintenanceData(this.resourceId);

            // On success the result is the whole response object as text.
            return String.valueOf(response);

        } else if (null != response && (response.has(String.valueOf(HttpURLConnection.HTTP_GONE)) || response.has(String.valueOf(HttpURLConnection.HTTP_NOT_FOUND)))) {
            int cnt = 0;

            if (Preferences.getInstance().getBoolean("diagnostic.enabled")) {
                // The diagnostic report is sent only when the "diagnostic.enabled" preference is
                // set, and only once per reply, not once per record.
                app.diagnostics.DiagnosticReporter.report("MAINTENANCE_ERROR_1_INVALID_SERIAL_NUMBER", true);
            }

            for (MaintenanceRecord logEntry : this.logEntries) {
                // Every error response must be non-null.
                String errorResponse = logEntry.getErrorResponse();
                // The count uses each record's error response as it was when the list was loaded,
                // before this run's status is saved below.
                if (errorResponse.equals(String.valueOf(HttpURLConnection.HTTP_NOT_FOUND)) || errorResponse.equals(String.valueOf(HttpURLConnection.HTTP_GONE))) {
                    cnt++;
                }
                // Counts the 404 and 410 error responses. The status is set while exactly four
                // have been counted, e.g. 404, 200, 410, 404, 404 set it at the fifth entry.
                if (cnt == 4) {
                    // The deletion can run for several records in a row: with 404, 404, 404, 404,
                    // 200 the count stays at four, so it runs at the fourth and the fifth record.
                    this.store.deleteMaintenanceByErrorResponse(this.resourceId, String.valueOf(HttpURLConnection.HTTP_NOT_FOUND));
                }
                // Every record is saved with code 404 here, even when the reply was 410.
                this.store.saveMaintenanceData(logEntry, "NOT_DELIVERED", String.valueOf(HttpURLConnection.HTTP_NOT_FOUND));
            }

            return String.valueOf(response);
        } else if (null != response && (response.has(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN)) || response.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED)))) {
            for (MaintenanceRecord logEntry : this.logEntries) {
                // Records are kept as not delivered, with "NO_RESPONSE_CODE" in place of a status
                // code.
                this.store.saveMaintenanceData(logEntry, "NOT_DELIVERED", "NO_RESPONSE_CODE");
            }

            return "RESULT_AUTH_TOKEN_EXPIRED";

        } else {
            // This branch is also reached when there is no response at all.
            for (MaintenanceRecord logEntry : this.logEntries) {
                this.store.saveMaintenanceData(logEntry, "NOT_DELIVERED", "NO_RESPONSE_CODE");
            }
           return "RESULT_MAINTENENCE_FAILED";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        this.callback.onResult(result);

        AppUtil.log("AsyncMaintenance", result);
    }

    interface ResultCallback {
        void onResult(String result);
    }
}
