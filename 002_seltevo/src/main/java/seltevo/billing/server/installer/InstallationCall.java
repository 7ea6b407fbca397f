package seltevo.billing.server.installer;

import java.io.File;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * One step of a module install. executeCalls creates it by its simple class name inside this
 * package, using a no-argument constructor.
 */
public interface InstallationCall {
    boolean call(File zip, String param);

    /**
     * будет удален, используйте call(File zip, String param)
     */
    @Deprecated
    boolean call(Setup setup, File zip, String param);
}
