package com.google.android.gms.common.internal;

import android.os.Parcel;
import android.os.Parcelable;

import cz.aldetor.cpsk.ids.duk.models.Tariff;
import cz.aldetor.cpsk.ids.duk.models.TariffProfile;

/**
 * Parcel creator of the DÚK tariff models that write the platform Parcel directly; the index picks
 * the class (4 Tariff, 5 TariffProfile).
 */
public final class IndexedCreator implements Parcelable.Creator
{
	private final int index;

	public IndexedCreator(int index)
	{
		this.index = index;
	}

	@Override
	public Object createFromParcel(Parcel in)
	{
		switch (index)
		{
			case 4:
				return new Tariff(in);
			case 5:
				return new TariffProfile(in);
			default:
				throw new IllegalStateException("Unknown creator index " + index);
		}
	}

	@Override
	public Object[] newArray(int size)
	{
		switch (index)
		{
			case 4:
				return new Tariff[size];
			case 5:
				return new TariffProfile[size];
			default:
				throw new IllegalStateException("Unknown creator index " + index);
		}
	}
}
