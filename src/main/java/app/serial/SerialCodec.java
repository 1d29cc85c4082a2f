package app.serial;

/** Serialization and deserialization template for the object. */
public interface SerialCodec extends SerialWriter, SerialReader {
}
