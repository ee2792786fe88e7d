/*
 * Holds a mutable pair of long timestamps, first and last, exposed both as public fields and
 * through getters and setters.
 */
package rtc.droid.core.engine.api;

public class TimestampRange {
    public long firstTimestamp = Long.MAX_VALUE;
    public long lastTimestamp = Long.MAX_VALUE;

    public long getFirstTimestamp() {
        return firstTimestamp;
    }

    public void setFirstTimestamp(long firstTimestamp) {
        this.firstTimestamp = firstTimestamp;
    }

    public long getLastTimestamp() {
        return lastTimestamp;
    }

    public void setLastTimestamp(long lastTimestamp) {
        this.lastTimestamp = lastTimestamp;
    }

    /**
     * Puts both values back to Long.MAX_VALUE, the same value a new instance starts with.
     */
    public void reset() {
        firstTimestamp = Long.MAX_VALUE;
        lastTimestamp = Long.MAX_VALUE;
    }
}
