/*
 * Backs a CustomListView with the items list plus one trailing loading row at position
 * items.size(), present only while the list is non-empty. The append, prepend, set, clear and stop
 * methods set the head and footer flags and call notifyDataSetChanged. getView then reads those
 * flags to draw the loading row, asking the subclass's shouldLoadMore at most once per load cycle.
 * Subclasses draw the item rows and decorate the loading view.
 */
package app.ui.list;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.R;

import cz.aldetor.cpsk.lib.view.CustomListView;
import cz.aldetor.cpsk.lib.view.LoadingView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter napojený na {@link CustomListView}, který za poslední položkou zobrazuje stav načítání.
 */
public abstract class LoadingListAdapter extends BaseAdapter {
    /**
     * Pole položek seznamu
     */
    public final ArrayList items;

    public final LayoutInflater inflater;
    public final String loadingText;
    public final String emptyText;
    public final String idleText;
    public final String errorText;
    public final CustomListView listView;
    public final Context context;
    /**
     * When false, the idle footer shows empty text and drops its 64 dp minimum height to zero.
     */
    public boolean footerTextEnabled;
    /**
     * Jestli je právě načítá začátek a konec seznamu
     */
    public boolean headLoadComplete, headLoading, footerLoading, footerRequested, errorMode;

    public LoadingListAdapter(CustomListView listView, String loading, String empty, String idle, String error) {
        this.items = new ArrayList();
        this.listView = listView;
        footerTextEnabled = true;
        errorMode = false;
        context = listView.getContext();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loadingText = loading;
        emptyText = empty;
        idleText = idle;
        errorText = error;
    }

    /**
     * Přidá položky na konec seznamu a vyvolá {@link #notifyDataSetChanged()}
     */
    public final void appendItems(List items) {
        // Resetting footerRequested makes the next footer render call shouldLoadMore again, and
        // its answer replaces the footerLoading value set here.
        footerLoading = true;
        footerRequested = false;
        this.items.addAll(items);

        notifyDataSetChanged();
    }

    /**
     * Přidá položky na začátek seznamu a vyvolá {@link #notifyDataSetChanged()}
     */
    public final void prependItems(ArrayList items) {
        // Position and pixel offset of the first non-header visible row are captured before
        // insertion, while they still refer to the old rows.
        final int firstVisibleRow = getIndexOfFirstVisiblePosition();
        final int top = getDeltaTop(firstVisibleRow);
        final int headHeaderCount = listView.getHeaderViewsCount();

        headLoadComplete = true;
        headLoading = false;

        this.items.addAll(0, items);
        notifyDataSetChanged();

        // Shifts the position by the inserted count so the same row stays at the same offset. For
        // example, row 3 at top -20 with padding 8 and 5 new items becomes setSelectionFromTop(8,
        // -28).
        listView.setSelectionFromTop(
                firstVisibleRow + items.size(),
                top - listView.getPaddingTop());

        // For example, with one header the test matches row 2. After 5 inserts it scrolls over 500
        // ms to position 5, the last inserted item, offset by padding minus divider height.
        if (firstVisibleRow == headHeaderCount + 1 && items.size() != 0) // pokud bylo na prvním viditelném řádku nebo první možný, znovu se tam automaticky oskroluje
            listView.smoothScrollToPositionFromTop(
                    headHeaderCount + items.size() - 1,
                    listView.getPaddingTop() - listView.getDividerHeight(), 500);
    }

    public final void clear() {
        // Returns without notifying when the list is already empty and all four load flags are
        // false.
        if (items.size() == 0 && !headLoadComplete && !headLoading && !footerLoading && !footerRequested) return;
        else items.clear();

        headLoadComplete = false;
        headLoading = false;
        footerLoading = false;
        footerRequested = false;
        notifyDataSetChanged();
    }

    /**
     * Walks forward from the first visible position while it is not above headerCount, stopping at
     * the last visible one. For example, one header and visible rows 0 to 10 go 0, 1, 2 and return
     * 2, which is headerCount + 1.
     */
    private int getIndexOfFirstVisiblePosition() {
        final int headerCount = listView.getHeaderViewsCount();
        int firstVisibleRow = listView.getFirstVisiblePosition();

        // přeskočí hlavičky, nejdále po poslední viditelnou pozici
        while (firstVisibleRow < listView.getLastVisiblePosition()) {
            if (firstVisibleRow > headerCount) break;
            else firstVisibleRow++;
        }

        return firstVisibleRow;
    }

    /**
     * Vrátí vertikální posunutí daného řádku od vrchu seznamu.
     */
    private int getDeltaTop(int firstVisibleRow) {
        // getChildAt takes an index relative to the first visible position, and a missing child
        // yields 0.
        final View firstView = listView.getChildAt(firstVisibleRow - listView.getFirstVisiblePosition());
        final int top = firstView == null ? 0 : firstView.getTop();
        return top;
    }

