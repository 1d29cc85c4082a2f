package cz.aldetor.cpsk.fragment;

import cz.aldetor.cpsk.lib.view.CustomScrollView;

/**
 * Interface for fragments providing a scroll view.
 */
public interface ScrollViewProvider {
    /**
     * Returns the scroll view this fragment shows.
     */
    CustomScrollView getScrollView();
}
