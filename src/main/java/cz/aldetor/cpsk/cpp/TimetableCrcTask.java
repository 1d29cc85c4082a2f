/*
 * Checks a timetable file's CRC by path. The path becomes a native string passed through the
 * disposer and then goes to the native CRC check. The class also joins items into a StringBuilder,
 * using the stored path as the separator.
 */
package cz.aldetor.cpsk.cpp;

import cz.aldetor.cpsk.wrp.WrpUtility;

import java.io.IOException;
import java.util.Iterator;
import java.util.Objects;

public final class TimetableCrcTask implements CrcCheckTask {
    public final String path;

    public TimetableCrcTask(String path) {
        this.path = path;
    }

    @Override
    public Boolean checkTimetableCrc(CppNatObjects.CppDisposer disposer) {
        return WrpUtility.checkTimetableCRC(disposer.addP(CppUtils.CppStringUtils.create(this.path)));
    }

    // Appends all items to the builder, separated by the stored string
    public void appendJoined(StringBuilder builder, Iterator iterator) {
        // A null item throws NullPointerException. StringBuilder's append does not throw
        // IOException, so the catch exists only to satisfy the Appendable signature.
        try {
            if (iterator.hasNext()) {
                Object item = iterator.next();
                Objects.requireNonNull(item);
                ((Appendable) builder).append(item instanceof CharSequence ? (CharSequence) item : item.toString());
                while (iterator.hasNext()) {
                    ((Appendable) builder).append((CharSequence) path);
                    Object next = iterator.next();
                    Objects.requireNonNull(next);
                    ((Appendable) builder).append(next instanceof CharSequence ? (CharSequence) next : next.toString());
                }
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
