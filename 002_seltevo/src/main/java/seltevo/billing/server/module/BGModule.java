package seltevo.billing.server.module;

import seltevo.billing.common.VersionInfo;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.common.XMLUtils;

/**
 * Описание модуля.
 */
public class BGModule
{
	private String id = null;
	private String name = null;
	private String title = null;
	private String version = null;
	private String packageServer = null;

	private VersionInfo versionInfo = null;

	private Document document = null;

	private int moduleUID = 0;

	private Map<String, BGModuleElement> extensionMap = new HashMap<String, BGModuleElement>();

	/**
	 * @return the extensionMap
	 */
	public Map<String, BGModuleElement> getExtensionMap()
	{
		return extensionMap;
	}


	public String getId()
	{
		return id;
	}
	/**
	 * @return the moduleUID
	 */
	public int getModuleUID()
	{
		return moduleUID;
	}
	public String getName()
	{
		return name;
	}
	/**
	 * @return the version
	 */
	public String getVersion()
	{
		return version;
	}
	/**
	 * @return the versionInfo
	 */
	public VersionInfo getVersionInfo()
	{
		// Loaded from the name on first call and then cached, so a later setName does not refresh
		// it.
		if (versionInfo == null)
			versionInfo = VersionInfo.getVersionInfo(name);
		return versionInfo;
	}

	/**
	 * @return the document
	 */
	public Document getDocument()
	{
		return document;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @param moduleUID the moduleUID to set
	 */
	public void setModuleUID(int moduleUID)
	{
		this.moduleUID = moduleUID;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(String version)
	{
		this.version = version;
	}

	/**
	 * @param document the document to set
	 */
	public void setDocument(Document document)
	{
		this.document = document;
		// Overwrites id, name and version set earlier (for example from the database). An absent
		// attribute gives an empty string, not null.
		Element rootElement = document.getDocumentElement();

		id = rootElement.getAttribute("id");
		name = rootElement.getAttribute("name");
		version = rootElement.getAttribute("version");

		// The absolute path only matches when the root element is named "module".
		NodeList extensionList = XMLUtils.selectNodes(document.getDocumentElement(), "/module/extension");

		for (int index = 0; index < extensionList.getLength(); index++)
		{
			BGModuleElement moduleElement = new BGModuleElement();

			Element extension = (Element) extensionList.item(index);

			String point = extension.getAttribute("point");

			moduleElement.setElement(extension);
			moduleElement.setModule(this);

			// Extensions with a blank point are skipped. For a duplicate point the last one wins.
			// The map is never cleared, so calling this again adds to the earlier entries.
			if (point != null && point.trim().length() > 0)
				extensionMap.put(point, moduleElement);
		}
	}

	/**
	 * @return the packageServer
	 */
	public String getPackageServer()
	{
		return packageServer;
	}

	/**
	 * @param packageServer the packageServer to set
	 */
	public void setPackageServer(String packageServer)
	{
		this.packageServer = packageServer;
	}

	/**
	 * @return the title
	 */
	public String getTitle()
	{
		return title;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title)
	{
		this.title = title;
	}
}
