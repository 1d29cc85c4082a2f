package app.serial;

import app.descriptor.SerialDescriptorElement;
import app.encoding.ValueEncoder;

/** Serialization of the object. */
public interface SerialWriter {

    /** Serial descriptor of the serialized object. */
    SerialDescriptorElement getDescriptor();

    /** Writes the given [value] to the [encoder]. */
    void serialize(ValueEncoder encoder, Object value);
}
