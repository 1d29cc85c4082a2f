/*
 * Rebuilds VehiclesActivity.VehiclesActivityResult objects from a ParcelReader and creates arrays
 * of that type in the size requested.
 */
package cz.aldetor.cpsk.activity;

import app.container.ApiCreator;
import app.container.ParcelReader;

/**
 * Creates {@link VehiclesActivity.VehiclesActivityResult} instances from serialized data.
 */
public final class VehiclesActivityResultCreator extends ApiCreator {
   @Override public final Object read(ParcelReader in) { return new VehiclesActivity.VehiclesActivityResult(in); }
   @Override public final Object[] newArray(int size) { return new VehiclesActivity.VehiclesActivityResult[size]; }
}
