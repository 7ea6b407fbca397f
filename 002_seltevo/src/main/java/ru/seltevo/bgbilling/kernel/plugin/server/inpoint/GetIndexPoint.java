package ru.seltevo.bgbilling.kernel.plugin.server.inpoint;

import seltevo.billing.common.BGException;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Finds the postal index of a house when its street has none.
 */
public interface GetIndexPoint
{
	/**
	 * The index of house (number, -1 when unknown, and frac, may be null) in the street, or
	 * null/empty when not found.
	 */
	public String getIndex( Connection con, Logger log, int streetId, int house, String frac )
		throws SQLException, BGException;
}
