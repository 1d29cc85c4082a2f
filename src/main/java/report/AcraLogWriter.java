package report;

/**
 * The helper that the products database hands to its prepackaged-database migration callback
 * (SchemaMigrationCallback); kind tells which database built it.
 */
public final class AcraLogWriter
{
	public final int kind;

	public AcraLogWriter(int kind)
	{
		this.kind = kind;
	}
}
