/*
 * Rebuilds FdParamFragment.SavedState from a ParcelReader and allocates typed arrays of it, so
 * ApiCreator deserialization can restore that state.
 */
package cz.aldetor.cpsk.fragment;

import app.container.ApiCreator;
import app.container.ParcelReader;

/**
 * Class for creating objects on deserialization.
 */
public final class SavedStateCreator
extends ApiCreator
{
   @Override
   public final Object read(final ParcelReader in) {
      return new FdParamFragment.SavedState(in);
   }

   @Override
   public final Object[] newArray(final int size) {
      return new FdParamFragment.SavedState[size];
   }

}
