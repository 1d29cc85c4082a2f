/*
 * Gson TypeToken subclass that captures the generic type ArrayList<String> so it survives erasure.
 */
package cz.aldetor.cpsk.ids.duk.db.converters;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class ArrayListConverter$1 extends TypeToken<ArrayList<String>> {
  public ArrayListConverter$1() {}
}
