package app.serial;

import app.callback.ListUtils;

/** Exception that indicates that input data contains an unknown field. */
public class UnknownFieldException extends SerializationException {

    public UnknownFieldException(int index) {
        // The message comes from ListUtils.concat, given the index and the prefix text.
        super(ListUtils.concat(index, "An unknown field for index "));
    }

    public UnknownFieldException(String message) {
        super(message);
    }
}
