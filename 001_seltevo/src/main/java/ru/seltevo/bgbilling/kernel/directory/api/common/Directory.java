package ru.seltevo.bgbilling.kernel.directory.api.common;

import seltevo.billing.common.BGException;

import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * A directory of id/title records of one kind: read, listed, changed and deleted by id. Client
 * views work through a web service, server ones on a database connection.
 */
public interface Directory<K extends IdTitle>
{
	/**
	 * The record with this id, or null.
	 */
	public K get( int id )
		throws BGException;

	/**
	 * The record with this title, or null.
	 */
	public K get( String title )
		throws BGException;

	public List<K> list()
		throws BGException;

	/**
	 * Stores the record; a new one gets its id set on k.
	 */
	public void update( K k )
		throws BGException;

	/**
	 * Deletes the record, returns the count of records deleted.
	 */
	public int delete( int id )
		throws BGException;
}
