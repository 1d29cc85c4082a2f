/*
 * Gives callers the FavoritesStore that favorite menu actions change.
 */
package cz.aldetor.cpsk.view;

import app.favorites.FavoritesStore;

public interface FavoritesProvider {
    FavoritesStore getFavorites();
}
