package fi.oblenex.bitwardskeyapp.resourcelist;

import app.res.Resource;

/**
 * Header row carrying a section title and distance text. getResource and getSample return null, so
 * it is never built as a resource row.
 */
public class SectionHeaderItem implements ListItem {

    private final String title;
    private final String distance;

    public SectionHeaderItem(String title, String distance) {
        this.title = title;
        this.distance = distance;
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDistance() {
        return distance;
    }

    @Override
    public Resource getResource() {
        return null;
    }

    @Override
    public Resource.Sample getSample() {
        return null;
    }

}
