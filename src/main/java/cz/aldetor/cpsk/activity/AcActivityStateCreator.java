/*
 * Rebuilds AcActivity.SavedState objects from a ParcelReader and allocates SavedState arrays of
 * the size requested.
 */
package cz.aldetor.cpsk.activity;

import app.container.ApiCreator;
import app.container.ParcelReader;

/**
 * Creates {@link AcActivity.SavedState} instances from serialized data.
 */
public final class AcActivityStateCreator extends ApiCreator {
   @Override public final Object read(ParcelReader in) { return new AcActivity.SavedState(in); }
   @Override public final Object[] newArray(int size) { return new AcActivity.SavedState[size]; }
}
