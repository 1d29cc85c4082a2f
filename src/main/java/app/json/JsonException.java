/*
 * UnknownFieldException subtype that only passes its message string to the superclass.
 */
package app.json;

import app.serial.UnknownFieldException;

public final class JsonException extends UnknownFieldException {
    public JsonException(String string) {
        super(string);
    }
}
