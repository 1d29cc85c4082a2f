package app.log;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.DateMidnight;


public abstract class TimeConstants {

    public static final DateTime EPOCH;

    static {
        DateTimeZone chronology = DateTimeZone.UTC;
        // EPOCH is built from 0 milliseconds with the chronology held in DateTimeZone.UTC.
        EPOCH = new DateTime(0L, chronology);
        new DateTime(Long.MAX_VALUE, chronology);
        new DateMidnight(0L, chronology);
    }

}
