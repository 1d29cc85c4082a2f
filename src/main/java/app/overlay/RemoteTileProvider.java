package app.overlay;

import android.os.RemoteException;

import com.google.android.gms.internal.maps.zzaz;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

/** A tile provider that delegates to the {@link zzaz} of the overlay options. */
public final class RemoteTileProvider implements TileProvider {

  public final zzaz remote;

  public RemoteTileProvider(TileOverlayOptions options) {
    remote = options.a;
  }

  @Override
  public final Tile getTile(int x, int y, int zoom) {
    try {
      return remote.zzb(x, y, zoom);
    } catch (RemoteException e) {
      return null;
    }
  }
}
