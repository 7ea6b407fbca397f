/*
 * Prepares data for a charge editor. It always writes the tree of charge types, and it also writes
 * one existing charge when a positive id is given. All charge types are loaded into the list field
 * once; addChilds then walks that list recursively from parent 0 and nests item elements to match
 * the parent links.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.bean.PaymentAndChargeTypeManager;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Charge;
import seltevo.billing.server.contract.bean.ChargeManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.balance.common.bean.ChargeType;
import ru.seltevo.common.Utils;

public class ActionContractCharge  extends ActionBase
{
    /**
     * The list is shared between doAction and the recursive addChilds calls, and it must be loaded
     * before addChilds runs.
     */
    private List<ChargeType> list = new ArrayList<ChargeType>();

    @Override
    public void doAction() throws SQLException, BGException
    {
        Element chargeTypesEl = createElement( this.rootNode, "chargeTypes" );
        
        PaymentAndChargeTypeManager pctm = new PaymentAndChargeTypeManager(this.con);
        list = pctm.getChargeTypes(0, null);

        addChilds(0 , chargeTypesEl);

        int id  = getIntParameter("id", -1);
        // With no id, or id 0 or less, only the type tree is written; an id with no matching
        // charge adds no charge element either.
        if (id <= 0)
            return;

        Charge charge = new ChargeManager(this.con).getChargeByID(id);
        if(charge != null){
            Element chargeEl = createElement( this.rootNode, "charge" );
            chargeEl.setAttribute("date",TimeUtils.formatDate(charge.getChargeDate()));
            chargeEl.setAttribute("pt",String.valueOf(charge.getChargeTypeID()));
            chargeEl.setAttribute("summa",Utils.formatBigDecimalSumm(charge.getSumma()));
            chargeEl.setAttribute("comment",charge.getComment());
        }
    }

    /**
     * Each call scans the whole list for direct children of up and recurses into each one found,
     * so the work grows with the number of types times the number of tree nodes.
     */
    void addChilds(int up, Element mainNode)
    {
        for (ChargeType listitem : list)
        {
            if (up == listitem.getParent())
            {
                Element item = createElement(mainNode, "item");
                int childid = listitem.getId();
                item.setAttribute("id", String.valueOf(childid));
                item.setAttribute("title", listitem.getTitle());
                String childtype = String.valueOf(listitem.getType());
                item.setAttribute("type", childtype);
                item.setAttribute("edit", String.valueOf(listitem.getFlag()));
                // Recursion comes before the emptiness check, so a node's children have already
                // been pruned when the node itself is judged.
                addChilds(childid, item);
                // A type-1 item is kept only if at least one child survives. A type-1 node whose
                // only children were empty type-1 nodes is therefore dropped too.
                if("1".equals(childtype) && !item.hasChildNodes())
                    mainNode.removeChild(item);
            }
        }
    }
}
