package cz.aldetor.cpsk.style;

import android.text.Editable;

import org.xml.sax.Attributes;
import org.xml.sax.XMLReader;

/**
 * Hooks into HTML parsing. output is the text built so far, so spans can be attached to it.
 */
public interface HtmlTagHandler {
    /**
     * Called when the parser encounters an opening tag.
     */
    boolean handleStartTag(String tag, Attributes attributes, Editable output, XMLReader xmlReader);

    /**
     * Called when the parser encounters a closing tag.
     */
    boolean handleEndTag(String tag, Editable output, XMLReader xmlReader);
}
