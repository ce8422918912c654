/*
 * Callback interface with one method signalling that the favorites have changed.
 */
package dk.daldelia.android.integration;

public interface OnFavoritesChanged {

    void onFavoriteChanged();

}
