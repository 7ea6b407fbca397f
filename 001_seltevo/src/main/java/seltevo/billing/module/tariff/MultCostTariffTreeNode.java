/*
 * Tree node holding one price multiplier, stored under the key "value" in the node's data hash. It
 * is shown as a label with the discount icon, edited in a FloatTextField and copied to and from
 * the XML attribute of the same name.
 */
package seltevo.billing.module.tariff;

import seltevo.billing.module.common.FloatTextField;

import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;

public class MultCostTariffTreeNode extends DefaultTariffTreeNode {
    
    private static final Icon icon = ClientUtils.getIcon("discount");
    
    private JLabel view;
    /**
     * Copy of the stored value, refreshed by extractData before each use.
     */
    private String multValue = "";
    
    private JPanel editor;
    private FloatTextField multTf;
    
    @Override
	public void init(int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent,
			Map<Integer, List<Element>> childsArray) {
		super.init(id, mtree, type, tree, config, parent, childsArray);
	}
    
    /**
     * Built lazily on the first call; multTf exists only after this, so loadData depends on
     * getEditorPanel having run first.
     */
    protected JPanel getEditorPanel() {

    	if ( editor == null ) {
    		editor = new JPanel();
    		multTf = new FloatTextField();
    		editor.add(new JLabel("Множитель цены: "));
    		editor.add(multTf);
    	}
    	return editor;        
    }    
    
    public Component getView() {
    	
    	if ( view == null )
    		view = new JLabel(icon,JLabel.LEFT);
    	
    	// Re-read on every render so the label shows data saved since the last call.
    	extractData();
    	
    	StringBuilder sb = new StringBuilder();
    	sb.append("Множитель цены: ");
        sb.append(multValue);
    	view.setText(sb.toString());
    	
    	return view;
          
    }
    
    protected void loadData() {

    	extractData();
    	multTf.setText(multValue);
    	
    }
    
    protected void serializeData() {

    	Map<String,String> data = new HashMap<String,String>();
    	// The field text is stored as typed, with no conversion to a number here.
    	data.put("value", multTf.getText());
    	setDataInHash(data);
        
    }

    private void extractData() {
    	
    	Map<String, String> data = getDataInHash();
    	multValue = Utils.maskNull(data.get("value"));	    	    	
    	
    }
    
    public void loadFromXML(Element el) {

    	Map<String, String> data = new HashMap<String, String>();
    	data.put("value", el.getAttribute("value"));
    	setDataInHash(data);
    	// saveData persists at once, so importing from XML stores the value without an editing
    	// session.
    	saveData();
    	
    }
    
    public void serializeToXML(Element el) {  
        // Refreshed first so the attribute carries the current stored value, not an older cached
        // one.
        extractData();
        el.setAttribute("value", multValue);
    }

}
