/*
 * Builds styled text from SAX events. startElement opens a zero-length Mark at the current end of
 * spannableStringBuilder, characters appends text with white space collapsed, and endElement turns
 * the matching Mark into its style span over the text added since. Block tags add a line break
 * before and after, br adds one at its end tag, and img adds an image character at once.
 * spannableStringBuilder must be set before the first event, since every handler writes into it.
 */
package cz.aldetor.cpsk.style;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.QuoteSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.XMLReader;

import java.util.Locale;

/**
 * SAX handler of TrainTextFormatter.parseHtml: appends the text to spannableStringBuilder and
 * styles it by the tags. A tag it does not know goes to tagHandler, which gets the first word on
 * every tag, so that the app's span classes take precedence.
 */
public class HtmlSaxHandler implements ContentHandler
{
	public SpannableStringBuilder spannableStringBuilder;
	/**
	 * Asked first on every start and end tag, lower-cased; a true answer skips all built-in
	 * handling of that event.
	 */
	public HtmlTagHandler tagHandler;
	/**
	 * Only passed on to tagHandler.
	 */
	public XMLReader reader;
	/**
	 * Optional; without it, or when it gives null, an img tag adds nothing.
	 */
	public Html.ImageGetter imageGetter;

	/** Open mark of a styled range; the end tag replaces it by the style. */
	private static final class Mark
	{
		final String tag;
		/**
		 * Null when the tag has no style, so its end tag still finds and removes the mark but
		 * applies nothing.
		 */
		final Object style;

