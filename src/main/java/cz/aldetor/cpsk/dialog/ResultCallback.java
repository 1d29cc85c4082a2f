/*
 * Receives one boolean outcome; DialogButtonClickListener sends true for its first button and
 * false otherwise.
 */
package cz.aldetor.cpsk.dialog;

public interface ResultCallback {
    void onResult(boolean bool);
}
