/*
 * Empty interface with no methods, usable only as a type marker.
 */
package cz.aldetor.cpsk.fragment;

public interface FragmentMarker {
}
