package cz.aldetor.cpsk.style;

/**
 * Marks the spans that CustomHtml.CustomTagHandler opens for its own span classes, so that their
 * end tags can be told apart.
 */
public interface SpanMarker
{
}
