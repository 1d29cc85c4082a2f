package app.serial;

import app.descriptor.SerialDescriptorElement;
import app.encoding.ValueDecoder;

/** Deserialization of the object. */
public interface SerialReader {
    /** Serial descriptor of the deserialized object. */
    SerialDescriptorElement getDescriptor();

    /** Reads an object from the [decoder]. */
    Object deserialize(ValueDecoder decoder);
}
