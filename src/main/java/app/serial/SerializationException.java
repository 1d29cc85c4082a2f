package app.serial;

/** This exception indicates a problem that occurred during serialization or deserialization. */
public class SerializationException extends IllegalArgumentException {
    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
