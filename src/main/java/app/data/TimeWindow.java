package app.data;

/**
 * One access-log entry: its time, the status (1 granted, 2 denied, 3 error) and the error reason.
 * The numeric fields default to 0.
 */
public class TimeWindow {
    public TimeWindow(){
    }

    private long timestamp;


    private int status;


    private int reason;

    public long getTimestamp() {
return timestamp;
  }

    @SuppressWarnings("unused")
    public TimeWindow setStatus(int status) {
this.status = status;
return this;
    }

    public int getStatus() {
return status;
  }

    @SuppressWarnings("unused")
    public TimeWindow setTimestamp(long timestamp) {
this.timestamp = timestamp;
return this;
    }

    public int getReason() {
return reason;
  }

    @SuppressWarnings("unused")
    public TimeWindow setReason(int reason) {
this.reason = reason;
return this;
    }

    public TimeWindow setNote(String note) {
return this;
    }

}
