package app.data;

/**
 * A count range tied to a timestamp. The numeric fields default to 0, and nothing checks that
 * minCount does not exceed maxCount.
 */
public class TimeWindow {
    public TimeWindow(){
    }

    private long timestamp;


    private int minCount;


    private int maxCount;

    public long getTimestamp() {
return timestamp;
  }

    @SuppressWarnings("unused")
    public TimeWindow setMinCount(int minCount) {
this.minCount = minCount;
return this;
    }

    public int getMinCount() {
return minCount;
  }

    @SuppressWarnings("unused")
    public TimeWindow setTimestamp(long timestamp) {
this.timestamp = timestamp;
return this;
    }

    public int getMaxCount() {
return maxCount;
  }

    @SuppressWarnings("unused")
    public TimeWindow setMaxCount(int maxCount) {
this.maxCount = maxCount;
return this;
    }

    public TimeWindow setNote(String note) {
return this;
    }

}
