/*
 * Receives whether the user chose to renew a released connection.
 */
package cz.aldetor.cpsk.dialog;

public interface ConnectionReleasedCallback {
	void onChoice(boolean renewConnection);
}
