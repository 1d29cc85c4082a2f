/*
 * Gson TypeToken subclass that captures the generic type HashMap<String, String> so it survives
 * erasure.
 */
package cz.aldetor.cpsk.ids.duk.db.converters;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

class StringHashMapConverter$1 extends TypeToken<HashMap<String, String>> {
  public StringHashMapConverter$1() {}
}
