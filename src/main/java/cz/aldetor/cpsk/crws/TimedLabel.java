/*
 * Label tagged with a timestamp, ordered by timestamp alone; equal timestamps compare as 0
 * whatever the labels.
 */
package cz.aldetor.cpsk.crws;

public final class TimedLabel implements Comparable {
    public final Long timestamp;
    public final String label;

    public TimedLabel(String label, Long timestamp) {
        this.timestamp = timestamp;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    /**
     * Unboxes both timestamps, so a null one throws NullPointerException; a non-TimedLabel
     * argument throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        if (this.timestamp < ((TimedLabel)o).timestamp) {
            return -1;
        } else if (this.timestamp > ((TimedLabel)o).timestamp) {
            return 1;
        } else {
            return 0;
        }
    }
}
