/*
 * Reuses the journey map screen unchanged and only replaces its title with the trip map title once
 * the parent has done its setup.
 */
package cz.aldetor.cpsk.activity;

import android.app.Activity;
import android.os.Bundle;

import cz.aldetor.cpsk.R;

public class TripMapActivity extends JourneyMapActivity {
    public static final int DEFAULT_RESULT = Activity.RESULT_CANCELED;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getResources().getString(R.string.trip_map_title));
    }
}
