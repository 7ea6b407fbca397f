package seltevo.billing.server.admin.reports;

import java.sql.ResultSet;

import net.sf.jasperreports.engine.JRResultSetDataSource;

/**
 * Report rows from an SQL result set; fields are read by column label.
 */
public class BGRSDataSource
	extends JRResultSetDataSource
{
	public BGRSDataSource(ResultSet rs)
	{
		super(rs);
	}
}
