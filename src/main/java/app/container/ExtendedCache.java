/*
 * Adds no members of its own; it only inherits SimpleCache's operations.
 */
package app.container;

public interface ExtendedCache extends SimpleCache {
}
