/*
 * Host callbacks for the refund direction dialog, reached by casting getActivity().
 */
package cz.aldetor.cpsk.dialog;

public interface RefundDialogHost {
    void onRefundCancelled();

    void onDirectionChosen(boolean directionChosen);
}
