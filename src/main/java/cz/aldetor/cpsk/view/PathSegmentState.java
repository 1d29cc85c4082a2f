package cz.aldetor.cpsk.view;

import java.util.Objects;

/**
 * What one PathSegment draws: the line above and below the point (type 0 none, 1 thin, 2 thick,
 * with their colours), the point's shape and colour, which lines are dashed (0 none, 1 top, 2
 * bottom, 3 both) and the stop's position, which shifts the dash pattern of every other segment.
 */
public class PathSegmentState
{
	public final int topLineType;
	public final int bottomLineType;
	public final int topLineColor;
	public final int pointColor;
	public final int bottomLineColor;
	public final int pointShape;
	public final int dashedLines;
	public final int position;

	public PathSegmentState(int topLineType, int bottomLineType, int topLineColor, int pointColor,
			int bottomLineColor, int pointShape, int dashedLines, int position)
	{
		this.topLineType = topLineType;
		this.bottomLineType = bottomLineType;
		this.topLineColor = topLineColor;
		this.pointColor = pointColor;
		this.bottomLineColor = bottomLineColor;
		this.pointShape = pointShape;
		this.dashedLines = dashedLines;
		this.position = position;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof PathSegmentState))
		{
			return false;
		}
		PathSegmentState other = (PathSegmentState) o;
		return topLineType == other.topLineType && bottomLineType == other.bottomLineType
				&& topLineColor == other.topLineColor && pointColor == other.pointColor
				&& bottomLineColor == other.bottomLineColor && pointShape == other.pointShape
				&& dashedLines == other.dashedLines && position == other.position;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(topLineType, bottomLineType, topLineColor, pointColor, bottomLineColor, pointShape,
				dashedLines, position);
	}
}
