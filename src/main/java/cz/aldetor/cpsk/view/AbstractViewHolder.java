package cz.aldetor.cpsk.view;

/**
 * Base of the row holders of a journey card: each gives its row view and tells a transfer row
 * from a trip row.
 */
public abstract class AbstractViewHolder {
    public abstract android.view.View getView();

    public abstract boolean isTransfer();
}
