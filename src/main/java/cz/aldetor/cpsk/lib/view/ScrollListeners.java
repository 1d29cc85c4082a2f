package cz.aldetor.cpsk.lib.view;

/**
 * Listeners of the scrolling views in this package.
 */
public class ScrollListeners
{
	/**
	 * Told by CustomListView whenever the first visible position or its offset changes.
	 */
	public interface OnScrollChangedListener
	{
		void onScrollChanged(int newFirstVisPos, int newFirstVisPosOffset, int oldFirstVisPos, int oldFirstVisPosOffset);
	}
}
