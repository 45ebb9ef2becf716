/*
 * Receives the outcome of an access request started from one list row and shows it on that row's
 * result icon, status text and signal icon. Each outcome branch restarts the visible home screen's
 * background scan. Each then posts a 4000 ms reset on the adapter's handler that clears the
 * adapter-wide opening flag, hides the status text and sets a resting icon. Until that reset runs,
 * openResource refuses new taps. When several resources match, the first one in the list is chosen
 * without asking the user.
 */
package fi.oblenex.bitwardskeyapp.resourcelist;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.res.OblenexService;
import app.res.Resource;
import app.auth.logic.ServiceLogic;

import fi.oblenex.bitwardskeyapp.HomeActivity;
import fi.oblenex.service.common.AppUtil;
import fi.stanley.stanleyapp.R;

import java.util.List;

class ResourceAccessCallback implements OblenexService.OpenCallback {

    /**
     * Views of the row whose tap started the request; the adapter supplies the context for toasts
     * and the handler for the delayed resets.
     */
    final ImageView icon;
    final TextView statusText;
    final ImageView signalIcon;
    final ResourceListAdapter adapter;

    ResourceAccessCallback(ResourceListAdapter resourceListAdapter, ImageView openedIcon, TextView statusView, ImageView rssiIcon) {
        this.adapter = resourceListAdapter;
        this.icon = openedIcon;
        this.statusText = statusView;
        this.signalIcon = rssiIcon;
    }

    @Override
    public void onMultipleResourcesFound(List<Resource> list, OblenexService.ResourceSelector callback) {
        // Chooses element 0 and hands it back through the selector so the request goes on; the
        // toast tells the user that a choice was made for them.
        Toast.makeText(adapter.context, adapter.context.getString(R.string.found_resources_autoselecting_one), Toast.LENGTH_SHORT).show();
        AppUtil.log("ResourceListAdapter", "Found multiple resources, selecting first from the list: " + list.get(0));
        callback.select(list.get(0));
    }

    @Override
    public void onResourceNotFound(Resource resource) {
        AppUtil.log("ResourceListAdapter", "Resource not found!");

        icon.setImageResource(R.drawable.resource_access_denied);
        statusText.setText(R.string.resource_not_found);
        signalIcon.setImageResource(R.drawable.ble_no_signal);


        icon.setImageResource(R.drawable.resource_out_of_range);

        if (HomeActivity.visibleInstance != null) {
            HomeActivity.visibleInstance.startBackgroundScan();
        }

        // After 4000 ms a not-found row rests on the out-of-range icon, while granted and denied
        // rows rest on the in-range icon.
        adapter.handler.postDelayed(() -> {
            ResourceListAdapter.opening = false;
            icon.setImageResource(R.drawable.resource_out_of_range);
            statusText.setVisibility(View.GONE);
        }, 4000);

    }

    @Override
    public  void onAccessGranted(Resource resource) {
        AppUtil.log("ResourceListAdapter", "Access granted! [" + resource.getMacAddress() + "]");
        icon.setImageResource(R.drawable.resource_access_granted);

        // A soft-token resource shows "identified" if still valid now, otherwise the expired-ID
        // message. Any other shows access granted.
        if (resource.isSoftToken() == true) {
            if (resource.isValidNow()) {
                statusText.setText(R.string.identified);
            } else {
                statusText.setText(R.string.your_mobile_id_has_expired);
            }
        } else {
            statusText.setText(R.string.access_granted);
        }


        if (HomeActivity.visibleInstance != null) {
            HomeActivity.visibleInstance.startBackgroundScan();
        }

        // Clearing opening here is what lets the next tap through; until then openResource answers
        // with the opening-in-progress toast.
        adapter.handler.postDelayed(() -> {
            ResourceListAdapter.opening = false;
            icon.setImageResource(R.drawable.resource_in_range);
            statusText.setVisibility(View.GONE);
        }, 4000);
    }

    @Override
    public  void onAccessDenied(Resource resource, int reasonCode) {
        AppUtil.log("ResourceListAdapter", "Access denied " + resource.getDescription() + "  reason code: " + reasonCode);
        icon.setImageResource(R.drawable.resource_access_denied);

        // A soft-token resource reports unidentified rather than access denied.
        if (resource.isSoftToken() == true) {
            statusText.setText(R.string.unidentified);
        } else {
            statusText.setText(R.string.access_denied);
        }

        if (HomeActivity.visibleInstance != null) {
            HomeActivity.visibleInstance.startBackgroundScan();
        }

        adapter.handler.postDelayed(() -> {
            ResourceListAdapter.opening = false;
            icon.setImageResource(R.drawable.resource_in_range);
            statusText.setVisibility(View.GONE);
        }, 4000);
    }

    @Override
    public  void onError(Resource resource, int reasonCode) {
        AppUtil.log("ResourceListAdapter", "Error occured, code:  " + reasonCode);
        icon.setImageResource(R.drawable.resource_access_denied);

        // The message for the error code is shown first; for code -12 it is then overwritten by
        // the not-found text, and the signal icon drops to no signal.
        statusText.setText(ServiceLogic.getErrorMessage(reasonCode));

        if (reasonCode == -12) {
            statusText.setText(R.string.resource_not_found);
            signalIcon.setImageResource(R.drawable.ble_no_signal);
        }

        if (HomeActivity.visibleInstance != null) {
            HomeActivity.visibleInstance.startBackgroundScan();
        }

        // Like not-found, an error ends on the out-of-range icon rather than the in-range one.
        adapter.handler.postDelayed(() -> {
            ResourceListAdapter.opening = false;
            icon.setImageResource(R.drawable.resource_out_of_range);
            statusText.setVisibility(View.GONE);
        }, 4000);
    }
}
