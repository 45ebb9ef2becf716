/*
 * Feeds the resource list: a header item becomes a section row showing title and distance, and any
 * other item becomes a resource row showing name, signal bars, range state and an info button. A
 * tap on a row's wrapper goes through ResourceClickListener to openResource, which checks
 * Bluetooth, range, the shared opening flag and the resource's validity. If all pass, it asks the
 * session manager for access with a ResourceAccessCallback bound to that row's views. The static
 * opening flag and the handler are shared with that callback, which clears the flag 4000 ms after
 * any outcome. getView reads the flag so that a redraw does not overwrite a row's status icon
 * mid-request.
 */
package fi.oblenex.bitwardskeyapp.resourcelist;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.res.Resource;
import app.res.ResourceException;

import fi.oblenex.bitwardskeyapp.KeyAppUtil;
import fi.oblenex.bitwardskeyapp.HomeActivity;
import fi.oblenex.bitwardskeyapp.ResourceInfoActivity;
import fi.oblenex.service.common.AppUtil;
import fi.stanley.stanleyapp.R;

import java.util.List;

public class ResourceListAdapter extends BaseAdapter {

    Context context;
    private List<ListItem> items;
    /**
     * Static and replaced by each new adapter, so every instance inflates with the context given
     * most recently.
     */
    private static LayoutInflater inflater = null;
    // Set while an opening is in progress; only one may run at a time.
    public static boolean opening = false;
    /**
     * Bound to the looper of the thread that builds the adapter; the callback posts its delayed
     * resets here.
     */
    Handler handler = new Handler();

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    /**
     * Every row reports as disabled, so the list does not treat rows as selectable; taps reach the
     * rows only through the listeners set in getView.
     */
    @Override
    public boolean isEnabled(int position)
    {
        return false;
    }

    public ResourceListAdapter(Context context, List<ListItem> itemsList) {
        this.context = context;

        if (items != null) {
            items.clear();
        }
        items = itemsList;

        // A fresh adapter starts with no opening in progress, even if an earlier one left the flag
        // set.
        opening = false;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names the same item only while the list stays
        // unchanged.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view;

        // Header items use the section layout and show only title and distance; any other item is
        // drawn as a resource row from getResource.
        if (items.get(position).isHeader()) {
            view = inflater.inflate(R.layout.layout_section_header, parent, false);
            TextView tvSectionTitle = view.findViewById(R.id.tvSectionTitle);
            tvSectionTitle.setText(items.get(position).getTitle());

            TextView tvDistance = view.findViewById(R.id.distance);
            tvDistance.setText(items.get(position).getDistance());
        } else {
            view = inflater.inflate(R.layout.resource_list, parent,false);
            RelativeLayout row = view.findViewById(R.id.resourceListItem);
            RelativeLayout resourceWrapper = view.findViewById(R.id.resource_wrapper);
            TextView statusView = view.findViewById(R.id.resource_opening_status);
            ImageView openedIcon = view.findViewById(R.id.resource_opened_or_not);
            ImageView rssiIcon = view.findViewById(R.id.rssi_strength);

            ImageView infoIcon = view.findViewById(R.id.resource_info);

            Resource resource = items.get(position).getResource();

            if (items.size() > 0) {
                if (resource.isValidNow()) {
                    infoIcon.setImageResource(R.drawable.resource_info);
                } else {
                    infoIcon.setImageResource(R.drawable.resource_info_red);
                }
            }
            // The click listener goes on the wrapper rather than the whole row, and it captures
            // this row's views so that the callback updates the right row.
            resourceWrapper.setOnClickListener(new ResourceClickListener(this, row, position, statusView, resource, openedIcon, rssiIcon));

            view.setOnTouchListener(new SwipeTouchListener(context) {
                @Override
                public void onSwipeRight() {
                    //Do nothing, not implemented.
                }
                @Override
                public void onSwipeLeft() {
                    //Do nothing, not implemented.
                }
                @Override
                public void onSwipeUp() {
                    //Do nothing, not implemented.
                }
                @Override
                public void onSwipeDown() {
                    //Do nothing, not implemented.
                }
            });

            TextView nickName = view.findViewById(R.id.resource_name);
            nickName.setText(resource.getDescription());

            // An RSSI of 0 means no reading and counts as out of range; otherwise thresholds pick
            // the bar icon. For example, -70 fails >= -60 but passes >= -80, giving the middle
            // bars and in range, while -105 falls through to no signal and out of range.
            if (resource.getRssi() == 0) {
                rssiIcon.setImageResource(R.drawable.ble_no_signal);
                // The range icon is set only while no opening runs, so a redraw during a request
                // keeps the callback's result icon.
                if (!opening) {
                    openedIcon.setImageResource(R.drawable.resource_out_of_range);
                }
            } else if (resource.getRssi() >= -60) {
                rssiIcon.setImageResource(R.drawable.ble_full);
                if (!opening) {
                    openedIcon.setImageResource(R.drawable.resource_in_range);
                }
            } else if (resource.getRssi() >= -80) {
                rssiIcon.setImageResource(R.drawable.ble_middle);
                if (!opening) {
                    openedIcon.setImageResource(R.drawable.resource_in_range);
                }
            } else if (resource.getRssi() >= -100) {
                rssiIcon.setImageResource(R.drawable.ble_low);
                if (!opening) {
                    openedIcon.setImageResource(R.drawable.resource_in_range);
                }
            } else {
                rssiIcon.setImageResource(R.drawable.ble_no_signal);
                if (!opening) {
                    openedIcon.setImageResource(R.drawable.resource_out_of_range);
                }
            }

            infoIcon.setOnClickListener(v -> {
                // The icon is unclickable for 4000 ms, reset on the main handler, so repeated taps
                // do not open several info screens.
                infoIcon.setClickable(false);
                Intent intent = new Intent(context, ResourceInfoActivity.class);
                // Needed to start an activity from a context that is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The info screen receives the resource id as a hex string under the
                // RESOURCE_DETAILS extra.
                intent.putExtra("RESOURCE_DETAILS", AppUtil.toHexString(resource.getResourceIdBytes()));
                context.startActivity(intent);
                highlightRow(row);
                AppUtil.getMainHandler().postDelayed(() -> infoIcon.setClickable(true), 4000);
            });
        }

        return view;
    }

