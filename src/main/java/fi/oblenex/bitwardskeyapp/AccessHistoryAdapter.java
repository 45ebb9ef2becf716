/*
 * Fills a ListView with access-history rows built from a list of ListItem entries. Each entry is
 * either a section header or an access sample. getView inflates a header row or a sample row for
 * each position. For a sample row, the status picks the icon and text. An error status also adds a
 * smaller grey detail line, and getErrorMessage turns the sample's reason code into that text.
 * Every row is reported as disabled, so the list shows rows that cannot be tapped or selected.
 */
package fi.oblenex.bitwardskeyapp;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.res.Resource;

import fi.oblenex.bitwardskeyapp.resourcelist.ListItem;

import fi.stanley.stanleyapp.R;

import java.util.List;

public class AccessHistoryAdapter extends BaseAdapter {

    Context context;
    private List<ListItem> items;
    /**
     * Static, so all adapters share one inflater, and each new adapter's constructor replaces it.
     */
    private static LayoutInflater inflater = null;

    /**
     * The list is kept by reference, so changes to it appear the next time the list view asks for
     * rows.
     */
    AccessHistoryAdapter(Context context, List<ListItem> items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so ids are only stable while the list order stays
        // unchanged.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Returning false here and in areAllItemsEnabled makes every row, headers included,
        // unclickable and unselectable.
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A new view is inflated on every call and the recycled view argument is ignored. This is
        // needed because headers and sample rows use different layouts.
        View vi = null;
        if (items.get(position).isHeader()) {
            vi = inflater.inflate(R.layout.layout_section_header, parent, false);
            TextView titleText = vi.findViewById(R.id.tvSectionTitle);
            // The title is split on commas. The first part is upper-cased, the second is kept as
            // is, and any later parts are dropped: "abc,def,ghi" is shown as "ABC,def". The title
            // needs at least one comma for the second part to exist.
            String[] distanceArr = items.get(position).getTitle().split(",");
            titleText.setText(distanceArr[0].toUpperCase() + "," + distanceArr[1]);
            TextView titleDistance = vi.findViewById(R.id.distance);
            // Header rows reuse a layout that has a distance field, and here it is always blanked.
            titleDistance.setText("");
        } else {
            vi = inflater.inflate(R.layout.resource_info_list, parent, false);
            TextView accessTextTime = vi.findViewById(R.id.resource_access_time);
            TextView accessTextStatus = vi.findViewById(R.id.resource_access_status);
            ImageView accessedImageView = vi.findViewById(R.id.resource_access_status_image);

            if (items.size() > 0) {
                Resource.Sample sample = items.get(position).getSample();
                // The sample's timestamp is formatted with the shared KeyAppUtil.timeFormat, and
                // every branch below shows it upper-cased.
                String timeStamp = KeyAppUtil.timeFormat.format(items.get(position).getSample().getTimestamp());
                // The sample's getStatus picks the outcome: 1 is granted, 2 is denied, and 3 is an
                // error with a detail line from getReason. Any other value shows the plain error
                // text with the denied icon.
                switch (sample.getStatus()) {
                    case 1:
                        accessedImageView.setImageResource(R.drawable.resource_access_granted);
                        accessTextTime.setText(timeStamp.toUpperCase());
                        accessTextStatus.setText(R.string.access_granted);
                        break;
                    case 2:
                        accessedImageView.setImageResource(R.drawable.resource_access_denied);
                        accessTextTime.setText(timeStamp.toUpperCase());
                        accessTextStatus.setText(R.string.access_denied);
                        break;
                    case 3:
                        // The detail line is built from the sample's reason code, not its status,
                        // so two errors with the same status can show different text.
                        String accessErrorText = context.getString(R.string.access_error);
                        String errorText = getErrorMessage(context, sample.getReason());
                        SpannableString spannableString = new SpannableString(errorText);
                        // Both spans cover the whole detail string, shrinking it to 70% of the
                        // normal size and tinting it, while the "access error" line above it keeps
                        // its normal style.
                        spannableString.setSpan(new RelativeSizeSpan(0.7f), 0, errorText.length(), 0);
                        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#88909C")), 0, errorText.length(), 0);
                        accessedImageView.setImageResource(R.drawable.resource_access_denied);
                        accessTextTime.setText(timeStamp.toUpperCase());
                        accessTextStatus.setText(TextUtils.concat(accessErrorText, "\n", spannableString));
                        break;
                    default:
                        accessedImageView.setImageResource(R.drawable.resource_access_denied);
                        accessTextTime.setText(timeStamp.toUpperCase());
                        accessTextStatus.setText(R.string.access_error);
                }
            }
        }
        return vi;
    }

    /**
     * Maps the reason codes -1 to -14 to their own strings, one case each. Zero, positive codes
     * and anything below -14 fall to unknown_error.
     */
    private String getErrorMessage(Context context, int errorCode) {
        String errorMessage;
        switch (errorCode) {
            case -14:
                errorMessage = context.getString(R.string.resource_connection_timeout);
                break;
            case -13:
                errorMessage = context.getString(R.string.resource_disconnected_connection);
                break;
            case -12:
                errorMessage = context.getString(R.string.resource_not_in_range);
                break;
            case -11:
                errorMessage = context.getString(R.string.bad_mac_address);
                break;
            case -10:
                errorMessage = context.getString(R.string.bluetooth_was_disabled);
                break;
            case -9:
                errorMessage = context.getString(R.string.application_does_not_have_nfc_permission);
                break;
            case -8:
                errorMessage = context.getString(R.string.bluetooth_device_is_not_resource);
                break;
            case -7:
                errorMessage = context.getString(R.string.another_bluetooth_connection_was_active);
                break;
            case -6:
                errorMessage = context.getString(R.string.another_resource_connection_was_active);
                break;
            case -5:
                errorMessage = context.getString(R.string.bluetooth_connection_failed);
                break;
            case -4:
                errorMessage = context.getString(R.string.resource_is_malfunctioning);
                break;
            case -3:
                errorMessage = context.getString(R.string.bluetooth_scan_failed);
                break;
            case -2:
                errorMessage = context.getString(R.string.bluetooth_is_not_enabled);
                break;
            case -1:
                errorMessage = context.getString(R.string.application_does_not_have_bluetooth_permission);
                break;
            default:
                errorMessage = context.getString(R.string.unknown_error);
                break;
        }
        return errorMessage;
    }
}
