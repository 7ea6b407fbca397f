/*
 * Fills a directory from the tariff module's TreesWithModuleList response for one mtree, turning
 * each item element into a code and title. addValue only returns -1 and removeValue does nothing,
 * so loadDir is the only source of entries.
 */
package seltevo.billing.module.tariff;

import seltevo.billing.module.common.Request;
import seltevo.billing.module.tariff.directory.DefaultDirectory;
import seltevo.billing.module.tariff.directory.DirectoryItem;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.common.Utils;

public class ModuleTariffDirectory extends DefaultDirectory {
	
	public ModuleTariffDirectory() {
		super();		
	}

	public int addValue(String value) {
		return -1;		
	}

	protected void loadDir(int mtree) {
		
		// Cleared first, so a null response leaves the directory empty rather than keeping old
		// entries.
		this.items.clear();
			
		Request req = new Request();
		req.setModule("tariff");
		req.setAction("TreesWithModuleList");
		req.setModuleID(mtree);
		Document doc = getDoc(req);
		if (doc == null) {
			return;
		}
		
		NodeList items = doc.getElementsByTagName("item");
		int size = items.getLength();
		for ( int i = 0;i < size;i++) {	
			Element item = (Element)items.item(i);
			DirectoryItem di = new DirectoryItem();
			// Id parsed by Utils.parseInt with default 0.
			di.setCode(Utils.parseInt(item.getAttribute("id"),0));
			di.setTitle(item.getAttribute("title"));
			this.items.add(di);			
		}
		
	}	

	public void removeValue(int code) { }
	
}
