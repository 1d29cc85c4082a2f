/*
 * Scrolls the result list to the stored position: scrollPos[0] is the item to select and
 * scrollPos[1] is its pixel offset from the top.
 */
package cz.aldetor.cpsk.fragment;

public final class FdResultScrollRestorer implements Runnable {
    public final FdResultFragment fragment;

    public FdResultScrollRestorer(FdResultFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.listView.setSelectionFromTop(fragment.activityParam.fdParam.scrollPos[0], fragment.activityParam.fdParam.scrollPos[1]);
    }
}
