package com.google.gson.internal;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import app.container.BaseTaskHost;
import app.favorites.FavoritesStore;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import cz.aldetor.cpsk.view.FavoritesProvider;

/**
 * The app's own small callbacks, one class for several of them (the name is the app's, not the
 * JSON library's). kind picks the role: 3 the fragment navigator's logger (it only needs to be
 * present), 4 sizes a spacer view to the status-bar inset, 5 ends the remote-config settings
 * update, 6 and 7 give the favourites store of the departures (6) and journeys (7) forms.
 */
public final class MiscCallbacks implements OnApplyWindowInsetsListener, OnCompleteListener<Void>, FavoritesProvider
{
	public final int kind;

	public MiscCallbacks(int kind)
	{
		this.kind = kind;
	}

	@NonNull
	@Override
	public final WindowInsetsCompat onApplyWindowInsets(@NonNull View view, @NonNull WindowInsetsCompat insets)
	{
		int top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params != null && params.height != top)
		{
			params.height = top;
			view.setLayoutParams(params);
		}
		return insets;
	}

	@Override
	public final void onComplete(@NonNull Task<Void> task)
	{
		// Nothing waits for the settings; a failed update keeps the default fetch interval.
	}

	@Override
	public final FavoritesStore getFavorites()
	{
		return kind == 6 ? BaseTaskHost.instance.getDbHelper() : BaseTaskHost.instance.getSyncManager();
	}
}