		Mark(String tag, Object style)
		{
			this.tag = tag;
			this.style = style;
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		// Lower-cased with Locale.ROOT so that upper-case tags match too, whatever the device
		// locale.
		String tag = localName.toLowerCase(Locale.ROOT);
		if (tagHandler != null && tagHandler.handleStartTag(tag, attributes, spannableStringBuilder, reader))
		{
			return;
		}
		switch (tag)
		{
			case "br":
				// handled at the end tag
				break;
			case "p":
			case "div":
			case "ul":
			case "li":
				paragraph();
				// Only align="center", in any case, gives a style; a block tag without it still
				// gets a null mark so that its end tag pairs up.
				start(tag, "center".equalsIgnoreCase(attributes.getValue("", "align"))
						? new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER) : null);
				break;
			case "b":
			case "strong":
				start(tag, new StyleSpan(Typeface.BOLD));
				break;
			case "i":
			case "em":
			case "cite":
			case "dfn":
				start(tag, new StyleSpan(Typeface.ITALIC));
				break;
			case "u":
				start(tag, new UnderlineSpan());
				break;
			case "s":
			case "strike":
			case "del":
				start(tag, new StrikethroughSpan());
				break;
			case "tt":
				start(tag, new TypefaceSpan("monospace"));
				break;
			case "sup":
				start(tag, new SuperscriptSpan());
				break;
			case "sub":
				start(tag, new SubscriptSpan());
				break;
			case "blockquote":
				paragraph();
				start(tag, new QuoteSpan());
				break;
			case "a":
				String href = attributes.getValue("", "href");
				start(tag, href != null ? new URLSpan(href) : null);
				break;
			case "font":
				start(tag, fontColor(attributes.getValue("", "color")));
				break;
			case "img":
				image(attributes.getValue("", "src"));
				break;
			default:
				// Tags h0 to h9 become bold paragraphs without a change of text size; any other
				// unknown tag is ignored and its text kept unstyled.
				if (tag.length() == 2 && tag.charAt(0) == 'h' && Character.isDigit(tag.charAt(1)))
				{
					paragraph();
					start(tag, new StyleSpan(Typeface.BOLD));
				}
				break;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		String tag = localName.toLowerCase(Locale.ROOT);
		if (tagHandler != null && tagHandler.handleEndTag(tag, spannableStringBuilder, reader))
		{
			return;
		}
		if (tag.equals("br"))
		{
			// Each br gives exactly one newline, unlike paragraph, which never doubles one.
			spannableStringBuilder.append('\n');
			return;
		}
		end(tag);
		// Block tags also end with a line break, so the text that follows starts on a new line.
		if (tag.equals("p") || tag.equals("div") || tag.equals("ul") || tag.equals("li") || tag.equals("blockquote")
				|| (tag.length() == 2 && tag.charAt(0) == 'h' && Character.isDigit(tag.charAt(1))))
		{
			paragraph();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		// Runs of white space collapse to one space, also across the text already appended.
		StringBuilder sb = new StringBuilder();
		// Example: with the builder ending in "a", the chunk "  b\n c" appends " b c". At the very
		// start of the text prev counts as a newline, so leading white space is dropped, as is
		// white space right after a newline.
		for (int i = start; i < start + length; i++)
		{
			char c = ch[i];
			if (c == ' ' || c == '\n' || c == '\t' || c == '\r')
			{
				int len = sb.length();
				char prev;
				if (len == 0)
				{
					len = spannableStringBuilder.length();
					prev = len == 0 ? '\n' : spannableStringBuilder.charAt(len - 1);
				}
				else
				{
					prev = sb.charAt(len - 1);
				}
				if (prev != ' ' && prev != '\n')
				{
					sb.append(' ');
				}
			}
			else
			{
				sb.append(c);
			}
		}
		spannableStringBuilder.append(sb);
	}

	private void paragraph()
	{
		int len = spannableStringBuilder.length();
		// Adds a newline only when there is text that does not already end in one, so adjacent or
		// nested blocks give a single break.
		if (len > 0 && spannableStringBuilder.charAt(len - 1) != '\n')
		{
			spannableStringBuilder.append('\n');
		}
	}

	private void start(String tag, Object style)
	{
		int len = spannableStringBuilder.length();
		// A zero-length SPAN_MARK_MARK span stays at its offset while text is appended after it,
		// so getSpanStart later gives where the tag began.
		spannableStringBuilder.setSpan(new Mark(tag, style), len, len, Spanned.SPAN_MARK_MARK);
	}

	private void end(String tag)
	{
		// Takes the last matching mark in the array getSpans returns; an end tag with no open
		// mark, img included, changes nothing.
		Mark[] marks = spannableStringBuilder.getSpans(0, spannableStringBuilder.length(), Mark.class);
		for (int i = marks.length - 1; i >= 0; i--)
		{
			if (marks[i].tag.equals(tag))
			{
				int where = spannableStringBuilder.getSpanStart(marks[i]);
				spannableStringBuilder.removeSpan(marks[i]);
				int len = spannableStringBuilder.length();
				// An element that enclosed no text gets no span.
				if (marks[i].style != null && where != len)
				{
					spannableStringBuilder.setSpan(marks[i].style, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				return;
			}
		}
	}

	private static Object fontColor(String color)
	{
		if (color == null)
		{
			return null;
		}
		try
		{
			// Color.parseColor throws IllegalArgumentException on an unknown colour, which leaves
			// the font tag unstyled; the OR sets the alpha byte to FF so every colour is opaque.
			return new ForegroundColorSpan(Color.parseColor(color.trim()) | 0xFF000000);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	private void image(String source)
	{
		Drawable d = imageGetter != null ? imageGetter.getDrawable(source) : null;
		if (d == null)
		{
			return;
		}
		int len = spannableStringBuilder.length();
		// The object replacement character stands in the text for the image, and the ImageSpan
		// covers just that one character.
		spannableStringBuilder.append('\uFFFC');
		spannableStringBuilder.setSpan(new ImageSpan(d, source), len, len + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * This and the remaining callbacks do nothing, so skipped entities and processing instructions
	 * add no text.
	 */
	@Override
	public void setDocumentLocator(Locator locator)
	{
	}

	@Override
	public void startDocument()
	{
	}

	@Override
	public void endDocument()
	{
	}

	@Override
	public void startPrefixMapping(String prefix, String uri)
	{
	}

	@Override
	public void endPrefixMapping(String prefix)
	{
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
	{
	}

	@Override
	public void processingInstruction(String target, String data)
	{
	}

	@Override
	public void skippedEntity(String name)
	{
	}
}
