/*
 * Prepares the payment edit form: it always emits the payment-type tree under paymentTypes, and
 * when a positive payment id is given it adds that payment's date, type, sum and comment. The tree
 * is built from a flat list of types held in a field, which doAction must load before addChilds
 * walks it.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.bean.PaymentAndChargeTypeManager;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Payment;
import seltevo.billing.server.contract.bean.PaymentManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.balance.common.bean.PaymentType;
import ru.seltevo.common.Utils;

/**
 * Информация по платежу
 */
public class ActionContractPayment
    extends ActionBase
{
    private List<PaymentType> list= new ArrayList<PaymentType>();
    @Override
    public void doAction()
        throws SQLException, BGException 
    {
        Element paymentTypesEl = createElement( rootNode, "paymentTypes");
	PaymentAndChargeTypeManager pctm= new PaymentAndChargeTypeManager(con);
	// Loaded into the field first because addChilds reads list rather than taking it as an
	// argument.
	list= pctm.getPaymentTypes(0, null);
	addChilds(0, paymentTypesEl);
	
	int id = getIntParameter( "id", -1); // id платежа
        // Returning here still leaves the type tree in place, so a new payment gets the form
        // without values.
        if( id <= 0)
            return;
		
        Payment payment = new PaymentManager(con).getPaymentByID(id);        
        
        // An unknown id produces no payment element.
        if( payment != null){
            Element paymentEl = createElement( rootNode, "payment");
            paymentEl.setAttribute( "date",     TimeUtils.formatDate( payment.getPaymentDate()));
            paymentEl.setAttribute( "pt",       String.valueOf(payment.getPaymentTypeID()));
            paymentEl.setAttribute( "summa",    Utils.formatBigDecimalSumm(payment.getSumma()));
            paymentEl.setAttribute( "comment",  payment.getComment());
        }
    }
    /**
     * Each call scans the whole list for items whose parent equals up, so the call with 0 emits
     * the roots and each recursion emits their children.
     */
    void addChilds(int up, Element mainNode) {
	for(PaymentType listitem: list) {
	    if(up == listitem.getParent()) {
		Element item = createElement( mainNode, "item");
		int childid= listitem.getId();
		item.setAttribute("id", String.valueOf(childid));
		item.setAttribute("title", listitem.getTitle());
		String childtype=String.valueOf(listitem.getType());
		item.setAttribute("type", childtype);
		item.setAttribute("edit", String.valueOf(listitem.getFlag()));
		addChilds(childid, item);
		// Runs after the recursion, so a type-1 item whose children were all removed is itself
		// removed, pruning empty branches upward.
		if("1".equals(childtype) && !item.hasChildNodes())
		mainNode.removeChild(item);
	    }
	    
	}
    }
}