    /**
     * Checks run in this order: Bluetooth on, resource in range, no opening running, resource
     * valid now; each failure shows its own message and sends no request. The row is highlighted
     * first in every case. The request uses rs, read again from the items by position, while the
     * validity check uses the resource bound to the row.
     */
    public void openResource (RelativeLayout row, int position,TextView statusView, Resource resource,  ImageView openedIcon, ImageView rssiIcon, View v) {
        highlightRow(row);
        if (AppUtil.isBluetoothEnabled()) {
            Resource rs = items.get(position).getResource();
            AppUtil.log("ResourceListAdapter", "TAPPED: " + rs.getDescription());

            // A zero RSSI means not in range: the status text shows for 2000 ms, and the tap ends
            // before the opening flag is checked.
            if (rs != null && rs.getRssi() == 0) {
                statusView.setVisibility(View.VISIBLE);
                statusView.setText(R.string.resource_not_in_range);

                handler.postDelayed(() -> {
                    statusView.setVisibility(View.GONE);
                }, 2000);

                AppUtil.log("ResourceListAdapter", "Cancelled: Resource is not in range!");
                return;
            }

            if (!opening) {
                LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.list_layout_controller);
                row.setLayoutAnimation(controller);

                if (resource.isValidNow()) {
                    if (rs != null) {
                        // Set before the request so a second tap is refused. It is cleared by the
                        // callback's 4000 ms reset, by constructing a new adapter, or at once when
                        // the request fails.
                        opening = true;
                        try {
                            HomeActivity.sessionManager.requestAccess(rs, new ResourceAccessCallback(this, openedIcon, statusView, rssiIcon));
                        } catch (ResourceException e) {
                            AppUtil.logError("ResourceListAdapter", e.getMessage(), e);
                            opening = false;
                            return;
                        }
                        // The opening text appears once requestAccess returns without an
                        // exception; the callback's outcome text later replaces it.
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setText(R.string.opening);

                    } else {
                        Toast.makeText(context, context.getString(R.string.mac_address_is_not_valid), Toast.LENGTH_SHORT).show();
                        AppUtil.log("ResourceListAdapter", "Cancelled: Mac address is not valid");
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.you_do_not_have_access_right), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, context.getString(R.string.opening_does_not_start_while_one_is_ongoing), Toast.LENGTH_SHORT).show();
                AppUtil.log("ResourceListAdapter", "Cancelled: Another communication ongoing");
            }
        } else {
            // With Bluetooth off, only the result dialog is shown, after the highlight that
            // already ran.
            KeyAppUtil.showResultDialog(context, "RESULT_BLUETOOTH_DISABLED");
        }
    }

    /**
     * Gives tap feedback: the background fades from light grey to white over 1000 ms, and the
     * enlarge animation starts after a 100 ms offset.
     */
    private void highlightRow(RelativeLayout row) {
        int colorFrom = Color.parseColor("#e6e6e6");
        int colorTo = Color.parseColor("#ffffff");
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(1000);
        colorAnimation.addUpdateListener(animator -> row.setBackgroundColor((Integer) animator.getAnimatedValue()));
        colorAnimation.start();

        Animation animationEnlarge = AnimationUtils.loadAnimation(context, R.anim.enlarge);
        animationEnlarge.setStartOffset(100);
        row.startAnimation(animationEnlarge);
    }
}
