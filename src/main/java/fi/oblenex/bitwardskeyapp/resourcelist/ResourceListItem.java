/*
 * Row model for one Resource; it is not a header, so the adapter draws it as a resource row, and
 * its title, distance and sample are null.
 */
package fi.oblenex.bitwardskeyapp.resourcelist;

import app.res.Resource;

public class ResourceListItem implements ListItem {

    public final Resource resource;

    public ResourceListItem(Resource resource) {
        this.resource = resource;
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getDistance() {
        return null;
    }

    @Override
    public Resource getResource() {
        return resource;
    }

    @Override
    public Resource.Sample getSample() {
        return null;
    }

}
