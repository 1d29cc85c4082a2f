/*
 * Extends ReadableProperty with a setter that stores a value on a receiver through a Mapper.
 */
package app.delegate;

import reflect.Mapper;

public interface WritableProperty extends ReadableProperty {
    void setValue(Object thisRef, Mapper property, Object value);
}
