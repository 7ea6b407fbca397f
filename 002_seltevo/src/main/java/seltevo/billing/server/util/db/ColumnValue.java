package seltevo.billing.server.util.db;

/**
 * A value given to a column when rows are written by TableCopier: either a value bound as a
 * statement parameter (quoted), or a piece of SQL put into the statement as it is, e.g. "NULL"
 * or "''".
 */
public class ColumnValue
{
	private final boolean quoted;
	private final Object value;

	public ColumnValue( boolean quoted, Object value )
	{
		this.quoted = quoted;
		this.value = value;
	}

	/** true - the value is bound as a parameter, false - it is SQL text. */
	public boolean isQuoted()
	{
		return quoted;
	}

	public Object getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return quoted ? "'" + value + "'" : String.valueOf( value );
	}
}
