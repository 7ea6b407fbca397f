package ru.seltevo.bgbilling.kernel.directory.api.common;

import java.util.List;

import javax.jws.WebParam;
import javax.xml.ws.Holder;

import ru.seltevo.common.model.IdTitle;
import seltevo.billing.common.BGException;

/**
 * Web service of a directory: its items by id, the whole list, saving an item (the holder brings
 * back the server's copy with its id), deleting one (answered with the directory's new version)
 * and the directory's current version.
 */
public interface AbstractWSDirectory<K extends IdTitle>
{
	public K get( @WebParam(name = "id") int id )
		throws BGException;

	public List<K> list()
		throws BGException;

	public void update( @WebParam(name = "item", mode = WebParam.Mode.INOUT) Holder<K> item )
		throws BGException;

	public long delete( @WebParam(name = "id") int id )
		throws BGException;

	public long version()
		throws BGException;
}