    /**
     * Positions here exclude headers; the index just past the last item is the loading row.
     */
    public final boolean isLoadingPosition(int position) {
        return position == items.size();
    }

    public final void setItems(ArrayList l, int Anchor) {

        if (l.size() == 0) {
            clear();
            return;
        } // není potřeba nastavovat položky, pouze se celé smaže

        items.clear();

        // Leaving footerRequested false makes the first footer render consult shouldLoadMore.
        headLoadComplete = true;
        headLoading = false;
        footerLoading = true;
        footerRequested = false;

        items.addAll(0, l);
        notifyDataSetChanged();

        // Anchor 1 puts the first item at the top, offset by the divider height, and 2 selects the
        // last item. Any other value keeps the current scroll position.
        if (Anchor == 1) listView.setSelectionFromTop(listView.getHeaderViewsCount(), listView.getDividerHeight());
        else if (Anchor == 2)
            listView.setSelection(listView.getHeaderViewsCount() + l.size() - 1); // chceme odscrollovat až na konec seznamu, velikost je počet položek seznamu
    }

    @Override
    public final int getCount() {
        // An empty list hides the loading row as well. For example, 3 items give 4 rows, with
        // position 3 as the loading row.
        if (items.size() == 0) return 0;
        else return items.size() + 1;
    }

    @Override
    public final Object getItem(int position) {
        if (isLoadingPosition(position)) return null;
        else return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Separate view types keep recycled views of each kind apart, which the LoadingView cast
        // below relies on.
        if (isLoadingPosition(position)) return 1;
        else return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (isLoadingPosition(position)) {
            if (convertView == null)
                convertView = inflater.inflate(R.layout.adapter_loading_view, parent, false);
            final LoadingView loadingView = (LoadingView) convertView;
            final int height = 64;
            // Converts 64 dp to pixels for the current display density.
            loadingView.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, context.getResources().getDisplayMetrics()));

            // Position 0 is the loading row only when items is empty. This branch shows the head
            // state and skips the visibility and error handling below.
            if (position == 0) {
                if (headLoading) {
                    loadingView.setProgresBarVisible(true);
                    loadingView.setText(null);
                } else {
                    if (headLoadComplete) {
                        loadingView.setProgresBarVisible(false);
                        loadingView.setText(null);
                    } else {
                        loadingView.setProgresBarVisible(false);
                        loadingView.setText(emptyText);
                    }
                }
                bindLoadingView(loadingView);
                return convertView;
            }
            loadingView.setVisibility(View.VISIBLE);

            // Errors take precedence: shouldLoadMore is not asked and bindLoadingView is not
            // called.
            if (errorMode) {
                loadingView.setProgresBarVisible(false);
                loadingView.setText(errorText);
                return convertView;
            }

            // Asked once per cycle; footerRequested stays true until appendItems, setItems or
            // clear resets it.
            if (!footerRequested) {
                footerRequested = true;
                footerLoading = shouldLoadMore();
            }

            if (footerLoading) {
                loadingView.setProgresBarVisible(true);
                loadingView.setText(loadingText);

            } else {
                loadingView.setProgresBarVisible(false);

                if (footerTextEnabled) loadingView.setText(idleText);
                else {
                    loadingView.setText("");
                    loadingView.setProgresBarVisible(false);
                    loadingView.setMinimumHeight(0);
                }

            }
            bindLoadingView(loadingView);
            return convertView;
        } else return getItemView(position, convertView, parent);
    }

    /**
     * Marks the footer as answered, so shouldLoadMore is not asked again and the idle text shows.
     * Does nothing on an empty list.
     */
    public final void stopFooterLoading(boolean updateList) {
        if (items.size() > 0) {
            footerRequested = true;
            footerLoading = false;
            if (updateList) notifyDataSetChanged();
        }
    }

    public final void stopHeadLoading(boolean updateList) {
        if (items.size() > 0) {
            // Clearing headLoadComplete makes a head row show emptyText.
            headLoadComplete = false;
            headLoading = false;
            if (updateList) notifyDataSetChanged();
        }
    }

    /**
     * Vraci zda se muzeme pres tento control proklikat.
     * V pripade ze je tento control prvek pozadovan pak se vraci fale
     */
    @Override
    public boolean isEnabled(int position) {
        return !isLoadingPosition(position);
    }

    /**
     * Tuto metoda musi zajistit vytvoreni zobrazenim samotne polozky
     */
    public abstract View getItemView(int position, View convertView, ViewGroup parent);

    /**
     * Diky teto metode lze rozhodnout jestli v pripade poskrolovani doconce se zobrazi tlacitko pro dalsi nacteni polozek
     */
    public abstract boolean shouldLoadMore();

    /**
     * Called after the loading row's state is set, on every path except the error path.
     */
    public abstract void bindLoadingView(LoadingView view);
}
