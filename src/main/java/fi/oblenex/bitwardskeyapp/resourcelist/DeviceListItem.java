package fi.oblenex.bitwardskeyapp.resourcelist;

import app.res.Resource;

/**
 * List entry for a Resource.Sample. Only getSample returns a value; isHeader is false and the
 * other getters return null.
 */
public class DeviceListItem implements ListItem {

    public final Resource.Sample sample;

    public DeviceListItem(Resource.Sample  sample) {
        this.sample = sample;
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
        return null;
    }

    @Override
    public Resource.Sample getSample() {
        return sample;
    }
}
