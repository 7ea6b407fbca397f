/*
 * Builds client-side directory views that read and write directory entries through a web-service
 * port. It first asks the inherited version check whether a view is needed at all, then compares
 * the caller's known version with the server's to decide whether the cached view must be
 * refreshed. The raw view is wrapped by the inherited cached-view factory together with the shared
 * listener.
 */
package ru.seltevo.bgbilling.kernel.directory.api.client;

import seltevo.billing.common.BGException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.directory.api.common.AbstractWSDirectory;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryFactory;
import ru.seltevo.common.model.IdTitle;

public class ClientDirectoryFactory extends DirectoryFactory {

    static PropertyChangeListener listener = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {

        }
        
    };

    public static <K extends IdTitle> Directory<K> newDirectory( ClientContext ctx, Class<K> clazz, Class<? extends AbstractWSDirectory<K>> ws, int mid, long version ) throws BGException {

        // When the inherited check accepts this class and version, nothing is built and the caller
        // gets null.
        if( checkVersion( clazz, version ) ) {

            return null;
        }

        AbstractWSDirectory<K> wsDirectory = ctx.getPort( ws, mid );
        boolean update = true;

        // A version of zero or less always forces an update; for example, a known version of 5
        // against a server version of 5 gives update false, and against 7 gives true.
        if( version > 0 ) {

            update = wsDirectory.version() != version;
        }

        Directory<K> support = new ClientDirectoryView<K>( wsDirectory, clazz );
        return newCachedView( clazz, mid, support, listener, update );
    }

    /**
     * Lets the view in this package record the version that a server-side delete returns.
     */
    protected static <K extends IdTitle> void setLastModified( Class<K> clazz, long lastModified ) {

        setVersion( clazz, lastModified );
    }
}
