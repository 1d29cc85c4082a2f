package listener;

/**
 * A screen that shows hints under its action bar: it places the hint's arrow and hears when a
 * hint is shown or hidden. The hint is identified by its flag.
 */
public interface HintListener
{
	int getHintWidthDp(int hintFlag);

	void onHintShown(int hintFlag);

	void onHintHidden(int hintFlag);
}
