/*
 * When run, selects the list item at fjParam's saved scroll position and puts it the saved pixel
 * distance from the list's top edge.
 */
package cz.aldetor.cpsk.fragment;

public final class FjResultScrollRestorerAlt implements Runnable {
    public final FjResultFragment fragment;

    public FjResultScrollRestorerAlt(FjResultFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.journeyList.setSelectionFromTop(fragment.activityParam.fjParam.getScrollPosition()[0],
                fragment.activityParam.fjParam.getScrollPosition()[1]);
    }
}
