/*
 * Row model that lets the adapter tell header rows from resource or sample rows.
 */
package fi.oblenex.bitwardskeyapp.resourcelist;

import app.res.Resource;

public interface ListItem {

    boolean isHeader();

    String getTitle();

    String getDistance();

    Resource getResource();

    Resource.Sample getSample();

}
