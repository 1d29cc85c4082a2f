package cz.aldetor.cpsk.crws;

import w5.h_2;
import w5.y_2;

/**
 * Single abstract method, so a lambda can supply the conversion.
 */
public interface CoorsConverter {
  h_2 convert(y_2 arr);
}
