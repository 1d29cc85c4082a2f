package app.log;

import wb.a_2;
import wb.b0_2;
import wb.c_2;
import wb.k;

public abstract class TimeConstants {

    public static final c_2 EPOCH;

    static {
        b0_2 chronology = k.b;
        // EPOCH is built from 0 milliseconds with the chronology held in k.b.
        EPOCH = new c_2(0L, chronology);
        new c_2(Long.MAX_VALUE, chronology);
        new a_2(0L, chronology);
    }

}
