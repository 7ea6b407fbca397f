/*
 * Reads a tariff tree description from an XML document and answers lookups about node types: their
 * classes, allowed child types, titles, sort flags, menu items and directories. The constructor
 * fills the lookup data in three passes: node elements under /data/tree/node by type, the root
 * type from /data/tree, and directory classes from /data/directory. Node, directory and menu
 * objects are then created by reflection from the stored class names. A failed creation is printed
 * and gives null or a skipped item instead of an exception.
 */
package seltevo.billing.module.tariff;

import seltevo.billing.module.tariff.directory.Directory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ModuleTariffConfig {

    /**
     * Type to its node element, kept in document order so the directory fallback in
     * getType_TitleChilds lists types in the order they appear in the XML.
     */
    private Map<String, Element>  typesElements;
    /**
     * Type to the class name taken from the class1 attribute, used by createNodeByType.
     */
    private Map<String, String> typesClasses;
    
    /**
     * Directory name to class name; a repeated name keeps the last class read.
     */
    private Map<String, String> directories;

    private Document doc;
    private String rootType;
    
    public ModuleTariffConfig(final Document doc)
    {
    	typesElements = new LinkedHashMap<String, Element>();
    	typesClasses = new HashMap<String, String>();
    	
    	directories = new HashMap<String,String>();
    	
        this.doc = doc;
        loadNodeTypes();
        loadRootNode();
        initDirs();
    }  
    
     private void loadNodeTypes() {
    	
    	NodeList types = XMLUtils.selectNodesFromDocElement(this.doc,"/data/tree/node");
    	
    	for ( int i = 0;i < types.getLength();i++) {
    		
			Element el = (Element)types.item(i);
			String type = el.getAttribute("type");
			String className = el.getAttribute("class1");
			// DOM getAttribute returns an empty string, not null, for an absent attribute, so
			// every node element is registered, under an empty type if it has none; a later
			// element with the same type replaces the earlier one.
			if ( type != null ) {
				this.typesElements.put(type, el);
				if ( className != null )
					this.typesClasses.put(type, className);
			}
		}
	}
     
     private void loadRootNode() {
    	 
    	 NodeList nl = XMLUtils.selectNodesFromDocElement(this.doc, "/data/tree");
    	 if ( nl.getLength() != 0 ) {
    		 Element treeConf = (Element) nl.item(0);
    		 // If the document has no /data/tree element, rootType stays null.
    		 this.rootType = treeConf.getAttribute("root");
    	 }    	
     }
    
     private void initDirs() {
    	 NodeList dirsList = XMLUtils.selectNodesFromDocElement(this.doc, "/data/directory");    	 
    	 for ( int i = 0;i < dirsList.getLength();i++) {
    		 Element dir = (Element) dirsList.item(i);
    		 String className = dir.getAttribute("class");
    		 String dirName = dir.getAttribute("name");
    		 if (  className != null && dirName != null )
    			 this.directories.put(dirName, className);    				 		
    	 }
     }
    
    /**
     * Instantiates the type's class through its no-argument constructor; an unknown type, a
     * missing class or a failed cast is printed to stderr and null is returned, so callers must
     * handle null.
     */
    public TariffTreeNode createNodeByType(String type) {
    	TariffTreeNode result = null;
    	String className = this.typesClasses.get(type);
    	try {
			result = (TariffTreeNode) Class.forName(className).newInstance();
		} catch (Exception ex) {
			System.err.println("Can't create node TYPE => " + type + " ;ClassName => " + className);
		}  
		return result;
    }
    
    /**
     * Entry 0 of nodes is removed from the caller's map, and the rest is handed to init for the
     * children. If entry 0 exists, its first element supplies the root id and data; otherwise
     * tree.createNode makes a new root of rootType. The root is always marked non-editable.
     */
    public TariffTreeNode getRootNode(int mtree, Map<Integer, List<Element>> nodes, TariffTree tree) {
        TariffTreeNode result = null;
        int rootId = -1;
        List<Element> rootEl = nodes.remove(new Integer(0));
        if (rootEl == null) rootId = tree.createNode(mtree, this.rootType,0);
        else rootId = Integer.parseInt((rootEl.get(0)).getAttribute("id"));
        result = createNodeByType(this.rootType);
        result.init(rootId, mtree, this.rootType, tree, this, null, nodes);
        result.setEditable(false);
        if (rootEl != null) {
            String data = (rootEl.get(0)).getAttribute("data");
            result.setData(data);
        }
        return result;        
    }

    /**
     * Maps each child type to its title, in the order of the type element's direct children named
     * node. If there are none and the type's category is directory, it falls back to every
     * registered type not in category deprecated whose title passes Utils.notBlankString. An
     * unknown type gives an empty map.
     */
    public Map<String,String> getType_TitleChilds(String type) {
    	
    	Map<String,String> result = new LinkedHashMap<String,String>();
    	Element typeRef = typesElements.get(type);
    	if ( typeRef != null ) {
    		NodeList childs = typeRef.getChildNodes();
    		int size = childs.getLength();
    		for ( int i = 0;i < size;i++) {
    			Node node = childs.item(i);
    			if ( node.getNodeName().equals("node")) {
    				Element el = (Element)node;
    				String tp = el.getAttribute("type");
    		    	String title = getTypeTitle(tp);
    		    	result.put(tp, title);
    			}
    		}
    		    		    		
    		String category = typeRef.getAttribute("category");
    		if ( result.size() == 0 && "directory".equals(category)) {
    			for ( Element el: typesElements.values() ) {
    				category = el.getAttribute("category");
    				if ( category.equals("deprecated") ) continue;
    				String typeName = el.getAttribute("type");
    				String typeTitle = getTypeTitle(typeName);
    				if ( Utils.notBlankString(typeTitle) ) result.put(typeName, typeTitle);    			
    			}
    		}
    	}
    		
    	return result;
    }

    public String getTypeTitle(String type) {
    	// Fallback title, returned only for an unknown type; a known type without a title
    	// attribute gives an empty string.
    	String result = "Безымянный тип";
    	Element typeRef = typesElements.get(type);
    	if ( typeRef != null ) {
    		result = typeRef.getAttribute("title");
    	}
    	return result;
    }
    
    public Element getTypeElement(String type) {
    	return this.typesElements.get(type);
    }
    
    /**
     * Creates a fresh directory instance on every call and sets its name; the order follows the
     * HashMap and is not defined, and a class that fails to load is printed and skipped.
     */
    public Vector<Directory> getDirectories() {
    	
    	Vector<Directory> result = new Vector<Directory>();
    	
    	for ( String dirName: this.directories.keySet()) {
    		String className = this.directories.get(dirName);    		
    		try{	    			
    			
    			 Directory directory = (Directory) Class.forName(className).newInstance();
    			 if ( directory != null ) { 
	    			 directory.setName(dirName);
	    			 result.add(directory);
    			 }
    		} catch (Exception e) {
    			e.printStackTrace();
    		}    		
    	}
    	
    	return result;
    }
    
    /** Проверяет надо ли сортировать дочерние узлы искомого типа */
    public boolean childsSortNeed(String type) {
    	boolean result = false;
    	Element el = this.typesElements.get(type);
    	if ( el != null ) {
        	// Only the exact text "true" enables sorting; an absent attribute reads as an empty
        	// string and gives false.
        	result = el.getAttribute("sort_childs").equals("true");
        }
    	return result;
    }
    
    /**
     * Creates one item per menu element anywhere below the type element, because
     * getElementsByTagName searches all descendants. It returns null for an unknown type or when
     * there are no menu elements, and a slot stays null if its class fails to load.
     */
    public TariffNodeMenuItem[] getMenuItems(String type) {        
        TariffNodeMenuItem[] result = null;
        Element el = this.typesElements.get(type);
        if ( el == null ) {
        	System.err.println("ModuleTariffConfig::getMenuItems Can't find reference of " + type);
        } else {
        	NodeList nl = el.getElementsByTagName("menu");    		int length = nl.getLength();
    		if ( length > 0 ) {
    			result = new TariffNodeMenuItem[length];
    			for ( int i = 0;i < length;i++ ) {
    				Element menuRef = (Element)nl.item(i);
    				String className = menuRef.getAttribute("class");
    				String title = menuRef.getAttribute("title");
    				try {
						TariffNodeMenuItem item = (TariffNodeMenuItem)Class.forName(className).newInstance();
						item.setTitle(title);
						result[i] = item;
					} catch (Exception e) {
						e.printStackTrace();
					}
    			}    			
    		}
        }
        return result;
    }


}
