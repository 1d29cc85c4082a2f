/*
 * Shared singleton JsonWriterBase that adds no state or behavior of its own.
 */
package app.json;

public final class JsonEmptyWriter extends JsonWriterBase {
    public static final JsonEmptyWriter INSTANCE = new JsonEmptyWriter();
}
