/*
 * Reads a property value from a receiver object, given a Mapper that describes the property.
 */
package app.delegate;

import reflect.Mapper;

public interface ReadableProperty {
    Object getValue(Object thisRef, Mapper property);
}
