/*
 * Adapts a web-service directory port to the Directory interface for one entry class, handing
 * reads straight to the service.
 */
package ru.seltevo.bgbilling.kernel.directory.api.client;

import seltevo.billing.common.BGException;

import java.util.List;

import javax.xml.ws.Holder;

import ru.seltevo.bgbilling.kernel.directory.api.common.AbstractWSDirectory;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.common.model.IdTitle;

class ClientDirectoryView<K extends IdTitle> implements Directory<K> {

    private final AbstractWSDirectory<K> directory;
    private final Class<K> clazz;

    public ClientDirectoryView( AbstractWSDirectory<K> directory, Class<K> clazz ) {

        this.directory = directory;
        this.clazz = clazz;
    }

    @Override
    public K get( int id ) throws BGException {

        return directory.get( id );
    }

    @Override
    public K get( String title ) throws BGException {

        return null;
    }

    @Override
    public List<K> list() throws BGException {

        return directory.list();
    }

    @Override
    public int delete( int id ) throws BGException {

        // The service returns a new version after a delete, and it is stored for this class so
        // later version checks see the change.
        long version = directory.delete( id );
        ClientDirectoryFactory.setLastModified( clazz, version );
        // Reports one deleted row whatever the service did, since the service returns only a
        // version.
        return 1;
    }

    @Override
    public void update( K k ) throws BGException {

        // The holder lets the service hand back an updated object, and the caller's object then
        // takes the id from the holder's value.
        Holder<K> holder = new Holder<K>( k );
        directory.update( holder );
        k.setId( holder.value.getId() );
    }
}
