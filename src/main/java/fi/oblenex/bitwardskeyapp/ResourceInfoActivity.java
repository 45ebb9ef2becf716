/*
 * Shows one resource's details and access history, chosen by the id string passed in the
 * RESOURCE_DETAILS extra. onResume looks that id up in HomeActivity.resourcesById. When the map is
 * null or empty it calls loadResources instead. loadResources fetches the list, publishes
 * unmodifiable views of it on HomeActivity, and restarts this activity so the next onResume finds
 * the data. buildListItems turns the history into a flat list of day headers and entries for
 * AccessHistoryAdapter, which is shown in the NonScrollableList.
 */
package fi.oblenex.bitwardskeyapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.res.Resource;
import app.res.ResourceException;
import app.res.OblenexService;

import fi.oblenex.bitwardskeyapp.resourcelist.DeviceListItem;
import fi.oblenex.bitwardskeyapp.resourcelist.ListItem;
import fi.oblenex.bitwardskeyapp.resourcelist.SectionHeaderItem;
import fi.oblenex.service.common.AppUtil;
import fi.stanley.stanleyapp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class ResourceInfoActivity extends AppCompatActivity {

    TextView resourceDetailsText;
    TextView resourceAddressText;
    TextView additionalInfoText;
    TextView validFromDateText;
    TextView validFromTimeText;
    TextView validTillDateText;
    TextView validTillTimeText;
    TextView accessEmptyListText;
    TextView headerText;
    TextView errorMessageText;
    ImageView validityStatusImage;
    NonScrollableList resourceInfoList;

    // Groups the access history by day: one header per day, followed by that day's entries.
    private List<ListItem> buildListItems(List<Resource.Sample> samples) {

        List<ListItem> listItems = new ArrayList<>();
        List<String> days = new ArrayList<>();
        List<Date> dates = new ArrayList<>();

        for (Resource.Sample sample : samples) {
            dates.add(sample.getTimestamp());
        }

        // Only the timestamps are sorted, not the samples. This fixes the order of the headers
        // alone; the entries are later taken in the order they have in samples.
        Collections.sort(dates);


        // Creates one header per distinct formatted day and lists the days oldest
        // first. Example: Mon 15:00, Tue 09:00, Mon 10:00 sort to Mon, Mon, Tue, which gives the
        // days [Mon, Tue].
        for (Date date : dates) {
            String formattedDate = KeyAppUtil.dayDateFormat.format(date);
            if (!days.contains(formattedDate)) {
                days.add(formattedDate);
                listItems.add(new SectionHeaderItem(formattedDate, null));
            }
        }

        // Reversing puts the newest day's header first. Only headers exist at this point, so
        // nothing else moves. Example: [Mon, Tue] becomes [Tue, Mon].
        Collections.reverse(listItems);

        for (String day : days) {

            // Each sample goes through the same formatter, so an entry matches its header by the
            // formatted text rather than by comparing dates.
            List<Resource.Sample> samplesBelongingToThisDay = new ArrayList<>();
            for (Resource.Sample sample : samples) {
                if (day.equals(KeyAppUtil.dayDateFormat.format(sample.getTimestamp())))
                    samplesBelongingToThisDay.add(sample);
            }

            // Searched again for each day, because entries inserted for earlier days shift the
            // positions of later headers. The stored value is the slot just after the matching
            // header.
            int indexOfHeader = -1;
            for (ListItem item : listItems) {

                if (item.isHeader() && !item.getTitle().equals("null")) {

                    if (item.getTitle().equals(day)) {
                        indexOfHeader = listItems.indexOf(item) + 1;
                    }
                }
            }

            int totalCount = indexOfHeader + samplesBelongingToThisDay.size();

            // Every entry is inserted at the same slot, so each one pushes the earlier ones down.
            // The day's entries therefore end up in the reverse of their order in samples.
            // Example, continuing from [Tue, Mon]: Mon has a then b in samples, and Mon sits at
            // index 1. So a goes to 2, then b goes to 2, giving Tue, Mon, b, a. Tue's header is at
            // 0, so its entries are then inserted from slot 1.
            for (int i = indexOfHeader; i < totalCount; i++) {
                listItems.add(indexOfHeader, new DeviceListItem(samplesBelongingToThisDay.get(i - indexOfHeader)));
            }
        }

        return listItems;
    }

    private void loadResources() {

        try {
            if (HomeActivity.sessionManager != null) {
                HomeActivity.sessionManager.getResources(true, new OblenexService.ResourceListCallback() {
                    @Override
                    public void onSuccess(List<Resource> resources) {
                        // The list and the map below are published as unmodifiable views, and
                        // onResume here reads the map.
                        HomeActivity.resources = Collections.unmodifiableList(resources);

                        Map<String, Resource> resourcesById = new HashMap<>();
                        // Keys are the hex string of each resource id. If two resources share an
                        // id, the later one in the list replaces the earlier one.
                        for (Resource r : resources)
                            resourcesById.put(Objects.requireNonNull(AppUtil.toHexString(r.getResourceIdBytes())), r);

                        HomeActivity.resourcesById = Collections.unmodifiableMap(resourcesById);
                        // Restart the activity without animation so it shows the freshly loaded resources
                        if (HomeActivity.resourcesById != null && HomeActivity.resourcesById.size() > 0) {
                            // The size check matches the one in onResume, so the restarted
                            // instance takes the display path instead of loading again. An empty
                            // result does not restart, and the screen stays unfilled.
                            finish();
                            // Calling overridePendingTransition(0, 0) both after finish and after
                            // startActivity suppresses the exit animation and the enter animation.
                            overridePendingTransition(0, 0);
                            startActivity(getIntent());
                            overridePendingTransition(0, 0);

                        }
                    }

                    @Override
                    public void onError(int errorCode) {
                    }
                });
            } else {
                AppUtil.log("ResourceInfoActivity", "oblenexService is null");
            }
        } catch (ResourceException e) {
            e.printStackTrace();
        }
    }

    public void closeResourceInfoActivity(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resource_info);
        resourceDetailsText = findViewById(R.id.resource_details);
        resourceAddressText = findViewById(R.id.resource_address);
        additionalInfoText = findViewById(R.id.additional_info);
        validFromDateText = findViewById(R.id.resource_valid_from_date);
        validFromTimeText = findViewById(R.id.resource_valid_from_time);
        validTillDateText = findViewById(R.id.resource_valid_till_date);
        validTillTimeText = findViewById(R.id.resource_valid_till_time);
        accessEmptyListText = findViewById(R.id.access_empty_list);
        errorMessageText = findViewById(R.id.resource_error_message);
        validityStatusImage = findViewById(R.id.resource_validity_status_image);
        resourceInfoList = findViewById(R.id.resourceInfoListView);
        headerText = findViewById(R.id.resource_info_header);
    }

    @Override
    public void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // Must equal a key built in loadResources, the hex string of the resource id. An unknown
        // id or a missing extra leaves every view unfilled.
        String resourceId = intent.getStringExtra("RESOURCE_DETAILS");
        Resource resource;

        if (HomeActivity.resourcesById != null && HomeActivity.resourcesById.size() > 0) {
            resource = HomeActivity.resourcesById.get(resourceId);

            if (resource != null) {
                // The literal string "null" is treated like a missing value here and in the checks
                // that follow, so it is never displayed.
                if (resource.getDescription() != null && !resource.getDescription().equals("null")) {
                    resourceDetailsText.setText(resource.getDescription());
                } else {
                    resourceDetailsText.setText("");
                }

                if (resource.getAddress() != null && !resource.getAddress().equals("null")) {
                    resourceAddressText.setText(resource.getAddress());
                } else {
                    resourceAddressText.setText("");
                }

                if (resource.getAdditionalInfo() != null && !resource.getAdditionalInfo().equals("null")) {
                    additionalInfoText.setText(resource.getAdditionalInfo());
                } else {
                    additionalInfoText.setText("");
                }

                // The header repeats the description and falls back to the resource_details string
                // when no usable description exists.
                if (resource.getDescription() != null && !resource.getDescription().equals("null")) {
                    headerText.setText(resource.getDescription());
                } else {
                    headerText.setText(R.string.resource_details);
                }

                Resource.TimeWindow timeWindow = resource.getTimeWindow();

                if (timeWindow != null) {
                    AppUtil.log("ResourceInfoActivity", "NOTE: We are showing only one validity period in resource info view");

                    Date startDate = timeWindow.getStart();
                    Date endDate = timeWindow.getEnd();

                    // "hh:mm a" is a 12-hour time with a day-period marker. toUpperCase below
                    // makes that marker uppercase in locales that write it in lower case.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE dd MMM yyyy", Locale.getDefault());
                    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());

                    validFromDateText.setText(dateFormat.format(startDate));
                    validFromTimeText.setText(timeFormat.format(startDate).toUpperCase());
                    validTillDateText.setText(dateFormat.format(endDate));
                    validTillTimeText.setText(timeFormat.format(endDate).toUpperCase());
                } else {
                    validFromDateText.setText("n/a");
                    validFromTimeText.setText("n/a");
                    validTillDateText.setText("n/a");
                    validTillTimeText.setText("n/a");
                }

                if (resource.isValidNow()) {
                    validityStatusImage.setImageResource(R.drawable.circle_shape_blue);
                } else {
                    validityStatusImage.setImageResource(R.drawable.circle_shape_red);
                }

                List<Resource.Sample> history = resource.getHistory();

                // An empty history hides the error text and shows the empty-list message instead
                // of building the list.
                if (history.size() == 0) {
                    errorMessageText.setVisibility(View.GONE);
                    accessEmptyListText.setVisibility(View.VISIBLE);
                    accessEmptyListText.setText(R.string.access_empty_list);
                } else {

                    // 262 and 263 mark a revoked access in the latest history entry
                    if (history.get(history.size() - 1).getReason() == 262 ||
                            history.get(history.size() - 1).getReason() == 263) {

                        errorMessageText.setVisibility(View.VISIBLE);
                        errorMessageText.setText(getString(R.string.access_revoked));
                    } else {
                        errorMessageText.setVisibility(View.GONE);
                    }

                    // INVISIBLE, unlike GONE, keeps the empty-list text's space in the layout.
                    accessEmptyListText.setVisibility(View.INVISIBLE);

                    // A new adapter is set on each onResume, so the list is rebuilt from the
                    // current history whenever the screen comes back.
                    List<ListItem> listItems = buildListItems(history);
                    AccessHistoryAdapter historyAdapter = new AccessHistoryAdapter(this, listItems);
                    resourceInfoList.setAdapter(historyAdapter);
                }


                resourceInfoList.setFocusable(false);
                resourceInfoList.smoothScrollToPosition(0);
            }

        } else {
            loadResources();
        }

    }
}
