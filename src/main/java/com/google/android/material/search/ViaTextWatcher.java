package com.google.android.material.search;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import cz.aldetor.cpsk.view.FjParamExtParams;

/**
 * The app's own text watcher (the name is the app's, not the Material library's); kind 2 serves
 * the via field of FjParamExtParams: its clear button shows only while a via stop is set.
 */
public final class ViaTextWatcher implements TextWatcher
{
	public final Object target;
	public final int kind;

	public ViaTextWatcher(Object target, int kind)
	{
		this.target = target;
		this.kind = kind;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		if (kind == 2)
			((FjParamExtParams) target).clearViaButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
	}
}
