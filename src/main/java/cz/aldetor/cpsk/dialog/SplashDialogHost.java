package cz.aldetor.cpsk.dialog;

/**
 * Declares no members. DialogButtonListener2 casts the splash host through it.
 */
public interface SplashDialogHost {
}
