package tuples;

/**
 * Three values kept together, read through the public fields.
 */
public final class ValueTriple
{
	public final Object first;
	public final Object second;
	public final Object third;

	public ValueTriple(Object first, Object second, Object third)
	{
		this.first = first;
		this.second = second;
		this.third = third;
	}
}
