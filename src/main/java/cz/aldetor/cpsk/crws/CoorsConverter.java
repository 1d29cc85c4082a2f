/*
 * Single-method contract that turns one immutable list into another.
 */
package cz.aldetor.cpsk.crws;

import com.google.common.collect.ImmutableList;


public interface CoorsConverter {
  ImmutableList convert(ImmutableList arr);
}
