/*
 * Declares an empty interface that has no methods to implement.
 */
package cz.aldetor.cpsk.lib.view;

public interface Tag {
}
