/*
 * Binds one resource row's views, list position and resource at the moment the row is built. On a
 * click it forwards them, with the clicked view, to the adapter's openResource, which runs all the
 * checks and starts the request.
 */
package fi.oblenex.bitwardskeyapp.resourcelist;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.res.Resource;

public final class ResourceClickListener implements View.OnClickListener {
    private final ResourceListAdapter adapter;
    private final RelativeLayout layout;
    private final int position;
    private final TextView statusView;
    private final Resource resource;
    private final ImageView openedIcon;
    private final ImageView rssiIcon;


    public ResourceClickListener(ResourceListAdapter resourceListAdapter, RelativeLayout layout, int position, TextView statusView, Resource resource, ImageView openedIcon, ImageView rssiIcon) {
        this.adapter = resourceListAdapter;
        this.layout = layout;
        this.position = position;
        this.statusView = statusView;
        this.resource = resource;
        this.openedIcon = openedIcon;
        this.rssiIcon = rssiIcon;
    }

    @Override
    public final void onClick(View v) {
        // The position is the one captured at bind time; openResource looks the resource up again
        // by that position.
        adapter.openResource(layout, position, statusView, resource, openedIcon, rssiIcon, v);
    }

}
