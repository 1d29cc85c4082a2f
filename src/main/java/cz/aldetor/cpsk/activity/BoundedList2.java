/*
 * Keeps an ArrayList to at most maxSize elements: each add(Object) that pushes the size past the
 * limit removes the element at index 0.
 */
package cz.aldetor.cpsk.activity;

import java.util.ArrayList;

// Jednoduchý list s maximální délkou (starý prvek vypadne)
public final class BoundedList2 extends ArrayList
{
	public final int mode;
	public final int maxSize;

	public BoundedList2(int maxSize, int mode)
	{
		this.mode = mode;
		this.maxSize = maxSize;
	}

	@Override
	public boolean add(Object o)
	{
		final boolean res = super.add(o);
		if (size() > maxSize)
		{
			// For example, with maxSize 3 and [a, b, c], adding d leaves [b, c, d].
			remove(0);
		}
		return res;
	}
}
