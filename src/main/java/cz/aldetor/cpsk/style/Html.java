package cz.aldetor.cpsk.style;

import android.graphics.drawable.Drawable;
import android.text.Spanned;

/**
 * HTML to spans as the app's texts need it: the tags the platform's Html knows, with every other
 * tag (and the app's span classes) handed to a TagHandler. Parsed by TrainTextFormatter.parseHtml.
 */
public final class Html
{
	/** Receives the tags the converter does not style itself; see HtmlTagHandler. */
	public interface TagHandler extends HtmlTagHandler
	{
	}

	/** Gives the drawable for the source of an img tag, or null to leave it out. */
	public interface ImageGetter
	{
		Drawable getDrawable(String source);
	}

	private Html()
	{
	}

	public static Spanned fromHtml(String source, ImageGetter imageGetter, HtmlTagHandler tagHandler)
	{
		return TrainTextFormatter.parseHtml(source, tagHandler, imageGetter);
	}
}
