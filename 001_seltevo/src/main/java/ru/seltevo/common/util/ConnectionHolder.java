package ru.seltevo.common.util;

import java.sql.Connection;

/**
 * Something that holds a database connection for the code running in it.
 */
public interface ConnectionHolder
{
	Connection getConnection();
}
