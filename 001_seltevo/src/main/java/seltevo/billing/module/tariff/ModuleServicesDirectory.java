/*
 * A read-only directory of one module's services, filled from the server. loadDir sends a
 * GetServiceList request for the module id and turns each /data/services/service element into a
 * DirectoryItem with its title and numeric id, which it adds to the inherited items list. addValue
 * and removeValue change nothing.
 */
package seltevo.billing.module.tariff;

import seltevo.billing.module.common.Request;
import seltevo.billing.module.tariff.directory.DefaultDirectory;
import seltevo.billing.module.tariff.directory.DirectoryItem;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.common.XMLUtils;

/**
 * Справочник услуг модуля.
 *
 */
public class ModuleServicesDirectory extends DefaultDirectory
{

    protected void loadDir(final int mid)
    {
        Request request = new Request();
        request.setModule("service");
        request.setAction("GetServiceList");
        request.setModuleID(String.valueOf(mid));

        Document doc = getDoc(request);
        // When no document comes back, the items list is left as it was.
        if (doc != null)
        {
            NodeList servList = XMLUtils.selectNodesFromDocElement(doc, "/data/services/service");
            for (int i = 0; i < servList.getLength(); i++)
            {
                Element service = (Element)servList.item(i);

				DirectoryItem di = new DirectoryItem();
				di.setTitle(service.getAttribute("title"));
                // A non-numeric id makes Integer.parseInt throw, which ends the loop but keeps the
                // items added so far.
                di.setCode(Integer.parseInt(service.getAttribute("id")));
				items.add(di);
            }
        }
    }

    public int addValue(String value)
    {
        // New services cannot be added here, and -1 is returned instead of a code.
        return -1;
    }

    public void removeValue(int code)
    {
        // значения не удаляются
    }
}
