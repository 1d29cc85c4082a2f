/*
 * Contract for objects that write themselves to an ApiDataOutput, given an int argument.
 */
package app.container;

public interface Saveable {
    void save(ApiDataOutput apiDataOutput, int i);
}
