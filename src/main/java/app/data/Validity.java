/*
 * Pairs a start and end time with a token; the constructor sets all three, and nothing in this
 * class changes them afterwards, since it has no setters.
 */
package app.data;

import java.util.Date;

public class Validity {
    private Date start = null;

    public Validity(Date startTime, Date endTime, byte[] resourceToken) {
        start = startTime;
        end = endTime;
        token = resourceToken;
    }

    public Date getEnd() {
        return end;
    }

    public Date getStart() {
        return start;
    }

    public byte[] getToken() {
        return token;
    }

    private Date end = null;


    private byte[] token = null;

}
