/*
 * Base panel for entity attribute filters. It holds a checklist and a combo of spec attributes and
 * fills them either from parameterTypeMap's list for this panel's parameter type or, when there is
 * no map, from the server's OpenContract response. Subclasses lay out their own controls and turn
 * them into a filter through getFilter and clearFilter. jbInit must run before the parameters are
 * updated because it creates both widgets.
 */
package ru.seltevo.oss.kernel.entity.client.filter;

import seltevo.billing.module.common.Request;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGUCheckList;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;

public abstract class FilterEntityAttrDefaultPanel<F extends FilterEntityAttr> extends BGUPanel
{
    protected BGUCheckList<EntitySpecAttr> paramsList;
    protected BGUComboBox<EntitySpecAttr> paramsCombo;

    /**
     * This is the key used to look up this panel's attributes in parameterTypeMap.
     */
    private final Integer parameterType;
    private Map<Integer, List<EntitySpecAttr>> parameterTypeMap;

    public FilterEntityAttrDefaultPanel(int parameterType, Map<Integer, List<EntitySpecAttr>> parameterTypeMap)
    {
        this.parameterType = parameterType;
        this.parameterTypeMap = parameterTypeMap;
    }

    @Override
    protected void jbInit()
    {
        paramsList = new BGUCheckList<EntitySpecAttr>();
        paramsCombo = new BGUComboBox<EntitySpecAttr>(EntitySpecAttr.class);
    }

    /**
     * Turns each child element into a spec attribute of type 6 with its "id" and "title"; a null
     * or childless node gives an empty list.
     */
    public static List<EntitySpecAttr> buildList(Node node) {
        List<EntitySpecAttr> result = new ArrayList<EntitySpecAttr>();

        if (node != null && node.hasChildNodes()) {
            for (final Element item : XMLUtils.elements(node.getChildNodes())) {
                EntitySpecAttr attr = new EntitySpecAttr();
                attr.setType(6);

                attr.setId( Utils.parseInt(XMLUtils.getAttribute(item, "id", null)));
                attr.setTitle( XMLUtils.getAttribute(item, "title", null));

                result.add(attr);
            }
            return result;
        }
        return result;
    }

    protected void setParameters(Element parameters, boolean buildList, boolean buildCombo )
    {
        if(buildList)
            paramsList.setData( buildList(parameters));
        if(buildCombo)
            paramsCombo.setModel( ClientUtils.buildComboBox( parameters, ""));
    }

    /**
     * Only the first "parameters" descendant whose pt attribute equals paramType is used; later
     * matches are ignored.
     */
    protected void setParameters(Element params, String paramType, boolean buildList, boolean buildCombo )
    {
        NodeList list = params.getElementsByTagName("parameters" );
        for( int index = 0; index < list.getLength(); index++ )
        {
            Element parameters = (Element) list.item( index );
            String pt = XMLUtils.getAttribute(parameters, "pt", null);
            if( pt != null && paramType.equals( pt)) {
                setParameters(parameters, buildList, buildCombo);
                break;
            }
        }
    }

    public void updateParameters()
    {
        // By default only the checklist is filled.
        updateParameters(true, false);
    }

    protected void updateParameters(boolean buildList, boolean buildCombo) {
        // With no map, the contract module is asked and only the checklist is filled, from the
        // parameters block with pt "2".
        if (parameterTypeMap == null) {
            Request req = getContext().newRequest("OpenContract");
            req.setModule("contract");
            Document doc = getContext().getDocument(req);
            if (ClientUtils.checkStatus(this, doc)) {
                XMLUtils.selectNode(doc, "//filters");
                setParameters(doc.getDocumentElement(), "2", true, false);
            }
        } // иначе формируем список исходя из полученного списка параметров
        else {
            // The list registered for this panel's parameter type is given directly to the
            // selected widgets.
            List<EntitySpecAttr> params = parameterTypeMap.get(parameterType);
            if(buildList)
                paramsList.setData(params);
            if(buildCombo)
                paramsCombo.setData(params);
        }
    }

    public abstract F getFilter();
    public abstract void clearFilter();
}
