/*
 * Empty marker interface with no methods; implementing it adds only the type.
 */
package cz.aldetor.cpsk.view;

public interface Marker2 {}
