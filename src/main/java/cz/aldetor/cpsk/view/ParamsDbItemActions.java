/*
 * Declares the five actions a saved parameter entry can trigger: fill in, search, reversed search,
 * and adding or removing a favorite.
 */
package cz.aldetor.cpsk.view;

import cz.aldetor.cpsk.db.ParamsDbItem;

public interface ParamsDbItemActions {
    void fillIn(ParamsDbItem item);
    void searchJourney(ParamsDbItem item);
    void searchReversed(ParamsDbItem item);
    void addToFavorites(ParamsDbItem item);
    void removeFromFavorites(ParamsDbItem item);
}
