package app.ui;

import com.google.android.gms.ads.AdListener;

/**
 * An empty listener for ads.
 */
public final class NoOpAdListener extends AdListener {

}
