/*
 * Host hook that is meant to retry a failed ticket activation.
 */
package cz.aldetor.cpsk.dialog;

public interface ActivationFailureListener {

	void onRetry();
}
