package seltevo.billing.server.admin.reports;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;

/**
 * Report rows from a collection of maps, a field's value is the map entry of the field's name.
 * A null collection gives an empty source.
 */
public class BGMapCollectionDataSource
	implements JRRewindableDataSource
{
	private Collection<Map<String, Object>> rows;
	private Iterator<Map<String, Object>> iterator;
	private Map<String, Object> current;

	public BGMapCollectionDataSource(Collection<Map<String, Object>> rows)
	{
		this.rows = rows != null ? rows : Collections.<Map<String, Object>>emptyList();
		this.iterator = this.rows.iterator();
	}

	public boolean next()
		throws JRException
	{
		if (iterator.hasNext())
		{
			current = iterator.next();
			return true;
		}
		current = null;
		return false;
	}

	public Object getFieldValue(JRField field)
		throws JRException
	{
		return current != null ? current.get(field.getName()) : null;
	}

	public void moveFirst()
		throws JRException
	{
		iterator = rows.iterator();
		current = null;
	}
}
