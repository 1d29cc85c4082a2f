/*
 * Empty marker type that the activation dialog listener casts its host activity to.
 */
package cz.aldetor.cpsk.dialog;

public interface ActivationHost {

}
