/*
 * Callback interface with one method that receives a selected integer index.
 */
package cz.aldetor.cpsk.dialog;

public interface IntegerSelectionListener {

    void onSelected(int index);
}
