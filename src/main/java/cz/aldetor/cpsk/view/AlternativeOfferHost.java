/*
 * Empty marker interface: it declares nothing for implementers to provide.
 */
package cz.aldetor.cpsk.view;

public interface AlternativeOfferHost {
}
