/*
 * Adapts a public TileProvider to the maps library's internal zzay type by forwarding each zzb
 * tile request, with its x, y and zoom, to getTile; the options argument is ignored.
 */
package app.overlay;

import com.google.android.gms.internal.maps.zzay;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

/** A tile provider that wraps a {@link TileProvider}. */
public final class TileProviderStub extends zzay {

  public final TileProvider provider;

  public TileProviderStub(@SuppressWarnings("unused") TileOverlayOptions options, TileProvider provider) {
    this.provider = provider;
  }

  @Override
  public final Tile zzb(int x, int y, int zoom) {
    return provider.getTile(x, y, zoom);
  }
}
