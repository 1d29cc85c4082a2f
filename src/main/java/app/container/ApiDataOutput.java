/*
 * Contract for a sink of typed values: primitives, strings, dates, byte and int arrays, bitmaps,
 * collections, and nested Saveable or named IApiParcelable objects, with Opt variants for many of
 * them. Because it extends DataVersioned, every implementation also reports a data version.
 */
package app.container;

import android.graphics.Bitmap;

import cz.aldetor.cpsk.lib.base.ApiBase;

import java.util.Collection;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public interface ApiDataOutput extends DataVersioned {
    void write(double d);

    void write(float f);

    void write(int i);

    void write(long j);

    void write(Bitmap bitmap, int i);

    /**
     * Nested Saveable objects are written with an int alongside them, the same shape of argument
     * that Saveable.save itself takes.
     */
    void write(Saveable saveable, int i);

    void write(String str);

    void write(Collection collection, int i);

    void write(DateMidnight value);

    void write(DateTime value);

    void write(byte[] bArr);

    void write(int[] iArr);

    /**
     * Unlike every other writer here, the boolean overload returns a boolean.
     */
    boolean write(boolean z);

    void writeBooleans(Collection collection);

    void writeIntegers(Collection collection);

    void writeOpt(Saveable saveable, int i);

    void writeOpt(String str);

    void writeOpt(Collection collection, int i);

    void writeOpt(DateTime value);

    void writeOpt(byte[] bArr);

    void writeOpt(int[] iArr);

    void writeOptDoubles(Collection collection);

    void writeOptIntegers(Collection collection);

    void writeOptStrings(Collection collection);

    void writeOptWithName(ApiBase.IApiParcelable apiBase$IApiParcelable, int i);

    void writeStrings(Collection collection);

    void writeWithName(ApiBase.IApiParcelable apiBase$IApiParcelable, int i);

    void writeWithNames(Collection collection, int i);
}
