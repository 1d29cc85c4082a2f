/*
 * Rebuilds FjResultFragment.FjResultActivityParam from a ParcelReader and allocates typed arrays
 * of it, so ApiCreator deserialization can restore that type.
 */
package cz.aldetor.cpsk.fragment;

import app.container.ApiCreator;
import app.container.ParcelReader;

/**
 * Class for creating objects on deserialization.
 */
public final class FjResultActivityParamCreator
extends ApiCreator
{
   @Override
   public final Object read(final ParcelReader in) {
      return new FjResultFragment.FjResultActivityParam(in);
   }

   @Override
   public final Object[] newArray(final int size) {
      return new FjResultFragment.FjResultActivityParam[size];
   }

}
