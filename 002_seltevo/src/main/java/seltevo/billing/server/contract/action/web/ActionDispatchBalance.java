/*
 * Edits a balance mail dispatch for the current contract. doAction loads the dispatch by id and
 * discards it when it belongs to another contract. On "save" it validates the form, stores a new
 * DispatchBalance under the given id and redirects to the subscription page. The fields carry the
 * result to the overridden setDataForXslt and setDataToRequest.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.common.BGException;
import seltevo.billing.common.CommonDispatchUtils;
import seltevo.billing.common.MaskUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.DispatchBalance;
import seltevo.billing.server.mail.bean.DispatchManager;
import seltevo.billing.server.mail.bean.UserDispatch;

import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionDispatchBalance extends ActionBase
{
	private String command = null;
	
	private String id = null;
	
	private int type = -1;//тип рассылки
	
    private DispatchBalance db = null;
    
    private DispatchManager dm = null;
    
    private int id_int = -1;
    
	@Override
	public void doAction() throws SQLException, BGException
	{
		id=getParameter("id","");
		id_int = getIntParameter("id",-1);
		command = getParameter("command","");
		
		String title = getParameter("title","");
		String mails = getParameter("mails","");
		String dayOfWeek = getParameter("dw", "1-7");
		String balanceLimit =  getParameter("balance_limit","");
		int status = getIntParameter("status", 0);
		
		
		type = getIntParameter("type", -1);
		
		this.dm = new DispatchManager(con);
		this.db = (DispatchBalance)dm.getUserDispatch(id_int);
		// A dispatch of another contract is cleared and type becomes -1, so the request ends in
		// the parameter error below.
		if(db != null && db.getContractID() != cid){
			// рассылка другого договора
			db = null;
			id_int = -1;
			type = -1;
		}
		if(id==null || type <0 ){
			setWebErrorMessage("Ошибка в параметрах запроса.");
		}else if(command.equals("save")){					
			
			if(title.length()==0){
				setWebErrorMessage("Укажите название рассылки");
			}else if(mails.length()==0){
				setWebErrorMessage("Укажите адреса");
			}else if(new MaskUtils(1,7).stringToLong(dayOfWeek) == 0){
				setWebErrorMessage("Неверные дни недели");
			}else{				
			
				db = new DispatchBalance();
				db.setDaysOfWeek(new MaskUtils(1,7).stringToLong(dayOfWeek));
				db.setMailList(mails);
				db.setTitle(title);

				db.setDispatchType(type);
				
				db.setStatus(status);
				db.setContractID(cid);
				try{
					// Parse failures are ignored when the limit is blank, so a dispatch can be
					// saved without a balance limit; a non-blank bad value stops before saving.
					float fl = Float.parseFloat(CommonDispatchUtils.setParametrBalance(balanceLimit));
					db.setBalanceLimit(new Float(fl));
				}catch (Exception e) {
					if(balanceLimit.trim().length()>0){
						setWebErrorMessage("Неверный лимит баланса");
						setData();
						return;
					}
				}
				dm.updateUserDispatch(id, db);
				try{	
					// Редирект после сохранения
					getResponse().sendRedirect("webexecuter?mid=contract&module=contract&action=Subscription");
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			
		}
		
		setData();
	}
	@Override
	protected void setDataForXslt(){
		rootNode.setAttribute("command", command);
		Element dispatch = createElement(rootNode, "dispatch");		
		dispatch.setAttribute("id", id);
		dispatch.setAttribute("type", String.valueOf(type));
		if(db != null)
			db.addInfo(dispatch);
	}
	
	@Override
	protected void setDataToRequest(){
		// The dispatch is reloaded by id_int, so the request data reflects what is stored rather
		// than the unsaved form values.
		UserDispatch dispatch = dm.getUserDispatch(id_int);
		dataMap.put("id", id);
		dataMap.put("type", type);
		dataMap.put("userDispatch", dispatch);
		dataMap.put("dw", CommonDispatchUtils.getParametDW(dispatch.getParams()));
		dataMap.put("balance_limit", CommonDispatchUtils.getParametrBalance(dispatch.getParams()));
	}
}
