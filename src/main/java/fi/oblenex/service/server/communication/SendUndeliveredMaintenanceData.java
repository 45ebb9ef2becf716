/*
 * Broadcast receiver that, when a network is connected, resubmits locally stored items for each
 * user resource through ServiceLogic. It covers maintenance records, blacklists, device infos, and
 * delivered and failed pin codes. Each submission is posted to a Handler with a delay, so the
 * calls are staggered rather than fired at once. Every `new Handler()` binds to the calling
 * thread's Looper, so these methods must run on a thread that has one. onReceive runs on the main
 * thread, and SynchronizeAccessesTask posts its calls to the main Looper.
 */
package fi.oblenex.service.server.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import app.auth.logic.ServiceLogic;

import app.data.AppStore;
import app.data.MaintenanceRecord;
import app.data.Criteria;
import app.data.Details;
import app.data.Options;
import app.data.Resource;

import fi.oblenex.service.common.AppUtil;

import java.util.List;

public class SendUndeliveredMaintenanceData extends BroadcastReceiver {

    /**
     * For each resource, only the first record whose status is "NOT_DELIVERED" is handled; the
     * break stops the scan. For records [delivered, not, not], only the second one is sent during
     * this call. The record is saved as "SCHEDULED_TO_SEND_TO_SERVER" with "NO_STATUS_CODE" before
     * its submit, which runs one second later.
     */
    public void resendUndeliveredAccesses() {
        AppStore database = AppStore.getInstance(AppUtil.getContext());
        List<Resource> userResources = database.getUserResources();

        // getUserResources must not return null, because size() is called on the result directly.
        if (userResources.size() > 0) {
            for (int i = 0; i < userResources.size(); i++) {
                List<MaintenanceRecord> maintenanceData = database.getMaintenanceData(userResources.get(i).getResourceIdString());
                if (maintenanceData != null && maintenanceData.size() > 0) {
                    for (MaintenanceRecord tempMaintenance : maintenanceData) {
                        Handler handler = new Handler();
                        if (tempMaintenance.getDeliveryStatus().equals("NOT_DELIVERED")) {
                            database.saveMaintenanceData(tempMaintenance, "SCHEDULED_TO_SEND_TO_SERVER", "NO_STATUS_CODE");
                            handler.postDelayed(() -> {
                                ServiceLogic.submitDeviceRecord(tempMaintenance);
                            }, 1000);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports each stored failed pin code to the failed endpoint. The delay is 2000 + id * 5000
     * ms, giving 2 s, 7 s and 12 s for three pins. id restarts at 0 for each resource, so the
     * first pins of different resources fire together.
     */
    public void resendFailedPinDeliveries() {
        AppStore database = AppStore.getInstance(AppUtil.getContext());
        List<Resource> userResources = database.getUserResources();
        if (userResources.size() > 0) {
            for (int i = 0; i < userResources.size(); i++) {
                List<Options> options = database.getFailedPinCodes(userResources.get(i).getResourceIdString());
                if (options != null && options.size() > 0) {
                    int id = 0;
                    for (Options pinCode : options) {
                        Handler handler = new Handler();
                        handler.postDelayed(() -> {
                            ServiceLogic.submitDeliveryReport(pinCode, "PIN_DELIVERY_FAILED_ENDPOINT");

                        }, 2000 + (id * 5000)); // delay added for each pincode
                        id++;
                    }
                }
            }
        }
    }

    /**
     * Resends each stored delivered pin code to the delivered endpoint. The delay starts at 1 s
     * and grows 5 s per pin (1 s, 6 s, 11 s), counted per resource.
     */
    public void resendDeliveredPinStatuses() {
        AppStore database = AppStore.getInstance(AppUtil.getContext());
        List<Resource> userResources = database.getUserResources();

        if (userResources.size() > 0) {
            for (int i = 0; i < userResources.size(); i++) {
                List<Options> options = database.getDeliveredPinCodes(userResources.get(i).getResourceIdString());
                if (options != null && options.size() > 0) {
                    int id = 0;
                    for (Options pinCode : options) {
                        Handler handler = new Handler();
                        handler.postDelayed(() -> {
                            ServiceLogic.submitDeliveryReport(pinCode, "PIN_DELIVERED_ENDPOINT");

                        }, 1000 + (id * 5000)); // delay added for each pincode
                        id++;
                    }
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The calls only post delayed work. Submissions therefore run in the order of their
        // delays, not the order of these calls.
        if (isNetworkConnected(context)) {
            resendUndeliveredAccesses();
            resendUndeliveredBlacklists();
            resendUndeliveredDeviceInfos();
            resendDeliveredPinStatuses();
            resendFailedPinDeliveries();
        }
    }

    /**
     * Each Criteria returned for a resource is submitted again. Delays are 1 s, 5 s, 9 s and so
     * on, counted per resource.
     */
    public void resendUndeliveredBlacklists() {
        AppStore database = AppStore.getInstance(AppUtil.getContext());
        List<Resource> userResources = database.getUserResources();

        if (userResources.size() > 0) {
            for (int i = 0; i < userResources.size(); i++) {
                List<Criteria> blacklists = database.getDeliveredBlackList(userResources.get(i).getResourceIdString());
                if (blacklists != null && blacklists.size() > 0) {
                    int id = 0;
                    for (Criteria blacklist : blacklists) {
                        Handler handler = new Handler();
                        handler.postDelayed(() -> {
                            ServiceLogic.submitBlacklist(blacklist);
                        }, 1000 + (id * 4000));
                        id++;
                    }
                }
            }
        }
    }

    /**
     * Each stored device info is submitted. Delays are 1 s, 7 s, 13 s and so on, counted per
     * resource.
     */
    public void resendUndeliveredDeviceInfos() {
        AppStore database = AppStore.getInstance(AppUtil.getContext());
        List<Resource> userResources = database.getUserResources();

        if (userResources.size() > 0) {
            for (int i = 0; i < userResources.size(); i++) {
                List<Details> deviceInfos = database.getDeviceInfos(userResources.get(i).getResourceIdString());
                if (deviceInfos != null && deviceInfos.size() > 0) {
                    int id = 0;
                    for (Details deviceInfo : deviceInfos) {
                        Handler handler = new Handler();
                        handler.postDelayed(() -> ServiceLogic.submitDeviceInfo(deviceInfo), 1000 + (id * 6000));
                        id++;
                    }
                }
            }
        }
    }

    /**
     * False when there is no active network, or when it exists but is not connected.
     */
    public boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
